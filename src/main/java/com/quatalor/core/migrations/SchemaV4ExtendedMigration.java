/*
 * Extends the base address migration so that, once the profile's addresses have been moved into
 * the indexed array, saved form history and publisher field records are rewritten to the new
 * paths. It reads replaceMap and fieldMap, which the base migrateData fills while moving profile
 * values, so it touches the database only when that call returns true. Form history rows are
 * loaded from the FormPop table, and their stored elements are translated and saved back. Then
 * FormField rows whose field namespace contains AddressDetails are repointed. SQL failures in
 * either pass are reported to Bugsnag and do not change the returned result.
 */
package com.quatalor.core.migrations;

import android.content.Context;

import com.bugsnag.android.Bugsnag;
import com.quatalor.core.utilities.SchemaTranslation;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.nordedex.ProfileStore;
import net.nordedex.db.FormPopHelper;
import net.nordedex.db.model.FormField;
import net.nordedex.db.model.FormPop;
import net.nordedex.schema.Element;
import net.nordedex.schema.ProfileManager;
import net.nordedex.schema.Schema;
import net.nordedex.schema.Schema_;

import org.json.JSONException;
import org.json.JSONObject;

public class SchemaV4ExtendedMigration extends SchemaV4Migration {
   @Override
   public boolean migrateData(ProfileStore profileStore, Context context) {
      // The base call must run first, because it fills replaceMap and fieldMap. Those maps are set
      // only when it returns true, so every lookup below depends on this result.
      boolean result = super.migrateData(profileStore, context);
      if (result) {
         // The helper taken here is released at the end of this block, after both database passes.
         FormPopHelper formPopHelper = OpenHelperManager.getHelper(context, FormPopHelper.class);
         try {
            Schema schema = Schema_.getInstance_(context);
            Dao<FormPop, Integer> formPopDao = formPopHelper.getDao(FormPop.class);
            List<FormPop> pops = formPopDao.queryBuilder().query();
            for (FormPop pop : pops) {
               // Each saved pop is decoded into elements keyed by path, and newElements rebuilds
               // that map so the pop can be written back whole.
               Map<String, Element> elements = Element.convertValuesToElements(schema, pop.getFields(context), profileStore, false);
               Map<String, Element> newElements = new HashMap<>();
               boolean anyChanges = false;
               for (Map.Entry<String, Element> entry : elements.entrySet()) {
                  Element element = entry.getValue();
                  String oldPath = entry.getKey();
                  // A path that the translation leaves unchanged is not an address field to move,
                  // and it is copied over untouched.
                  String newPath = SchemaTranslation.translateMiddlewareNamespaceToSchemaNamespace(oldPath);
                  if (!oldPath.equals(newPath)) {
                     element.setPath(newPath);
                     // Moved fields are re-parented under AddressDetails, and their profile path
                     // is mapped through replaceMap, so an old key such as
                     // AddressDetails.HomeAddress.Street becomes the indexed path recorded by the
                     // base migration; a profile path with no mapping is kept as it is.
                     element.setParentPathKey("AddressDetails");
                     if (element.getProfilePath() != null) {
                        String newProfilePath = replaceMap.get(element.getProfilePath());
                        if (newProfilePath != null) {
                           element.setProfilePath(newProfilePath);
                        }
                     }
                     anyChanges = true;
                     // The element is added before the JSON step, so a JSONException still leaves
                     // it in the rebuilt map with any changes already made to it.
                     newElements.put(newPath, element);
                     try {
                        String elementValue = element.getElementValue();
                        // Values that start with a brace hold a JSON object whose namespace keys
                        // copy the path. Each of those keys that is present is rewritten, and the
                        // value is re-serialised after each change.
                        if (elementValue != null && elementValue.startsWith("{")) {
                           JSONObject jObject = new JSONObject(elementValue);
                           if (jObject.has("fieldNameSpace")) {
                              jObject.put("fieldNameSpace", ProfileManager.getFormattedPathKey(newPath));
                              element.setElementValue(jObject.toString());
                           }
                           if (jObject.has("pathNameSpace")) {
                              jObject.put("pathNameSpace", newPath);
                              element.setElementValue(jObject.toString());
                           }
                           if (jObject.has("profileNameSpace")) {
                              String oldProfilePath = jObject.getString("profileNameSpace");
                              if (oldProfilePath != null) {
                                 String newProfilePath = replaceMap.get(oldProfilePath);
                                 if (newProfilePath != null) {
                                    jObject.put("profileNameSpace", newProfilePath);
                                    element.setElementValue(jObject.toString());
                                 }
                              }
                           }
                        }
                     } catch (JSONException e) {
                        Bugsnag.notify(e);
                     }
                  } else {
                     newElements.put(entry.getKey(), entry.getValue());
                  }
               }
               // Pops with no moved fields are not written, so unaffected rows get no update.
               if (anyChanges) {
                  pop.saveFields(context, Element.convertElementsToValues(newElements));
                  formPopDao.update(pop);
               }
            }
         } catch (SQLException e) {
            Bugsnag.notify(e);
         }

         try {
            Dao<FormField, Integer> formFieldDao = formPopHelper.getDao(FormField.class);
            // The LIKE pattern matches any field namespace containing AddressDetails anywhere, and
            // the replaceMap check below narrows this to fields whose profile namespace was an old
            // address key.
            List<FormField> publisherFields = formFieldDao.queryBuilder().where().like("fieldNameSpace", "%" + "AddressDetails" + "%").query();
            for (FormField pf : publisherFields) {
               if (replaceMap.get(pf.profileNameSpace) != null) {
                  // fieldNameSpace must be set before profileNameSpace is overwritten, because
                  // both lookups use the old profile namespace. fieldMap shares replaceMap's keys,
                  // so a hit in one is a hit in the other.
                  pf.fieldNameSpace = fieldMap.get(pf.profileNameSpace).getPathKey();
                  pf.profileNameSpace = replaceMap.get(pf.profileNameSpace);
                  formFieldDao.update(pf);
               }
            }
         } catch (SQLException e) {
            Bugsnag.notify(e);
         }
         OpenHelperManager.releaseHelper();
      }
      return result;
   }
}
