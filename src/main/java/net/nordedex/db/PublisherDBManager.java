/*
 * Keeps an ORMLite database of forms filled for each publisher (PublisherForm rows) and their
 * single field values (FormField rows) in step with the user's profile, flagging fields whose
 * stored value no longer matches it. savePublisherForm records a filled form: it finds or creates
 * the PublisherForm, deletes rows whose array primary key changed, then updates or creates one
 * FormField per non-image field and recounts the obsolete fields. checkPublisherDataInBackground
 * works the other way after profile edits, re-judging stored fields that match the given elements;
 * checkPublisherDataAgainstProfileElements runs it through FieldCheckingTask, which broadcasts
 * "pop-history-changed" when done. Fixed-key arrays are matched through their primary-key value,
 * mutable-key arrays through the profile namespace, and marker fields ending in "New" are removed
 * once arrays are settled. Public methods that touch the database catch SQLException themselves
 * and log it or report it to Bugsnag.
 */
package net.nordedex.db;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.bugsnag.android.Bugsnag;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;
import net.nordedex.db.model.FormField;
import net.nordedex.db.model.FormPop;
import net.nordedex.db.model.PublisherForm;
import net.nordedex.helper.matching.POPMatchingManager;
import net.nordedex.helper.matching.POPMatchingProviderFields;
import net.nordedex.schema.Element;
import net.nordedex.schema.ElementType;
import net.nordedex.schema.ProfileManager;
import net.nordedex.schema.Schema;
import net.nordedex.schema.arrays.PopArrayValues;

/**
 * Has only static methods and one constant; an instance is built only to create the inner,
 * non-static FieldCheckingTask.
 */
public class PublisherDBManager {

    /**
     * Log tag, used when no stored primary-key row can be found for an element.
     */
    private static final String TAG = PublisherDBManager.class.getSimpleName();
    /**
     * Form id whose rows are also told apart by domain: loadPublisherForm and
     * totalNumberOfPopHistoryForPublisherForm add a domain filter only for this id, and only when
     * a domain is given; every other form id is looked up by id alone.
     */
    public static final String FORM_ID="e9eeb9285af3d24a010e0454bc50a9ac8f6ea244c43c8a77af1137425ad1a335";

    /**
     * Copies a profile key onto each element whose map key is also a key of profileExValues, so
     * later steps can use getProfilePath instead of the element's own path key. Elements with no
     * entry are left unchanged, and a null map makes the call a no-op. Elements are changed in
     * place, so the caller's map carries the result.
     */
    public static void setProfileValuesToElements(Map<String,Element> elements,LinkedHashMap<String, PopArrayValues> profileExValues){
        if (profileExValues != null) {
            for (Map.Entry<String, Element> entry : elements.entrySet()) {
                // elements that have a position in the profileEx values map get tagged with its profile key
                if (profileExValues.containsKey(entry.getKey())) {
                    Element ele = entry.getValue();
                    PopArrayValues profDetails = profileExValues.get(entry.getKey());
                    ele.setProfilePath(profDetails.getProfileKey());
                }
            }
        }

    }

