/*
 * Saves a filled form both as a history record and as publisher form data. storeHistoryObject
 * builds element values from the incoming string map and wraps them in a new FormPop. It then
 * inserts the pop through the ORMLite helper and passes the same values and pop to the publisher
 * database manager. Last, it marks history as saved in the app status cache.
 */
package com.quatalor.core.model;

import android.content.Context;

import com.quatalor.browsersdk.model.DAOUtility;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.nordedex.DLog;
import net.nordedex.ProfileStore_;
import net.nordedex.db.FormPopHelper;
import net.nordedex.db.PublisherDBManager;
import net.nordedex.db.model.FormPop;
import net.nordedex.preferences.AppStatusCache;
import net.nordedex.schema.Element;
import net.nordedex.schema.Schema_;

public class DAOUtilityORMSupport extends DAOUtility {

   public static void storeHistoryObject(Context context, Map<String, String> formPopMap) {
      Schema_ schema = Schema_.getInstance_(context);
      // get the info needed for storing form history
      String formName = formPopMap.get("domain");

      HashMap<String, Element> values = new HashMap<String, Element>();
      // values on HashMap are now Elements, Parse the JSON map
      Set<Map.Entry<String, String>> entries = formPopMap.entrySet();
      // values starts empty and is passed with the entries to the inherited helper. Whatever that
      // helper puts in it is what gets saved below.
      removeFieldsNotRequiredInHistory(context, schema, values, entries);

      // Save Pop - Form History
      FormPop formPop = getFormPop(context, formName, values);
      try {
         // If inserting the pop throws, the publisher save and the history-saved flag are both
         // skipped, and the failure is only logged.
         storeHistoryForm(context, formPop);
         storePublisherForm(context, values, formPop);
         AppStatusCache.setHistorySaved(context);
      } catch (SQLException e) {
         DLog.d(e, "Saving pop data failed");
      }
   }

   private static FormPop getFormPop(Context context, String formName, HashMap<String, Element> values) {
      FormPop pop = new FormPop();
      // Each pop gets the current time, the same fixed form id, and a fresh random UUID as its
      // receipt number.
      pop.timestamp = Calendar.getInstance().getTime();
      pop.pop_type = FormPop.POP_TYPE.POP;
      pop.form_id = "e9eeb9285af3d24a010e0454bc50a9ac8f6ea244c43c8a77af1137425ad1a335";
      pop.domain = formName;
      pop.form_name = formName;
      pop.publisher_name = formName;
      pop.receipt_number = UUID.randomUUID().toString();

      pop.saveFields(context, Element.convertElementsToValues(values));
      // fields_populated counts the elements in values, not the entries in the incoming map.
      pop.fields_populated = values.size();

      return pop;
   }

   public static void storeHistoryForm(Context context, FormPop formPop) throws SQLException {

      // Retrieve the database helper
      FormPopHelper helper = OpenHelperManager.getHelper(context, FormPopHelper.class);

      // Save the object to the database
      try {
         // A null helper or a null pop saves nothing and raises no error.
         if (helper != null && formPop != null) {

            Dao<FormPop, ?> formDao = helper.getDao(FormPop.class);
            if (formDao != null) {
               formDao.create(formPop);
            }
         }
      } finally {
         // The release in finally pairs with getHelper even when getDao or create throws, and the
         // SQLException still reaches the caller.
         OpenHelperManager.releaseHelper();
      }
   }

   public static void storePublisherForm(Context context, HashMap<String, Element> values, FormPop formPop) {
      Schema_ schema = Schema_.getInstance_(context);
      ProfileStore_ dataObj = ProfileStore_.getInstance_(context);

      // Publisher data is built from values after removeExtraJSONInfo, and the same filtered
      // fields are then checked against the profile elements.
      HashMap<String, Element> publisherFields = removeExtraJSONInfo(values);

      PublisherDBManager.savePublisherForm(context, schema, dataObj, formPop, publisherFields);
      PublisherDBManager.checkPublisherDataAgainstProfileElements(context, schema, publisherFields.values(), dataObj);
   }

}
