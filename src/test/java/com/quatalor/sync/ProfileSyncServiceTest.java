/*
 * Tests profile export and import through the sync service against stub cloud storage. setUp
 * registers for SyncEvent on the default bus and gets an access token from the stub's authorize
 * page, then stores it where the app reads it. Export writes a profile and one history row under a
 * PIN, and the test decrypts the uploaded file to check what it holds. Import runs in a simulated
 * second install that has its own PIN and no data, first with a wrong key and then with the export
 * PIN. last() returns the most recent event of a given type.
 */
package com.quatalor.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.Intent;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.quatalor.R;
import com.quatalor.core.model.DAOUtilityORMSupport;
import com.quatalor.stubserver.StubServer;
import com.quatalor.sync.controller.DropboxSyncAPI;
import com.quatalor.sync.model.SyncEvent;
import com.quatalor.testsupport.FreshProcess;
import com.quatalor.testsupport.StubHosts;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;
import net.nordedex.db.FormPopHelper;
import net.nordedex.db.model.FormPop;
import net.nordedex.schema.Element;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.cryptonode.jncryptor.CryptorException;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProfileSyncServiceTest {

    /**
     * Passcode the profile is stored under and the password the export is encrypted with; import
     * succeeds only with this value.
     */
    private static final String PIN = "1234";
    private static final String DOMAIN = "shop.example.com";
    private static final String FIRST_NAME = "PersonalDetails.FirstName";

    private final List<SyncEvent> events = new ArrayList<>();
    private StubServer server;
    private Context context;
    private String token;

    @Before
    public void setUp() throws Exception {
        FreshProcess.start();
        server = StubHosts.start();
        context = RuntimeEnvironment.getApplication();
        EventBus.getDefault().register(this);
        // The token must exist before any sync runs; it is also used to read the uploaded file
        // back from stub storage.
        token = authorize();
    }

    @After
    public void tearDown() throws Exception {
        EventBus.getDefault().unregister(this);
        server.stop();
        FreshProcess.start();
    }

    @Subscribe
    public void onSyncEvent(SyncEvent event) {
        events.add(event);
    }

    @Test
    public void exportUploadsTheProfileAndHistoryEncryptedWithThePin() throws Exception {
        exportProfile();

        assertEquals(SyncEvent.Status.SUCCESS, last(SyncEvent.Type.UPLOAD).getStatus());
        byte[] uploaded = server.getCloudStorage().getFile(token, "/profile.fillr");
        // Decrypting with the PIN as password and parsing the result as UTF-8 JSON shows the file
        // is encrypted under the PIN; the data sits under the "default" key.
        JSONObject root = new JSONObject(new String(new AES256JNCryptor().decryptData(uploaded, PIN.toCharArray()), "UTF-8"))
                .getJSONObject("default");
        assertEquals("Ann", root.getJSONObject("profile").getString(FIRST_NAME));
        JSONArray forms = root.getJSONArray("forms");
        assertEquals(1, forms.length());
        assertEquals(DOMAIN, forms.getJSONObject(0).getString("domain"));
        // History fields are held as JSON strings, so the value is pulled out with
        // Element.extractFieldValue.
        assertEquals("Ann", Element.extractFieldValue(forms.getJSONObject(0).getJSONObject("fields").getString(FIRST_NAME)));
        assertEquals(1, root.getJSONArray("publisherFields").length());
        try {
            // Decrypting with any other PIN must throw CryptorException; reaching fail means it
            // did not.
            new AES256JNCryptor().decryptData(uploaded, "9999".toCharArray());
            fail("decrypted with another PIN");
        } catch (CryptorException expected) {
        }
    }

    @Test
    public void importIntoAnEmptyAppRestoresTheProfileAndHistoryOnlyWithTheExportPin() throws Exception {
        FormPop exported = exportProfile();
        emptyApp();

        // The sync type goes in as the enum's ordinal, and the key is the PIN to decrypt with.
        runSync(new Intent().putExtra(ProfileSyncService.SYNC_TYPE, DropboxSyncAPI.SyncType.IMPORT.ordinal())
                .putExtra(ProfileSyncService.SYNC_KEY, "9999"));
        // A wrong key must fail the download and leave both the profile and the history empty.
        assertEquals(SyncEvent.Status.FAIL, last(SyncEvent.Type.DOWNLOAD).getStatus());
        assertNull(ProfileStore_.getInstance_(context).getData(FIRST_NAME));
        assertEquals(0, history().size());

        runSync(new Intent().putExtra(ProfileSyncService.SYNC_TYPE, DropboxSyncAPI.SyncType.IMPORT.ordinal())
                .putExtra(ProfileSyncService.SYNC_KEY, PIN));
        assertEquals(SyncEvent.Status.SUCCESS, last(SyncEvent.Type.DOWNLOAD).getStatus());
        // Dropping the singletons and reloading under the second install's own PIN, 5678, shows
        // that the import stored the profile again under that PIN.
        FreshProcess.start();
        ProfileStore profile = ProfileStore_.getInstance_(context);
        profile.passcode = "5678";
        profile.load();
        assertEquals("Ann", profile.getData(FIRST_NAME));
        List<FormPop> history = history();
        assertEquals(1, history.size());
        FormPop imported = history.get(0);
        assertEquals(exported.domain, imported.domain);
        assertEquals(exported.receipt_number, imported.receipt_number);
        assertEquals(exported.timestamp, imported.timestamp);
        assertEquals("Ann", Element.extractFieldValue(imported.getFields(context).get(FIRST_NAME)));
    }

    /** A profile and one fill under the PIN, exported; returns the history row. */
    private FormPop exportProfile() throws Exception {
        ProfileStore profile = ProfileStore_.getInstance_(context);
        profile.passcode = PIN;
        profile.setData(FIRST_NAME, "Ann");
        // The profile is stored before the history row and the export, so the upload includes it.
        profile.store();
        Map<String, String> fill = new HashMap<>();
        // A history field is a JSON string holding the namespaces and the value, in the form
        // extractFieldValue reads back.
        fill.put(FIRST_NAME, new JSONObject().put("fieldNameSpace", FIRST_NAME).put("pathNameSpace", FIRST_NAME)
                .put("profileNameSpace", FIRST_NAME).put("fieldValue", "Ann").toString());
        fill.put("domain", DOMAIN);
        DAOUtilityORMSupport.storeHistoryObject(context, fill);

        runSync(new Intent().putExtra(ProfileSyncService.SYNC_TYPE, DropboxSyncAPI.SyncType.EXPORT.ordinal()));
        return history().get(0);
    }

    /** Another install: no profile, no history, its own PIN, linked to the same storage. */
    private void emptyApp() throws Exception {
        FreshProcess.start();
        // FreshProcess closes the open database helper first, so deleting the database and the
        // profile file afterwards leaves an install with no data.
        context.deleteDatabase("formpop.db");
        context.deleteFile("profile.data");
        ProfileStore_.getInstance_(context).passcode = "5678";
        // Authorizing again stores a token for the same stub storage, so the file uploaded by the
        // export is there for the import.
        authorize();
    }

    private void runSync(Intent intent) {
        // onHandleIntent runs on the test thread after create, so the sync finishes and posts its
        // events before the checks.
        Robolectric.buildService(ProfileSyncService.class, intent).create().get().onHandleIntent(intent);
    }

    private List<FormPop> history() throws Exception {
        return OpenHelperManager.getHelper(context, FormPopHelper.class).getDao(FormPop.class).queryForAll();
    }

    private SyncEvent last(SyncEvent.Type type) {
        // Scans from the end so the most recent event of the type wins; throws AssertionError if
        // none was posted.
        for (int i = events.size() - 1; i >= 0; i--) {
            if (events.get(i).getType() == type) {
                return events.get(i);
            }
        }
        throw new AssertionError("no " + type + " event");
    }

    /** Signs in at the storage's authorize page and keeps the token the way the app does after it. */
    private String authorize() throws Exception {
        HttpURLConnection page = (HttpURLConnection) new URL("https://www.dropbox.com/oauth2/authorize?response_type=token&client_id="
                + context.getString(R.string.com_quatalor_dropbox_key) + "&redirect_uri=http://localhost").openConnection();
        // Redirects are not followed, so the 302's Location header can be read; the token is in
        // its fragment.
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        // Keeps only the access_token value from the fragment; for example, a fragment of
        // access_token=abc&token_type=bearer gives abc.
        String accessToken = page.getHeaderField("Location").replaceFirst("^http://localhost#access_token=([^&]+)&.*$", "$1");
        // commit writes synchronously, so the token is in place before any sync reads it.
        context.getSharedPreferences("fillr_dropbox", Context.MODE_PRIVATE).edit().putString("fillr_dropbox_oauth", accessToken).commit();
        return accessToken;
    }
}
