/*
 * Exercises the store of fill history. storeHistoryObject takes a map from profile path to a JSON
 * record string, plus a plain "domain" entry. It writes a FormPop row and feeds a publisher form
 * whose fields are later compared with the profile. setUp clears state and stores a profile
 * holding first name "Ann" and gender "Female", and tearDown clears state again. The tests check
 * the stored row and publisher fields, which values go out of date after a profile change, how a
 * null field is kept, and that update fields stay with their own publisher.
 */
package com.quatalor.core.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.quatalor.testsupport.FreshProcess;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;
import net.nordedex.db.FormPopHelper;
import net.nordedex.db.PublisherDBManager;
import net.nordedex.db.model.FormField;
import net.nordedex.db.model.FormPop;
import net.nordedex.db.model.PublisherForm;
import net.nordedex.schema.Element;
import net.nordedex.schema.ProfileManager;
import net.nordedex.schema.Schema;
import net.nordedex.schema.Schema_;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class DAOUtilityORMSupportTest {

    private static final String DOMAIN = "shop.example.com";

    private Context context;

    @Before
    public void setUp() throws Exception {
        FreshProcess.start();
        context = RuntimeEnvironment.getApplication();
        ProfileStore profile = ProfileStore_.getInstance_(context);
        profile.passcode = "1234";
        profile.setData("PersonalDetails.FirstName", "Ann");
        profile.setData("PersonalDetails.Gender", "Female");
        profile.store();
    }

    @After
    public void tearDown() throws Exception {
        FreshProcess.start();
    }

    @Test
    public void aStoredFillIsFoundAgainFeedsThePublisherFormAndCanBeDeleted() throws Exception {
        // The row's timestamp must fall between this moment and the assertion below, so it is set
        // at store time.
        Date before = new Date();
        DAOUtilityORMSupport.storeHistoryObject(context, fill("Ann", "Female"));

        Dao<FormPop, Integer> pops = OpenHelperManager.getHelper(context, FormPopHelper.class).getDao(FormPop.class);
        List<FormPop> rows = pops.queryForAll();
        assertEquals(1, rows.size());
        FormPop pop = rows.get(0);
        assertEquals(DOMAIN, pop.domain);
        assertFalse(pop.timestamp.before(before) || pop.timestamp.after(new Date()));
        Map<String, String> fields = pop.getFields(context);
        // Only two fields are expected: the "domain" entry becomes pop.domain rather than a field.
        assertEquals(2, fields.size());
        assertEquals("Ann", Element.extractFieldValue(fields.get("PersonalDetails.FirstName")));
        assertEquals("Female", Element.extractFieldValue(fields.get("PersonalDetails.Gender")));

        // The publisher form is found by FORM_ID and the fill's domain, and exactly one stored pop
        // is counted against it.
        PublisherForm publisher = PublisherDBManager.loadPublisherForm(context, PublisherDBManager.FORM_ID, DOMAIN);
        assertNotNull(publisher);
        assertEquals(1, PublisherDBManager.totalNumberOfPopHistoryForPublisherForm(context, publisher));
        Map<String, String> stored = new HashMap<>();
        for (FormField field : PublisherDBManager.getPublisherFields(context, publisher.id)) {
            stored.put(field.profileNameSpace, field.getFieldValue(context));
        }
        assertEquals("Ann", stored.get("PersonalDetails.FirstName"));
        assertEquals("Female", stored.get("PersonalDetails.Gender"));

        // Deleting through the DAO leaves the FormPop table empty.
        pops.delete(pop);
        assertEquals(0, pops.countOf());
    }

    @Test
    public void aProfileChangeMakesOnlyValuesOfAnotherMeaningOutOfDate() throws Exception {
        // AsyncTasks run inline on the calling thread, so checkPublisherDataInBackground has
        // finished before the assertions.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // History stores gender as "F" while the profile holds "Female".
        DAOUtilityORMSupport.storeHistoryObject(context, fill("Ann", "F"));

        Schema schema = Schema_.getInstance_(context);
        Element firstName = schema.getElement("PersonalDetails.FirstName");
        // First name changes from "Ann" to "Annie", and gender is set to "Female", against the
        // stored "F"; only the first name is expected to count as obsolete, so the gender values
        // are treated as the same meaning.
        firstName.setElementValue("Annie");
        Element gender = schema.getElement("PersonalDetails.Gender");
        gender.setElementValue("Female");
        PublisherDBManager.checkPublisherDataInBackground(context, schema, Arrays.asList(firstName, gender),
                new ProfileManager(ProfileStore_.getInstance_(context)));

        PublisherForm publisher = PublisherDBManager.loadPublisherForm(context, PublisherDBManager.FORM_ID, DOMAIN);
        assertEquals(1, publisher.noOfFieldsObsolete);
        List<FormField> outOfDate = PublisherDBManager.allOutOfDateFieldsForForm(context, publisher.id);
        assertEquals(1, outOfDate.size());
        assertEquals("PersonalDetails.FirstName", outOfDate.get(0).fieldNameSpace);
    }

    @Test
    public void aFieldLeftEmptyIsSavedWithTheOthersAndNotOutOfDate() throws Exception {
        Map<String, String> fill = fill("Ann", "Female");
        // A null in place of a record string is still stored as a field, with a null value, and it
        // does not count toward noOfFieldsObsolete.
        fill.put("PersonalDetails.FirstName", null);
        DAOUtilityORMSupport.storeHistoryObject(context, fill);

        PublisherForm publisher = PublisherDBManager.loadPublisherForm(context, PublisherDBManager.FORM_ID, DOMAIN);
        Map<String, FormField> stored = new HashMap<>();
        for (FormField field : PublisherDBManager.getPublisherFields(context, publisher.id)) {
            stored.put(field.fieldNameSpace, field);
        }
        assertEquals("Female", stored.get("PersonalDetails.Gender").getFieldValue(context));
        assertNull(stored.get("PersonalDetails.FirstName").getFieldValue(context));
        assertEquals(0, publisher.noOfFieldsObsolete);
    }

    @Test
    public void updateFieldsOfOnePublisherHoldOnlyItsOwnRows() throws Exception {
        // This runs AsyncTasks inline, as in the profile-change test, so any background work ends
        // before the checks.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        DAOUtilityORMSupport.storeHistoryObject(context, fill("Ann", "Female"));
        Map<String, String> other = fill("Ann", "Female");
        // The same fields under a second domain create a second publisher form with its own rows.
        other.put("domain", "news.example.org");
        DAOUtilityORMSupport.storeHistoryObject(context, other);

        Dao<FormField, Integer> fields = OpenHelperManager.getHelper(context, FormPopHelper.class).getDao(FormField.class);
        int news = PublisherDBManager.loadPublisherForm(context, PublisherDBManager.FORM_ID, "news.example.org").id;
        // Only the news publisher's two rows are flagged trackNew, so the shop publisher must
        // return 0 update fields and news must return 2.
        for (FormField field : PublisherDBManager.getPublisherFields(context, news)) {
            field.trackNew = true;
            fields.update(field);
        }
        int shop = PublisherDBManager.loadPublisherForm(context, PublisherDBManager.FORM_ID, DOMAIN).id;
        assertEquals(0, PublisherDBManager.getPublisherUpdateFields(context, shop).size());
        assertEquals(2, PublisherDBManager.getPublisherUpdateFields(context, news).size());
    }

    /**
     * This builds a fill for DOMAIN with one record per profile path; callers may add or overwrite
     * entries before storing it.
     */
    private static Map<String, String> fill(String firstName, String gender) throws Exception {
        Map<String, String> fill = new HashMap<>();
        fill.put("PersonalDetails.FirstName", record("PersonalDetails.FirstName", firstName));
        fill.put("PersonalDetails.Gender", record("PersonalDetails.Gender", gender));
        fill.put("domain", DOMAIN);
        return fill;
    }

    /**
     * All three namespaces equal the key, and both flags start false.
     */
    private static String record(String key, String value) throws Exception {
        return new JSONObject().put("fieldNameSpace", key).put("pathNameSpace", key).put("profileNameSpace", key)
                .put("fieldValue", value).put("outOfDate", false).put("trackNew", false).toString();
    }
}
