/*
 * Checks the schema migration that moves named home and work address keys into an indexed
 * AddressDetails.Address array, in both the stored profile and the saved fill history. setUp
 * resets process state and gives the profile a passcode. The test seeds three profile values and
 * one history record keyed by the old work path, runs the migration and checks both stores. It
 * then runs the migration a second time and expects false.
 */
package com.quatalor.core.migrations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.quatalor.core.model.DAOUtilityORMSupport;
import com.quatalor.testsupport.FreshProcess;

import java.util.Collections;
import java.util.Map;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;
import net.nordedex.db.FormPopHelper;
import net.nordedex.db.model.FormPop;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SchemaV4MigrationTest {

    /**
     * The same old key is written to both the profile and the history record, so the test can
     * check that it disappears from both.
     */
    private static final String OLD_WORK_SUBURB = "AddressDetails.WorkAddress.Suburb";

    private Context context;
    private ProfileStore profile;

    @Before
    public void setUp() throws Exception {
        FreshProcess.start();
        context = RuntimeEnvironment.getApplication();
        profile = ProfileStore_.getInstance_(context);
        profile.passcode = "1234";
    }

    @After
    public void tearDown() throws Exception {
        FreshProcess.start();
    }

    @Test
    public void oldAddressKeysMoveIntoTheAddressArrayInProfileAndHistory() throws Exception {
        profile.setData("AddressDetails.HomeAddress.Suburb", "Sydney");
        profile.setData("AddressDetails.HomeAddress.PostalCode", "2000");
        profile.setData(OLD_WORK_SUBURB, "Melbourne");
        FormPop pop = new FormPop();
        pop.domain = "shop.example.com";
        // History keeps each field as a JSON string keyed by its path; all three namespaces name
        // the old key, so the migration must rewrite both the map key and profileNameSpace.
        pop.saveFields(context, Collections.singletonMap(OLD_WORK_SUBURB, new JSONObject()
                .put("fieldNameSpace", OLD_WORK_SUBURB).put("pathNameSpace", OLD_WORK_SUBURB)
                .put("profileNameSpace", OLD_WORK_SUBURB).put("fieldValue", "Melbourne").toString()));
        DAOUtilityORMSupport.storeHistoryForm(context, pop);

        // The first run is expected to return true because old keys are present.
        assertTrue(FillrSchemaMigrationManager.migrateDataIfNeeded(profile, context, "Profile"));

        // Home values are expected at index 0 and work values at index 1; "All" lists the used
        // indices as "0,1" and "Count" is "2".
        assertEquals("Sydney", profile.getData("AddressDetails.Address[0].Suburb"));
        assertEquals("2000", profile.getData("AddressDetails.Address[0].PostalCode"));
        assertEquals("Melbourne", profile.getData("AddressDetails.Address[1].Suburb"));
        assertNull(profile.getData("AddressDetails.HomeAddress.Suburb"));
        assertNull(profile.getData(OLD_WORK_SUBURB));
        assertEquals("0,1", profile.getData("AddressDetails.All"));
        assertEquals("2", profile.getData("AddressDetails.Count"));

        FormPop migrated = OpenHelperManager.getHelper(context, FormPopHelper.class).getDao(FormPop.class).queryForAll().get(0);
        Map<String, String> fields = migrated.getFields(context);
        assertFalse(fields.containsKey(OLD_WORK_SUBURB));
        // In history the field key is expected to become Address[3], while its profileNameSpace
        // points at Address[1], where the profile keeps the work suburb.
        JSONObject record = new JSONObject(fields.get("AddressDetails.Address[3].Suburb"));
        assertEquals("AddressDetails.Address[1].Suburb", record.getString("profileNameSpace"));
        assertEquals("Melbourne", record.getString("fieldValue"));

        // Once nothing old is left, a second call returns false.
        assertFalse(FillrSchemaMigrationManager.migrateDataIfNeeded(profile, context, "Profile"));
    }
}