    /**
     * Entry point for re-checking stored publisher data after the profile changes. It builds a
     * FieldCheckingTask, sets its public fields and starts it, so the database work runs off the
     * calling thread and a local broadcast follows when it ends.
     */
    public static void checkPublisherDataAgainstProfileElements(final Context context,
                                                                final Schema schema,
                                                                final Collection<Element> elements,
                                                                final ProfileStore profileStore){
        // FieldCheckingTask is an inner class, so it needs an enclosing instance even though
        // nothing else here uses instance state.
        PublisherDBManager instance = new PublisherDBManager();
        // The ProfileManager is built from profileStore in the task's constructor, before the
        // other fields are set below.
        PublisherDBManager.FieldCheckingTask task = instance.new FieldCheckingTask(profileStore);
        task.context = context;
        task.schema = schema;
        task.elements = elements;
        // From HONEYCOMB on, executeOnExecutor with THREAD_POOL_EXECUTOR lets this task run in
        // parallel with other AsyncTasks; older releases only offer plain execute().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    /**
     * Re-judges the outOfDate flag of stored FormField rows against the current profile, one
     * element at a time. For each valid element it finds the matching rows of every publisher,
     * works out the value that publisher has for this exact array entry, compares it with the
     * profile value and saves the flag. The publishers it touches get their obsolete-field count
     * refreshed at the end. Runs on the calling thread; FieldCheckingTask calls it from a worker
     * thread.
     */
    public static void checkPublisherDataInBackground(final Context context,
                                                      final Schema schema,
                                                      final Collection<Element> elements,
                                                      final ProfileManager profileManager){
        try {
            FormPopHelper formPopHelper = OpenHelperManager.getHelper(context, FormPopHelper.class);
            Dao<PublisherForm, Integer> dao=formPopHelper.getDao(PublisherForm.class);
            // All row updates run inside one ORMLite callBatchTasks call on the PublisherForm DAO,
            // so the many small updates are sent as one batch.
            dao.callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    // Ids of the publishers whose rows changed in this pass; each id is kept once,
                    // and the list drives the count refresh after the loop.
                    List<Integer> publisherIds = new ArrayList<>();
                    // One matcher for the whole pass decides whether a differing form value still
                    // counts as the same as the profile value.
                    POPMatchingManager popFieldMatchingManager = new POPMatchingManager();
                    popFieldMatchingManager.setProvider(new POPMatchingProviderFields(context));
                    FormPopHelper formPopHelper = OpenHelperManager.getHelper(context, FormPopHelper.class);
                    for (Element elem : elements) {
                        String fieldNameSpace = elem.getFormattedPathKey();
                        String fieldProfileValue = elem.getElementValue();
                        // When the element has no value of its own, the value saved in
                        // ProfileStore under its path key is used; it may still be null.
                        if (fieldProfileValue == null){
                            ProfileStore profileStore = ProfileStore_.getInstance_(context);
                            fieldProfileValue = profileStore.getData(elem.getPathKey());
                        }
                        // A profile path set by setProfileValuesToElements wins over the element's
                        // path key; it is used only for matching by profile namespace in
                        // mutable-key arrays.
                        String profilePath;
                        if (elem.getProfilePath() != null) {
                            profilePath = elem.getProfilePath();
                        } else {
                            profilePath = elem.getPathKey();
                        }
                        // parentArray is the array that encloses the element, or null when it sits
                        // in none.
                        Element parentArray = profileManager.findEnclosingArrayElement(schema, elem.getPathKey());
                        ElementType elementType = schema.getElementType(elem);
                        // Skips images, immutable primary-key fields of arrays, and elements
                        // outside any array, so parentArray is never null below.
                        if (isFieldNotValid(elem, elementType, parentArray)) continue;
                        try {

                            // Gets candidate rows across all publishers: by fieldNameSpace for
                            // fixed-key arrays, by profileNameSpace for mutable-key arrays.
                            List<FormField> list = getMatchingFormFields(formPopHelper, fieldNameSpace, profilePath, parentArray);
                            // Cache of stored primary-key rows, shared by the matched rows of one
                            // element, so a primary key found once per publisher is not queried
                            // again.
                            HashMap<String, FormField> primaryKeyCache = new HashMap<>();
                            for (FormField matchedPublisherField : list) {
                                String fieldValue = null;
                                // In fixed-key arrays the matched row may belong to another array
                                // entry, so its value is read only through the publisher's stored
                                // primary key that equals the profile's primary key value.
                                if (parentArray.isArrayElement() && !parentArray.isMutableKey()) {
                                    Element profilePrimaryKey = profileManager.findPrimaryKeyNamespace(elem, parentArray);
                                    // With no primary-key element in the profile there is nothing
                                    // to line entries up by, so this row is left untouched.
                                    if (profilePrimaryKey == null) continue;
                                    String formPrimaryKeyPath = findFormPrimaryKey(matchedPublisherField, profilePrimaryKey);
                                    // The cache key joins the profile primary key's formatted
                                    // path, the form's primary-key path and the publisher id, so
                                    // entries of different publishers or indices never collide.
                                    String key = profilePrimaryKey.getFormattedPathKey() + formPrimaryKeyPath + matchedPublisherField.publisherId;
                                    FormField primaryKeyInForm = primaryKeyCache.get(key);
                                    if (primaryKeyInForm == null) {
                                        // On a cache miss the database is searched; a row is
                                        // cached only if one with the same primary-key value is
                                        // found.
                                        primaryKeyInForm = getPrimaryKeyInForm(formPopHelper, primaryKeyCache, matchedPublisherField, profilePrimaryKey, formPrimaryKeyPath, key, primaryKeyInForm, context);
                                    }
                                    if (primaryKeyInForm == null) {
                                        Log.e(TAG, "Could find primary key for " + elem.getPathKey());
                                        continue;
                                    }
                                    // Reads the publisher's field at the same array index as the
                                    // primary-key row found; stays null when that field is not
                                    // stored.
                                    fieldValue = getFieldValueForMatchingField(formPopHelper, fieldNameSpace, matchedPublisherField, fieldValue, primaryKeyInForm, context);
                                } else {
                                    // Outside fixed-key arrays the matched row's own stored value
                                    // is compared directly.
                                    fieldValue = matchedPublisherField.getFieldValue(context);
                                }
                                // Saves the new flag for this row and records its publisher for
                                // the count refresh.
                                updateFieldIfOutdated(publisherIds, popFieldMatchingManager, formPopHelper, elem, fieldProfileValue, matchedPublisherField, fieldValue);
                            }
                        }catch (SQLException e){
                            Bugsnag.notify(e);
                            return null;
                        }
                    }
                    // Recomputes noOfFieldsObsolete for each publisher touched, after all flags
                    // have been saved.
                    updatePublisherFormsWithIds(publisherIds, formPopHelper);
                    return null;
                }

            });
        }catch (Exception e){
            // Any failure outside the per-element SQL handling, including one thrown while getting
            // the helper or DAO, is only reported.
            Bugsnag.notify(e);
        }
    }

    /**
     * Builds the path under which a publisher stores the primary key for the matched row's array
     * entry. If the matched pathNameSpace has an index, it is placed into the primary key's path
     * key with replaceIndex; otherwise, where extractIndex gives -1, the primary key's formatted
     * path key is used. A null primary-key element gives null.
     */
    private static String findFormPrimaryKey(FormField matchedPublisherField, Element profilePrimaryKey) {
        String formPrimaryKeyPath = null;
        if (profilePrimaryKey != null) {
            String primaryKeyNamespace = profilePrimaryKey.getPathKey();
            int index = ProfileManager.extractIndex(matchedPublisherField.pathNameSpace);
            if (index != -1)
                formPrimaryKeyPath = ProfileManager.replaceIndex(primaryKeyNamespace, index);
            else
                formPrimaryKeyPath = ProfileManager.getFormattedPathKey(primaryKeyNamespace);
        }
        return formPrimaryKeyPath;
    }

    /**
     * True for elements the background check must skip: image-typed elements, primary-key fields
     * of fixed-key arrays (not mutable keys), and any element with no enclosing array.
     */
    private static boolean isFieldNotValid(Element elem, ElementType elementType, Element parentArray) {
        return elementType.type == ElementType.Type.IMAGE ||
                (elem.isArrayElement() && elem.isPrimaryKey() && !elem.isMutableKey()) || parentArray == null;
    }

    /**
     * Sets noOfFieldsObsolete of each listed publisher to the number of its FormField rows with
     * outOfDate true. Ids with no PublisherForm row are passed over. It stops at the first
     * SQLException and returns true; it returns false after every id was handled.
     */
    private static boolean updatePublisherFormsWithIds(List<Integer> publisherIds, FormPopHelper formPopHelper) {
        for (Integer publisherId : publisherIds){
            try {
                Dao<PublisherForm,Integer> dao=formPopHelper.getDao(PublisherForm.class);
                List<PublisherForm> list = dao.queryBuilder().where().eq("id",publisherId).query();
                if (list.size() > 0) {
                    // The count comes from the database, so it includes rows flagged in earlier
                    // passes and not just the ones changed now.
                    long count = formPopHelper.getDao(FormField.class).queryBuilder().where().eq("publisherId",publisherId)
                            .and().eq("outOfDate",true).countOf();
                    PublisherForm form = list.get(0);
                    form.noOfFieldsObsolete = (int) count;
                    dao.update(form);
                }
            } catch (SQLException e) {
                Bugsnag.notify(e);
                return true;
            }
        }
        return false;
    }

    /**
     * Works out and saves the outOfDate flag for one matched row. A null form value, or one equal
     * to the profile value, clears the flag. Otherwise the flag is set only when the profile value
     * is non-empty and the matcher finds the two values not equivalent. The row is updated
     * whatever the result, and its publisher id is added to publisherIds when not already there.
     */
    private static void updateFieldIfOutdated(List<Integer> publisherIds, POPMatchingManager popFieldMatchingManager, FormPopHelper formPopHelper, Element elem, String fieldProfileValue, FormField matchedPublisherField, String fieldValue) throws SQLException {
        Dao<FormField,Integer> formFieldDao=formPopHelper.getDao(FormField.class);
        if (fieldValue != null) {
            if (fieldValue.equals(fieldProfileValue)) {
                matchedPublisherField.outOfDate = false;
            } else {
                // Example: form value "12 Main St" and profile value "12 Main Street" are out of
                // date only if matchElement returns false; a null or empty profile value never
                // marks the row out of date.
                matchedPublisherField.outOfDate = (fieldProfileValue != null &&
                        fieldProfileValue.length() > 0 &&
                        !popFieldMatchingManager.matchElement(matchedPublisherField.fieldNameSpace,
                                fieldProfileValue, fieldValue, elem));
            }
        } else {
            matchedPublisherField.outOfDate = false;
        }
        formFieldDao.update(matchedPublisherField);
        // Linear scan instead of a set, which is enough for the few publishers touched per pass
        // and keeps first-seen order.
        boolean alreadyAdded = false;
        for (Integer publisherId : publisherIds) {
            if (publisherId == matchedPublisherField.publisherId) {
                alreadyAdded = true;
                break;
            }
        }
        if (!alreadyAdded) {
            publisherIds.add(matchedPublisherField.publisherId);
        }
    }

    /**
     * Reads a publisher's value for the matched field at the array index of the stored primary-key
     * row it belongs with. The row is looked up by fieldNameSpace, the rebuilt pathNameSpace and
     * the publisher id, and the first hit's value is read with getFieldValue(context).
     */
    private static String getFieldValueForMatchingField(FormPopHelper formPopHelper, String fieldNameSpace, FormField matchedPublisherField, String fieldValue, FormField primaryKeyInForm, Context context) throws SQLException {
        Dao<FormField,Integer> formFieldDao=formPopHelper.getDao(FormField.class);
        String finalPath=getMatchedPathNameSpace(matchedPublisherField, primaryKeyInForm);
        List<FormField> field = formFieldDao.queryBuilder().where()
                .eq("fieldNameSpace",fieldNameSpace).and()
                .eq("pathNameSpace",finalPath).and()
                .eq("publisherId",matchedPublisherField.publisherId).query();
        // When no such row exists, the incoming fieldValue is returned unchanged; the one caller
        // passes null.
        if (field != null && field.size() > 0){
            fieldValue = field.get(0).getFieldValue(context);
        }
        return fieldValue;
    }

    /**
     * Moves the matched field's pathNameSpace to the array index of the primary-key row. Example:
     * if the primary-key row's path carries index 2 and the matched field's path carries index 0,
     * replaceIndex gives the field's path with index 2. A primary-key path with no index
     * (extractIndex gives -1) leaves the matched path as it is.
     */
    private static String getMatchedPathNameSpace(FormField matchedPublisherField, FormField primaryKeyInForm) {
        String pathNameSpace=primaryKeyInForm.pathNameSpace;
        String publisherFormNS=matchedPublisherField.pathNameSpace;
        int index = ProfileManager.extractIndex(pathNameSpace);
        String finalPath;
        if (index != -1) {
            finalPath = ProfileManager.replaceIndex(publisherFormNS, index);
        } else finalPath=publisherFormNS;
        return finalPath;
    }

    /**
     * Finds the publisher's stored primary-key row whose value equals the profile primary key's
     * value. All rows with the primary key's formatted namespace, the computed form path and the
     * publisher id are read, and the first whose decoded value matches wins and is put into
     * primaryKeyCache under key. With no match the incoming primaryKeyInForm is returned, which is
     * null from the one caller.
     */
    private static FormField getPrimaryKeyInForm(FormPopHelper formPopHelper, HashMap<String, FormField> primaryKeyCache, FormField matchedPublisherField, Element profilePrimaryKey, String formPrimaryKeyPath, String key, FormField primaryKeyInForm, Context context) throws SQLException {
        Dao<FormField,Integer> formFieldDao=formPopHelper.getDao(FormField.class);
        List<FormField> allPrimaryKeys =  formFieldDao.queryBuilder().where().eq("fieldNameSpace",
                profilePrimaryKey.getFormattedPathKey()).and()
                .eq("pathNameSpace",formPrimaryKeyPath).and()
                .eq("publisherId",matchedPublisherField.publisherId).query();
        for(FormField primaryKeys: allPrimaryKeys){
            String formPrimaryKey = primaryKeys.getFieldValue(context);
            // A profile primary key with a null value can never match, so it always results in no
            // row.
            if (profilePrimaryKey.getElementValue() != null &&
                    profilePrimaryKey.getElementValue().equals(formPrimaryKey)) {
                primaryKeyInForm = primaryKeys;
                primaryKeyCache.put(key, primaryKeyInForm);
                break;
            }
        }
        return primaryKeyInForm;
    }

    /**
     * Chooses the lookup column for candidate rows. Outside mutable-key arrays rows are matched on
     * fieldNameSpace; in a mutable-key array on profileNameSpace, since the array index may differ
     * between profile and form. Neither query is limited to one publisher.
     */
    private static List<FormField> getMatchingFormFields(FormPopHelper formPopHelper, String fieldNameSpace, String profilePath, Element parentArray) throws SQLException {
        List<FormField> list;
        Dao<FormField,Integer> formFieldDao=formPopHelper.getDao(FormField.class);
        if (parentArray == null || !parentArray.isArrayElement() || !parentArray.isMutableKey())
            list = formFieldDao.queryBuilder().where().eq("fieldNameSpace",
                    fieldNameSpace).query();
        else list = formFieldDao.queryBuilder().where().eq("profileNameSpace",
                profilePath).query();
        return list;
    }

    /**
     * Counts publisher forms that have at least one obsolete field and are neither alert-disabled
     * nor hidden; these are the forms allOutOfDatePublishers lists. Gives 0 on SQL error.
     */
    public static int totalNumberOfPublisherFormsOutOfDate(FormPopHelper formPopHelper) {
        int count = 0;
        try {
            count= (int)formPopHelper.getDao(PublisherForm.class).queryBuilder().where()
                    .gt("noOfFieldsObsolete",0)
                    .and()
                    .eq("alertDisabled",false)
                    .and()
                    .eq("hidden",false)
                    .countOf();
        } catch (SQLException e) {
            Bugsnag.notify(e);
        }
        return count;
    }

    /**
     * Counts FormPop history rows for a publisher form. For FORM_ID with a non-null domain, only
     * pops from that domain count; every other form counts all pops with its form_id. Gives 0 on
     * SQL error; form.formId must not be null.
     */
    public static int totalNumberOfPopHistoryForPublisherForm(Context context,PublisherForm form) {
        int count = 0;
        FormPopHelper formPopHelper = OpenHelperManager.getHelper(context, FormPopHelper.class);
        try {
            if (form.formId.equals(FORM_ID) && form.domain!= null) {
                count= (int)formPopHelper
                        .getDao(FormPop.class)
                        .queryBuilder()
                        .where()
                        .eq("form_id",form.formId)
                        .and()
                        .eq("domain",form.domain)
                        .countOf();
            }else {
                count = (int) formPopHelper
                        .getDao(FormPop.class)
                        .queryBuilder()
                        .where()
                        .eq("form_id", form.formId)
                        .countOf();
            }
        } catch (SQLException e) {
            Bugsnag.notify(e);
        }
        return count;
    }

    /**
     * Lists the same forms that totalNumberOfPublisherFormsOutOfDate counts, newest
     * lastUpdatedDate first. Returns null, not an empty list, on SQL error.
     */
    public static List<PublisherForm> allOutOfDatePublishers(Context context) {
        List<PublisherForm> list = null;
        FormPopHelper formPopHelper = OpenHelperManager.getHelper(context, FormPopHelper.class);
        try {
            list =  formPopHelper
                    .getDao(PublisherForm.class)
                    .queryBuilder()
                    .orderBy("lastUpdatedDate",false)
                    .where()
                    .gt("noOfFieldsObsolete",0)
                    .and()
                    .eq("alertDisabled",false)
                    .and()
                    .eq("hidden",false)
                    .query();
        } catch (SQLException e) {
            Bugsnag.notify(e);
        }
        return list;
    }

    /**
     * Every publisher form, newest lastUpdatedDate first, with no filter on hidden or
     * alertDisabled; null on SQL error.
     */
    public static List<PublisherForm> allPublishers(Context context) {
        List<PublisherForm> list = null;
        FormPopHelper formPopHelper = OpenHelperManager.getHelper(context, FormPopHelper.class);
        try {
            list =  formPopHelper
                    .getDao(PublisherForm.class)
                    .queryBuilder()
                    .orderBy("lastUpdatedDate",false)
                    .query();
        } catch (SQLException e) {
            Bugsnag.notify(e);
        }
        return list;
    }

    /**
     * Every FormField row of every publisher; null on SQL error.
     */
    public static List<FormField> allPublisherFields(Context context) {
        List<FormField> list = null;
        FormPopHelper formPopHelper = OpenHelperManager.getHelper(context, FormPopHelper.class);
        try {
            list =  formPopHelper
                    .getDao(FormField.class)
                    .queryBuilder()
                    .query();
        } catch (SQLException e) {
            Bugsnag.notify(e);
        }
        return list;
    }

    /**
     * The outOfDate rows of one publisher; null on SQL error.
     */
    public static List<FormField> allOutOfDateFieldsForForm(Context context, int publisherId) {
        List<FormField> list = null;
        FormPopHelper formPopHelper = OpenHelperManager.getHelper(context, FormPopHelper.class);
        try {
            list =  formPopHelper
                    .getDao(FormField.class)
                    .queryBuilder()
                    .where()
                    .eq("publisherId",publisherId)
                    .and()
                    .eq("outOfDate",true)
                    .query();
        } catch (SQLException e) {
            Bugsnag.notify(e);
        }
        return list;
    }

    /**
     * Rows of one publisher that are out of date or still have trackNew set, so pending new array
     * entries are shown as well as stale values; null on SQL error.
     */
    public static List<FormField> getPublisherUpdateFields(Context mContext,int publisherId){
        List<FormField> list = null;
        FormPopHelper formPopHelper = OpenHelperManager.getHelper(mContext, FormPopHelper.class);
        try {
            list =  formPopHelper
                    .getDao(FormField.class)
                    .queryBuilder()
                    .where()
                    .eq("publisherId",publisherId)
                    .eq("outOfDate",true)
                    .eq("trackNew",true)
                    // publisherId and (outOfDate or trackNew)
                    .or(2)
                    .and(2)
                    .query();
        } catch (SQLException e) {
            Bugsnag.notify(e);
        }
        return list;
    }

    /**
     * All rows of one publisher, same query as loadFormFieldsForPublisherId; null on SQL error.
     */
    public static List<FormField> getPublisherFields(Context mContext,int publisherId){
        List<FormField> list = null;
        FormPopHelper formPopHelper = OpenHelperManager.getHelper(mContext, FormPopHelper.class);
        try {
            list =  formPopHelper
                    .getDao(FormField.class)
                    .queryBuilder()
                    .where()
                    .eq("publisherId",publisherId)
                    .query();
        } catch (SQLException e) {
            Bugsnag.notify(e);

        }
        return list;
    }

    /**
     * Finds the stored PublisherForm for a form id, narrowed by domain only for FORM_ID with a
     * non-null domain. Example: FORM_ID with domain null falls back to the id-only query and
     * returns the first row found. Gives null when formId is null, when nothing matches, or on SQL
     * error.
     */
    public static PublisherForm loadPublisherForm(Context context, String formId,String domain) {
        PublisherForm form = null;
        FormPopHelper formPopHelper = OpenHelperManager.getHelper(context, FormPopHelper.class);
        if (formId == null) return null;
        try {
            List<PublisherForm> list = null;
            if (formId != null &&
                    formId.equals(FORM_ID) &&
                    domain!= null) {
                list = formPopHelper
                    .getDao(PublisherForm.class)
                    .queryBuilder()
                    .where()
                    .eq("formId", formId)
                    .and()
                    .eq("domain", domain)
                    .query();
            }else {
                list = formPopHelper
                        .getDao(PublisherForm.class)
                        .queryBuilder()
                        .where()
                        .eq("formId", formId)
                        .query();
            }
            if (list != null && list.size() > 0) {
                form = list.get(0);
            }
        } catch (SQLException e) {
            Bugsnag.notify(e);
        }
        return form;
    }

    /**
     * Loads all stored rows of one publisher; savePublisherForm calls it again for each field so
     * that rows created earlier in the same save are matched.
     */
    private static List<FormField> loadFormFieldsForPublisherId(Context context, int publisherId) {
        List<FormField> list = null;
        FormPopHelper formPopHelper = OpenHelperManager.getHelper(context, FormPopHelper.class);
        try {
            list = formPopHelper
                    .getDao(FormField.class)
                    .queryBuilder()
                    .where()
                    .eq("publisherId", publisherId)
                    .query();
        } catch (SQLException e) {
            Bugsnag.notify(e);
        }
        return list;
    }

    /**
     * Removes the "New" array references of the publisher for every array element or array child in the fields.
     * @param context
     * @param fields
     * @param publisherId
     * @param schema
     * @param profileStore
     * @param strategy
     */

    private static void removeOutdatedReferenceFromPublisher(Context context, Map<String, Element> fields,
                                                             int publisherId, Schema schema, ProfileStore profileStore,
                                                             ProfileManager strategy) {
        // Array elements clear the marker built from their first child's path; non-array fields
        // inside an array clear the marker for their own entry.
        for (Map.Entry<String,Element> entry : fields.entrySet()){
            Element temp = entry.getValue();
            if (temp != null && temp.isArrayElement()){
                removeArrayReferenceFromPublisher(context, temp.getFirstChildElement().getPathKey(), publisherId);
            }else if (temp != null){
                    String path = temp.getPathKey();
                    Element parent = strategy.findEnclosingArrayElement(schema, path);
                    if (parent != null && parent.isArrayElement()){
                        Element firstChild = parent.getFirstChildElement();
                        if (firstChild !=null) {
                            int index = ProfileManager.extractIndex(path);
                            // The parent's first child is cloned and moved to this field's index
                            // with alterPathForArrays, so the shared first-child element is not
                            // changed and the marker path names this entry.
                            temp = firstChild.clone();
                            temp.alterPathForArrays(index);
                            removeArrayReferenceFromPublisher(context, temp.getPathKey(), publisherId);
                        }
                    }
                }
        }
    }
    /**
     * Records a filled form for its publisher. Inside one batch it finds or creates the
     * PublisherForm, deletes stored rows whose primary key no longer matches, then for each
     * non-image field reads the matching profile value, works out outOfDate and updates the stored
     * row or creates a new one. Afterwards the obsolete count is rewritten and "New" markers for
     * the form's arrays are removed. A FormPop with a null form_id records nothing.
     */
    public static void savePublisherForm(final Context context, final Schema schema, final ProfileStore profileStore, final FormPop filledForm, final Map<String,Element> formFields){
        try {
            final FormPopHelper formPopHelper = OpenHelperManager.getHelper(context, FormPopHelper.class);
            Dao<PublisherForm, Integer> dao=formPopHelper.getDao(PublisherForm.class);
            dao.callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    ProfileManager profileManager =  new ProfileManager(profileStore);
                    POPMatchingManager popFieldMatchingManager = new POPMatchingManager();
                    popFieldMatchingManager.setProvider(new POPMatchingProviderFields(context));
                    // Gives null when form_id is null or on SQL error, in which case nothing is
                    // written.
                    PublisherForm form = getPublisherForm(filledForm, context, formPopHelper);
                    if (form != null) {
                        // Stale primary-key rows must go before the matching loop, or a field of
                        // another array entry could be matched and overwritten by this form's
                        // value.
                        deletePrimaryKeyFields(profileManager, form, formFields, schema, formPopHelper, context);
                        // traverse the formFields looking for differences
                        for (Map.Entry<String, Element> entry : formFields.entrySet()) {
                            boolean isFieldExisting = false;
                            Element element = schema.getElement(entry.getKey());
                            // Only schema elements that are not images are recorded; isFieldSkipped
                            // is true for missing and image elements.
                            if (!isFieldSkipped(element, schema)) {
                                String profileValue = null;
                                String profileKey = null;
                                // The enclosing array decides how the profile value and profile
                                // key are found.
                                Element arr = profileManager.findEnclosingArrayElement(schema, entry.getKey());
                                // Fixed-key arrays: ProfileManager works out the profile entry
                                // from the form's own values, returning the profile key and value
                                // as a two-item array; any other result leaves both null.
                                if (isPrimaryKeyElement(arr)) {
                                    String[] keyPair = profileManager.getDataFromProfile(arr, entry.getKey(), entry.getValue().getElementValue(), element, Element.convertElementsToValues(formFields), null);
                                    if (keyPair != null && keyPair.length == 2) {
                                        profileKey = keyPair[0];
                                        profileValue = keyPair[1];
                                    }
                                } else if (arr != null && arr.isMutableKey() && entry.getValue() != null && entry.getValue().getProfilePath() != null) {
                                    profileValue = profileStore.getData(entry.getValue().getProfilePath());
                                } else {
                                    profileValue = profileStore.getData(entry.getKey());
                                    profileKey = entry.getKey();
                                }
                                // An explicit profile path on the element always overrides the
                                // profileKey chosen above.
                                if (entry.getValue() != null && entry.getValue().getProfilePath() != null) {
                                    profileKey = entry.getValue().getProfilePath();
                                }
                                // A field is out of date only when a value was popped and the
                                // profile holds a non-empty value that differs from it. Even then,
                                // the matching manager may still judge the two equivalent and
                                // clear the flag.
                                boolean isFieldOutOfDate = (profileValue != null && profileValue.length() > 0
                                        && entry.getValue().getElementValue() != null
                                        && !entry.getValue().getElementValue().equals(profileValue));
                                if (isFieldOutOfDate && profileValue != null && profileValue.length() > 0) {
                                    Element formElement = entry.getValue();
                                    String formattedPathKey = ProfileManager.getFormattedPathKey(entry.getKey());
                                    String formValue = formElement.getElementValue();
                                    if (popFieldMatchingManager.matchElement(formattedPathKey, profileValue, formValue, formElement)) {
                                        isFieldOutOfDate = false;
                                    } else {
                                        isFieldOutOfDate = true;
                                    }
                                }
                                // Matching below compares each stored row with the raw form key
                                // and, for mutable-key arrays, with profileKey.
                                String namespaceInPublisherDB = entry.getKey();
                                List<FormField> publisherCopyOfFields = loadFormFieldsForPublisherId(context, form.id);
                                for (FormField formField : publisherCopyOfFields) {
                                    if (arr == null ) continue;
                                    // Operator precedence groups this as (fixed key and same
                                    // fieldNameSpace) or (same pathNameSpace), so a pathNameSpace
                                    // match counts in mutable-key arrays too.
                                    boolean matchesByFormNamespace = (!arr.isMutableKey() && formField.fieldNameSpace != null && namespaceInPublisherDB.equals(formField.fieldNameSpace)
                                            || formField.pathNameSpace != null && namespaceInPublisherDB.equals(formField.pathNameSpace));
                                    // Mutable-key arrays may reorder entries, so a row also
                                    // matches when its profileNameSpace equals the current profile
                                    // key.
                                    boolean matchesByProfileNamespace = (arr.isMutableKey() && formField.profileNameSpace != null && profileKey != null && profileKey.equals(formField.profileNameSpace));
                                    if (matchesByFormNamespace || matchesByProfileNamespace) {
                                        isFieldExisting = true;
                                        // Only the first matching row is updated; trackNew is
                                        // cleared because this form has now been filled for the
                                        // entry.
                                        formField.setFieldValue(context, entry.getValue().getElementValue());
                                        formField.profileNameSpace = profileKey;
                                        formField.outOfDate = isFieldOutOfDate;
                                        formField.trackNew = false;
                                        try {
                                            formPopHelper.getDao(FormField.class).update(formField);
                                        } catch (SQLException e) {
                                            e.printStackTrace();
                                            Bugsnag.notify(e);
                                        }
                                        break;
                                    }
                                }
                                // With no stored row matched, a new row is made with the same
                                // value, profile key and flag.
                                if (!isFieldExisting) {
                                    createNewFormField(form, entry, profileKey, isFieldOutOfDate, context, formPopHelper);
                                }
                            }
                        }
                        // update the number of obsolete fields
                        updatePublisherOutdatedFieldCount(form, formPopHelper);
                        // Marker removal comes after the count so the count reflects only the
                        // flags saved in this pass.
                        removeOutdatedReferenceFromPublisher(context, formFields, form.id,schema, profileStore, profileManager);
                    }
                    return null;
                }

            });
        }catch (Exception e){
            e.printStackTrace();
            Bugsnag.notify(e);
        }
    }

    /**
     * Works out and deletes a publisher's rows that belong to array entries no longer matching
     * this form. getFieldsThatDontMatchPK fills two lists of namespaces from a copy of the form
     * fields; rows are then deleted by pathNameSpace for fixed-key arrays and by profileNameSpace
     * for mutable-key arrays.
     */
    private static void deletePrimaryKeyFields(ProfileManager manager, PublisherForm form, Map<String, Element> formFields, Schema schema, FormPopHelper formPopHelper, Context context) {
        LinkedHashMap<String, Element> copyOfFormFields = getCopyOfFormFields(formFields);
        ArrayList<String> namespacetodelete = new ArrayList<>();
        ArrayList<String> profilenamespacetodelete = new ArrayList<>();
        getFieldsThatDontMatchPK(manager, form, copyOfFormFields, namespacetodelete, profilenamespacetodelete, schema, formPopHelper, context);
        deleteFormFields(form.id, namespacetodelete,formPopHelper);
        deleteFormFieldsProfileNameSpace(form.id, profilenamespacetodelete,formPopHelper);
    }

    /**
     * Sorts form fields into the two deletion lists. For a field in a fixed-key array, the
     * publisher's stored primary key for its entry is compared with the primary key value in the
     * popped data; when both exist and differ, that stored primary key's pathNameSpace is listed.
     * Fields in mutable-key arrays whose primary key did not differ have their form namespace
     * listed for deletion by profile namespace, since they are written fresh by savePublisherForm.
     * Images and fields outside arrays are ignored.
     */
    private static void getFieldsThatDontMatchPK(ProfileManager profileManager, PublisherForm form, LinkedHashMap<String, Element> copyOfFormFields, ArrayList<String> namespacetodelete, ArrayList<String> profilenamespacetodelete, Schema schema, FormPopHelper formPopHelper, Context context) {
        HashMap<String,FormField> dbPrimaryKeyCache=new HashMap<>();
        // Decoded stored values keyed by pathNameSpace, so each stored primary key is read with
        // getFieldValue only once per call.
        HashMap<String,String> tempFormValues=new HashMap<>();
        for (Map.Entry<String, Element> entry : copyOfFormFields.entrySet()) {
            String formNameSpace = entry.getKey();
            Element schemaElement = schema.getElement(formNameSpace);
            ElementType elementType = schema.getElementType(schemaElement);
            if (elementType.type == ElementType.Type.IMAGE) continue;
            // The enclosing array is looked up by the formatted key here, while savePublisherForm
            // uses the raw key.
            Element parentArray = profileManager.findEnclosingArrayElement(schema, ProfileManager.getFormattedPathKey(entry.getKey()));
            boolean isDifferentPrimaryKey = false;
            if (isPrimaryKeyElement(parentArray)) {
                // Fields whose entry has no primary-key element are skipped.
                Element primaryKeyElement = getPrimaryKeyElement(profileManager, entry, parentArray);
                if (primaryKeyElement == null) continue;
                // Primary key value as found in this form's fields for that entry, read from the
                // copied map.
                String pkValueInPoppedData = profileManager.getPrimaryKeyValueElement(copyOfFormFields, primaryKeyElement.getPathKey());
                try {
                    String primaryKeyCacheKey=primaryKeyElement.getFormattedPathKey()+primaryKeyElement.getPathKey()+form.id;
                    FormField formPrimaryKey = dbPrimaryKeyCache.get(primaryKeyCacheKey);
                    if (formPrimaryKey == null) {
                        formPrimaryKey = getFormPrimaryKey(form, primaryKeyElement,formPopHelper);
                    }
                    if (formPrimaryKey != null) {
                        String dbFormPrimaryKeyValue;
                        if (!tempFormValues.containsKey(formPrimaryKey.pathNameSpace)){
                            dbFormPrimaryKeyValue= formPrimaryKey.getFieldValue(context);
                            tempFormValues.put(formPrimaryKey.pathNameSpace,dbFormPrimaryKeyValue);
                        }else {
                            dbFormPrimaryKeyValue = tempFormValues.get(formPrimaryKey.pathNameSpace);
                        }
                        // A missing value on either side never counts as a change, so nothing is
                        // deleted when a key is absent.
                        isDifferentPrimaryKey = (dbFormPrimaryKeyValue != null &&
                                pkValueInPoppedData != null &&
                                !dbFormPrimaryKeyValue.equals(pkValueInPoppedData));
                        if (isDifferentPrimaryKey) {
                            namespacetodelete.add(formPrimaryKey.pathNameSpace);
                        }
                    }
                }catch (SQLException e){
                    e.printStackTrace();
                    Bugsnag.notify(e);
                }
            }
            if (parentArray != null && !isDifferentPrimaryKey && parentArray.isArrayElement() && parentArray.isMutableKey()){
                profilenamespacetodelete.add(formNameSpace);
            }
        }
    }

    /**
     * Returns the stored or newly created PublisherForm for a filled form, refreshed with its
     * names, token and time. Gives null when form_id is null or on SQL error.
     */
    @Nullable
    private static PublisherForm getPublisherForm(FormPop filledForm, Context context, FormPopHelper formPopHelper) {
        PublisherForm form = null;
        try {
            if (filledForm.form_id == null) return null;
                form = createPublisherForm(loadPublisherForm(context, filledForm.form_id,filledForm.domain), filledForm, formPopHelper);
        } catch (SQLException e) {
            Bugsnag.notify(e);
        }
        return form;
    }

    @NonNull
    private static LinkedHashMap<String, Element> getCopyOfFormFields(Map<String, Element> formFields) {
        LinkedHashMap<String,Element> copyOfFormFields=new LinkedHashMap<>();
        for (Map.Entry<String, Element> entry : formFields.entrySet()) {
            copyOfFormFields.put(entry.getKey(), entry.getValue().clone());
        }
        return copyOfFormFields;
    }

    /**
     * True for an enclosing array with a fixed (not mutable) key, where entries are matched
     * through a primary key.
     */
    private static boolean isPrimaryKeyElement(Element arrayParent) {
        return arrayParent != null && arrayParent.isArrayElement() && !arrayParent.isMutableKey();
    }

    /**
     * Takes the array index from the field's profile path, gets the array's child element for that
     * index through ProfileManager, and returns the primary-key element that
     * Element.findPrimaryKeyPath finds in it.
     */
    private static Element getPrimaryKeyElement(ProfileManager manager, Map.Entry<String, Element> entry, Element parent) {
        Element value = entry.getValue();
        int extIndex = ProfileManager.extractIndex(value.getProfilePath());
        Element childTemp = manager.getChildElement(parent, extIndex, true);
        return Element.findPrimaryKeyPath(childTemp);
    }

    /**
     * Fetches the publisher's stored primary-key row: matched on the primary key's formatted
     * namespace, its form key as pathNameSpace, and the publisher id. The first hit is returned,
     * or null when there is none. A missing form key is queried as an empty string rather than
     * null.
     */
    private static FormField getFormPrimaryKey(PublisherForm form, Element primaryKeyElement, FormPopHelper formPopHelper) throws SQLException {
        FormField formPrimaryKey = null;
        String formKey = (primaryKeyElement.getFormKey() != null) ?
                primaryKeyElement.getFormKey() : "";
        Dao<FormField,Integer> formFieldDao=formPopHelper.getDao(FormField.class);
        List<FormField> formFields = formFieldDao.queryBuilder().where().eq("fieldNameSpace",
                primaryKeyElement.getFormattedPathKey())
                .and().eq("pathNameSpace",formKey).and().eq("publisherId",form.id)
                .query();
        if (formFields != null && formFields.size() > 0) {
            formPrimaryKey = formFields.get(0);
        }
        return formPrimaryKey;
    }

    // true for a missing element or an image element
    private static boolean isFieldSkipped(Element element, Schema schema) {
        boolean skipped = true;
        if (element != null) {
            ElementType elementType = schema.getElementType(element);
            if (elementType.type != ElementType.Type.IMAGE) {
                skipped = false;
            }
        }
        return skipped;
    }

    /**
     * Rewrites noOfFieldsObsolete with the number of this publisher's rows flagged outOfDate and
     * saves the form; on SQL error the stored count is left as it was.
     */
    private static void updatePublisherOutdatedFieldCount(PublisherForm form, FormPopHelper formPopHelper) {
        try {
            List<FormField> formFields = formPopHelper
                    .getDao(FormField.class)
                    .queryBuilder()
                    .where()
                    .eq("outOfDate", true)
                    .and()
                    .eq("publisherId",form.id)
                    .query();
            form.noOfFieldsObsolete = formFields.size();
            formPopHelper.getDao(PublisherForm.class).update(form);
        } catch (SQLException e) {
            e.printStackTrace();
            Bugsnag.notify(e);
        }
    }

    /**
     * Inserts one FormField for a field that had no stored row: the formatted key as
     * fieldNameSpace, the raw key as pathNameSpace, plus the profile key, value, flag and
     * publisher id. trackNew starts false. Insert errors are reported and the save goes on.
     */
    private static void createNewFormField(PublisherForm form, Map.Entry<String, Element> entry, String profileKey, boolean isFieldOutOfDate, Context context, FormPopHelper formPopHelper) {
        FormField newField = new FormField();
        newField.fieldNameSpace = ProfileManager.getFormattedPathKey(entry.getKey());
        newField.pathNameSpace = entry.getKey();
        newField.profileNameSpace = profileKey;
        newField.setFieldValue(context, entry.getValue().getElementValue());
        newField.outOfDate = isFieldOutOfDate;
        newField.trackNew = false;
        newField.publisherId = form.id;
        try {
            formPopHelper.getDao(FormField.class).create(newField);
        } catch (SQLException e) {
            e.printStackTrace();
            Bugsnag.notify(e);
        }
    }

    /**
     * Deletes this publisher's rows by profileNameSpace, one statement per name; a failing delete
     * is reported and the rest still run.
     */
    private static void deleteFormFieldsProfileNameSpace(int publisherId, ArrayList<String> profilenamespacetodelete, FormPopHelper formPopHelper) {
        for (String profileNamespace: profilenamespacetodelete){
            try {
                DeleteBuilder<FormField, ?> deleteFormFieldsBuilder = formPopHelper.getDao(FormField.class).deleteBuilder();
                deleteFormFieldsBuilder.where().eq("profileNameSpace",profileNamespace).and().eq("publisherId",publisherId);
                deleteFormFieldsBuilder.delete();
            }catch (SQLException e){
                e.printStackTrace();
                Bugsnag.notify(e);
            }
        }
    }

    /**
     * Deletes this publisher's rows by pathNameSpace, one statement per name; a failing delete is
     * reported and the rest still run.
     */
    private static void deleteFormFields(int publisherId, ArrayList<String> namespacetodelete, FormPopHelper formPopHelper) {
        for (String pathNamespace: namespacetodelete){
            try {
                DeleteBuilder<FormField, ?> deleteFormFieldsBuilder = formPopHelper.getDao(FormField.class).deleteBuilder();
                deleteFormFieldsBuilder.where().eq("pathNameSpace",pathNamespace).and().eq("publisherId",publisherId);
                deleteFormFieldsBuilder.delete();
            }catch (SQLException e){
                e.printStackTrace();
                Bugsnag.notify(e);
            }
        }
    }

    /**
     * Makes sure a PublisherForm exists for the filled form and refreshes it. A missing form is
     * first created with zero obsolete fields, alerts on and not hidden, so it has a row before
     * the update. Names and token are only overwritten when the FormPop supplies them. Example:
     * form_name null and publisher_name "Shop" give formName "Shop".
     */
    @NonNull
    private static PublisherForm createPublisherForm(PublisherForm form, FormPop filledForm, FormPopHelper formPopHelper) throws SQLException {
        if (form == null) {
            form = new PublisherForm();
            form.formId = filledForm.form_id;
            form.domain=filledForm.domain;
            form.noOfFieldsObsolete = 0;
            form.alertDisabled = false;
            form.hidden = false;
            formPopHelper.getDao(PublisherForm.class).create(form);
        }
        if (filledForm.publisher_name != null) {
            form.publisherName = filledForm.publisher_name;
        }
        if (filledForm.form_name != null) {
            form.formName = filledForm.form_name;
        } else {
            form.formName = filledForm.publisher_name;
        }
        // A blank or whitespace-only token keeps the token already stored.
        if (filledForm.token != null && !filledForm.token.trim().equals("")) {
            form.token = filledForm.token;
        }
        // Every save stamps lastUpdatedDate, which orders the publisher lists.
        form.lastUpdatedDate = Calendar.getInstance().getTime();
        formPopHelper.getDao(PublisherForm.class).update(form);
        return form;
    }

    /**
     * Turns out-of-date alerts on or off for a form and always clears hidden, so the form shows
     * again in the filtered lists unless alerts are disabled.
     */
    public static void setAlertForForm(Context context, PublisherForm form, boolean isDisabled){
        FormPopHelper formPopHelper = OpenHelperManager.getHelper(context,FormPopHelper.class);
        form.alertDisabled = isDisabled;
        form.hidden = false;
        try {
            formPopHelper.getDao(PublisherForm.class).update(form);
        } catch (SQLException e) {
            Bugsnag.notify(e);
        }
    }

    /**
     * Hides a form from the out-of-date lists until date; checkAndUpdatePublisherFormsHiddenState
     * shows it again once that date is past.
     */
    public static void hideFormUntilDate(Context context, PublisherForm form, Date date){
        FormPopHelper formPopHelper = OpenHelperManager.getHelper(context,FormPopHelper.class);
        form.hidden = true;
        form.hideUntilDate = date;
        try {
            formPopHelper.getDao(PublisherForm.class).update(form);
        } catch (SQLException e) {
            Bugsnag.notify(e);
        }
    }

    /**
     * Unhides every hidden form whose hideUntilDate is before now, so it counts again in
     * totalNumberOfPublisherFormsOutOfDate and allOutOfDatePublishers.
     */
    public static void checkAndUpdatePublisherFormsHiddenState(Context context){
        FormPopHelper formPopHelper = OpenHelperManager.getHelper(context,FormPopHelper.class);
        try {
            List<PublisherForm> list = formPopHelper.getDao(PublisherForm.class).queryBuilder().where().eq("hidden",true).and().lt("hideUntilDate", Calendar.getInstance().getTime()).query();
            for (PublisherForm form : list) {
                form.hidden = false;
                formPopHelper.getDao(PublisherForm.class).update(form);
            }
        } catch (SQLException e) {
            Bugsnag.notify(e);
        }
    }

    /**
     * Finds the PublisherForm a pop history entry belongs to, with the same domain rule as
     * loadPublisherForm.
     */
    public static PublisherForm publisherFormForPopHistory(Context context, FormPop pop){
        return loadPublisherForm(context,pop.form_id,pop.domain);
    }

    /**
     * Removes one object from a mutable-key array in the stored data of all publishers, then
     * shifts the rows of later objects down one index so profile namespaces stay in step with the
     * profile array. Rows of the removed object are found by profileNameSpace prefix.
     */
    public static void removeObjectFromMutableKeyArray(Context context,String arrayObjectNamespace,ProfileStore profileStore, Element element){
        ProfileManager profileManager = new ProfileManager(profileStore);
        ArrayList<Element> allEles = profileManager.readAllArrayElemetsForNameSpace(element.getFirstChildElement());
        FormPopHelper formPopHelper = OpenHelperManager.getHelper(context,FormPopHelper.class);
        try {
            DeleteBuilder<FormField, ?> deleteFormFieldsBuilder = formPopHelper
                    .getDao(FormField.class)
                    .deleteBuilder();
            deleteFormFieldsBuilder
                    .where()
                    .like("profileNameSpace", arrayObjectNamespace + "%");
            deleteFormFieldsBuilder.delete();
        } catch (SQLException e) {
            Bugsnag.notify(e);
        }
        // Without an index in the namespace (extractIndex gives -1) nothing is shifted.
        int arrayIndex=ProfileManager.extractIndex(arrayObjectNamespace);
        if (arrayIndex >= 0){
            int sizeOfAllElements=allEles.size();
            // Example: removing index 1 from a four-element array visits i = 2, 3, 4, giving rows
            // at 2 index 1, rows at 3 index 2 and rows at 4 index 3. Going upward means each index
            // is free before rows move into it.
            for (int i=arrayIndex+1;i<=sizeOfAllElements;i++){
                String nextObjectNamespace= ProfileManager.replaceIndex(arrayObjectNamespace,i);
                try {
                    List<FormField> list = formPopHelper.getDao(FormField.class).queryBuilder().where().like("profileNameSpace", nextObjectNamespace + "%").query();
                    for (FormField field : list) {
                        String moveToNamespace= ProfileManager.replaceIndex(field.profileNameSpace,i-1);
                        field.profileNameSpace=moveToNamespace;
                        formPopHelper.getDao(FormField.class).update(field);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * True when the publisher has a "New" marker row for the namespace, found as fieldNameSpace
     * objectNamespace + "New"; false on SQL error.
     */
    public static boolean containsNewArrays(Context context,String objectNamespace,int publisherId) {
        boolean found = false;
        String newNamespace = objectNamespace + "New";
        FormPopHelper formPopHelper = OpenHelperManager.getHelper(context,FormPopHelper.class);
        try {
            if (formPopHelper.getDao(FormField.class).queryBuilder().where().eq("publisherId",publisherId).and().eq("fieldNameSpace", newNamespace).countOf() > 0) {
                found = true;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return found;
    }

    /**
     * Settles "New" markers for an array after its count changes. The index is stripped from
     * objectNamespace to find the schema array, and marker rows under it whose value equals
     * currentCount are gathered. For each such publisher with no out-of-date rows under the array,
     * trackNew is cleared on those rows; then the marker is deleted and noOfFieldsObsolete is
     * rewritten. Example: currentCount 3 picks only markers storing "3".
     */
    public static void removeOutOfDateReference(Context context, ProfileManager profileManager, Schema schema, String objectNamespace, int currentCount) {
        FormPopHelper formPopHelper = OpenHelperManager.getHelper(context,FormPopHelper.class);
        String key = Element.removeIndex(objectNamespace, true);
        Element temp = schema.getElement(key);
        if (temp != null) {
            String newObject = temp.getFormattedPathKey();
            HashMap<Integer, String> values = new HashMap<>();
            try {
                // Marker rows have a fieldNameSpace that begins with the array's formatted path
                // and ends in ".New"; they are searched across all publishers.
                for (FormField tempField : formPopHelper.getDao(FormField.class).queryBuilder().where().like("fieldNameSpace", newObject + "%.New").query()) {
                    try {
                        String value = tempField.getFieldValue(context);
                        if (value != null && value.equals(String.valueOf(currentCount))) {
                            int publisherId = tempField.publisherId;
                            List<FormField> publisherFields = formPopHelper.getDao(FormField.class).queryBuilder().where().like("profileNameSpace", newObject + "%").or().like("pathNameSpace", newObject + "%").and().eq("publisherId", publisherId).query();
                            if (publisherFields != null && publisherFields.size() > 0) {
                                boolean containsOutDated = false;
                                for (FormField formField : publisherFields) {
                                    if (formField.outOfDate) {
                                        containsOutDated = true;
                                    }
                                }
                                // A publisher with any out-of-date row under the array keeps its
                                // marker and trackNew flags.
                                if (!containsOutDated) {
                                    // Keyed by publisher id, so each publisher keeps only the last
                                    // marker found.
                                    values.put(publisherId, tempField.fieldNameSpace);
                                    Dao<FormField,Integer> dao= formPopHelper.getDao(FormField.class);
                                    for (FormField formField : publisherFields) {
                                        formField.trackNew = false;
                                        dao.update(formField);
                                    }
                                }
                            }
                        }
                    }catch (Exception e){
                        Bugsnag.notify(e);
                    }
                }
                // Marker deletion and recount run after the scan so the query results above are
                // not changed while being read.
                for (Map.Entry<Integer,String> publisherEntry : values.entrySet()){
                    removeArrayReferenceFromPublisher(context, publisherEntry.getValue(), publisherEntry.getKey());
                    long count = formPopHelper.getDao(FormField.class).queryBuilder().where().eq("outOfDate", true).or().eq("trackNew",true).and().eq("publisherId", publisherEntry.getKey()).countOf();
                    updatePublisherOutdatedCount(context, publisherEntry.getKey(),count);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets noOfFieldsObsolete to count on the form with this id; no row means nothing is changed.
     */
    public static void updatePublisherOutdatedCount(Context context,int publisherId,long count){
        FormPopHelper formPopHelper = OpenHelperManager.getHelper(context,FormPopHelper.class);
        try {
            List<PublisherForm> list = formPopHelper.getDao(PublisherForm.class).queryBuilder().where().eq("id", publisherId).query();
            for (PublisherForm form : list) {
                form.noOfFieldsObsolete = (int) count;
                formPopHelper.getDao(PublisherForm.class).update(form);
            }
        } catch (SQLException e) {
            Bugsnag.notify(e);
        }
    }

    /**
     * Deletes one publisher's "New" marker row for namespace. "New" is appended unless the
     * namespace already contains it: "a.b" becomes "a.bNew", while "a.bNew" is used as given; null
     * is passed through to the query.
     */
    public static void removeArrayReferenceFromPublisher(Context context,String namespace,int publisherId) {
        FormPopHelper formPopHelper = OpenHelperManager.getHelper(context,FormPopHelper.class);
        String fieldNamespace = (namespace!=null && !namespace.contains("New")) ? namespace + "New" : namespace;
        try {
            DeleteBuilder<FormField, ?> deleteFormFieldsBuilder = formPopHelper.getDao(FormField.class).deleteBuilder();
            deleteFormFieldsBuilder.where().eq("fieldNameSpace", fieldNamespace).and().eq("publisherId", publisherId);
            deleteFormFieldsBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
            Bugsnag.notify(e);
        }
    }

    /**
     * Runs checkPublisherDataInBackground on a worker thread and then signals listeners. context,
     * elements and schema are public and must be set before execution;
     * checkPublisherDataAgainstProfileElements does so.
     */
    private class FieldCheckingTask extends AsyncTask<Void, Void, Void> {
        /**
         * Built from the ProfileStore given at construction; used to find enclosing arrays and
         * primary keys.
         */
        private ProfileManager profileManager;
        public Context context;
        public Collection<Element> elements;
        public Schema schema;

        public FieldCheckingTask(ProfileStore profileStore){
            profileManager = new ProfileManager(profileStore);
        }

        @Override
        protected Void doInBackground(Void... params) {
            PublisherDBManager.checkPublisherDataInBackground(context, schema, elements, profileManager);
            return null;
        }

        /**
         * Runs on the main thread after the check, even when the check stopped early on an error,
         * so listeners of "pop-history-changed" always reload the out-of-date state.
         */
        @Override
        protected void onPostExecute(Void result) {
            Intent intent = new Intent("pop-history-changed");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

    }
}
