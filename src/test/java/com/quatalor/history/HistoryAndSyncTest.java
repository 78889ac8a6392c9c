/*
 * Drives the history and sync screens of MainActivity under Robolectric against a local server
 * that is started for each test. Each test starts from a reset process state with a signed-up user
 * whose PIN is typed later to import, and teardown stops the server and resets the state again.
 * The history test stores fills directly through the ORM utility, opens the history list from the
 * navigation drawer, and then checks its ordering, the detail view, deletion and refresh. The sync
 * test links a storage account through the OAuth dialog, exports, imports with the PIN, unlinks
 * and then relinks.
 */
package com.quatalor.history;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.quatalor.R;
import com.quatalor.core.MainActivity;
import com.quatalor.core.model.DAOUtilityORMSupport;
import com.quatalor.stubserver.StubServer;
import com.quatalor.sync.ProfileSyncService;
import com.quatalor.sync.view.OAuth2WebViewDialogFragment;
import com.quatalor.testsupport.Await;
import com.quatalor.testsupport.FreshProcess;
import com.quatalor.testsupport.StubHosts;

import net.nordedex.ProfileStore;
import net.nordedex.db.FormPopHelper;
import net.nordedex.db.model.FormPop;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import static com.quatalor.testsupport.Screens.dialogButton;
import static com.quatalor.testsupport.Screens.find;
import static com.quatalor.testsupport.Screens.idle;
import static com.quatalor.testsupport.Screens.signedUpUser;
import static com.quatalor.testsupport.Screens.start;
import static com.quatalor.testsupport.Screens.typeKeys;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HistoryAndSyncTest {

    /**
     * Started in setUp and stopped in tearDown; the sync test reads the uploaded profile file from
     * its cloud storage.
     */
    private StubServer server;
    private Context context;
    private ProfileStore profile;

    @Before
    public void setUp() throws Exception {
        // Reset before anything else, so that the server and the user below are set up against an
        // empty app state.
        FreshProcess.start();
        server = StubHosts.start();
        context = RuntimeEnvironment.getApplication();
        // The last argument, 2468, is the same PIN that the sync test types on the import keypad.
        profile = signedUpUser(context, "Ann", "Smith", "ann@example.com", "2468");
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        // Reset again after stopping the server, so that nothing this test stored carries into the
        // next one.
        FreshProcess.start();
    }

    @Test
    public void historyListsSortsShowsAndDeletesFills() throws Exception {
        fill("alpha.example");
        // Separates the two fills in time; the default list order puts the later fill first, as
        // the first assertion below shows.
        idle(60);
        fill("zulu.example");
        // Reads the stored row back through the ORM helper and gives it a second field, so that
        // its detail view later shows exactly two rows.
        FormPop zulu = OpenHelperManager.getHelper(context, FormPopHelper.class).getDao(FormPop.class).queryForEq("domain", "zulu.example").get(0);
        Map<String, String> all = zulu.getFields(context);
        all.put("PersonalDetails.LastName", "Smith");
        zulu.saveAllFields(context, all);
        MainActivity main = start(MainActivity.class);
        // Drawer position 2 opens the history list that the assertions below read.
        menu(main, 2);
        ListView list = (ListView) main.findViewById(R.id.txt_historyview);
        assertEquals("zulu.example alpha.example", domains(list));

        // The sort button cycles through orders: the first click sorts A to Z and changes the
        // label, and the second click returns to newest first.
        main.findViewById(R.id.btnSort).performClick();
        assertEquals("alpha.example zulu.example", domains(list));
        assertEquals(context.getString(R.string.f_sort_az), ((TextView) main.findViewById(R.id.txt_sort_text)).getText().toString());
        main.findViewById(R.id.btnSort).performClick();
        assertEquals("zulu.example alpha.example", domains(list));
        // The third click puts the later domain at position 1, which the detail step below relies
        // on.
        main.findViewById(R.id.btnSort).performClick();

        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        idle(1);
        TextView title = (TextView) main.findViewById(R.id.txtTitle);
        assertEquals("Filled on zulu.example", title.getText().toString());
        // The detail list reuses the history list's id, so it is looked up from the title's parent
        // rather than from the activity.
        ListView fields = (ListView) ((View) title.getParent()).findViewById(R.id.txt_historyview);
        assertEquals("Ann", ((TextView) fields.getAdapter().getView(0, null, fields).findViewById(R.id.f_txt_value)).getText().toString());
        assertEquals(2, fields.getAdapter().getCount());
        // Leaves the detail view, so that the long-press below acts on the history list.
        main.onBackPressed();
        idle(1);

        // A long-press on position 0 asks for confirmation; accepting it deletes that fill and
        // leaves only the later domain.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("zulu.example", domains(list));

        fill("mike.example");
        // The list picks up a newly stored fill by itself, so this polls instead of asserting
        // once; the new fill comes first.
        Await.until("the new fill in the list", () -> "mike.example zulu.example".equals(domains(list)));
    }

    @Test
    public void syncLinksExportsImportsWithThePinAndUnlinks() throws Exception {
        MainActivity main = start(MainActivity.class);
        // Drawer position 8 opens the sync screen with its export, import and sync buttons.
        menu(main, 8);

        main.findViewById(R.id.btn_export).performClick();
        idle(1);
        // With no linked account, export opens the sign-in dialog; after the token arrives, the
        // positive button answers the dialog that follows.
        signInAtTheStorageProvider(main);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        // Remembered so that the wait below can tell when a new dialog has replaced it after the
        // export.
        AlertDialog asked = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The controller is kept so that the service can be destroyed once the export has
        // finished.
        ServiceController<ProfileSyncService> export = runSyncService();
        // The token that sign-in stored is the key under which the server holds the uploaded file.
        String token = context.getSharedPreferences("fillr_dropbox", Context.MODE_PRIVATE).getString("fillr_dropbox_oauth", null);
        Await.until("the export and its dialog", () -> server.getCloudStorage().getFile(token, "/profile.fillr") != null
                && ShadowAlertDialog.getLatestDialog() != asked);
        export.destroy();
        // A linked account makes the sync button visible.
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_sync).getVisibility());

        // Changes the last name locally, so that the exported value coming back through the import
        // can be observed.
        profile.setData("PersonalDetails.LastName", "Jones");
        profile.store();
        main.findViewById(R.id.btn_import).performClick();
        idle(1);
        // The import asks for the PIN on a keypad dialog, and the root view of that dialog holds
        // every key.
        View keypad = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).findViewById(R.id.keypadButton2).getRootView();
        typeKeys(keypad, "2468");
        idle(1);
        runSyncService();
        Await.until("the import", () -> "Smith".equals(profile.getData("PersonalDetails.LastName")));

        // Unlinking sets the stored token to an empty string and hides the sync button.
        main.findViewById(R.id.btn_sync).performClick();
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.GONE, main.findViewById(R.id.btn_sync).getVisibility());
        assertEquals("", context.getSharedPreferences("fillr_dropbox", Context.MODE_PRIVATE).getString("fillr_dropbox_oauth", null));
        // Exporting after unlinking goes through sign-in again, and that relinks the account.
        main.findViewById(R.id.btn_export).performClick();
        idle(1);
        signInAtTheStorageProvider(main);
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_sync).getVisibility());
    }

    /** What the provider's page does in the dialog's browser: it redirects with a token. */
    private void signInAtTheStorageProvider(MainActivity main) throws Exception {
        // Found by the tag the screen gives it; null here would mean that export did not open
        // sign-in.
        OAuth2WebViewDialogFragment dialog = (OAuth2WebViewDialogFragment) main.getSupportFragmentManager().findFragmentByTag("webviewDialog");
        assertNotNull(dialog);
        HttpURLConnection page = (HttpURLConnection) new URL(dialog.authenticationUrl).openConnection();
        // Redirects are not followed, so the 302 and its Location header can be read and handed to
        // the dialog's own browser client.
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        String redirect = page.getHeaderField("Location");
        WebView browser = (WebView) find(dialog.getDialog().getWindow().getDecorView(), view -> view instanceof WebView);
        // Calling the client's override hook with the redirect does what a real navigation to that
        // URL would trigger in the dialog.
        shadowOf(browser).getWebViewClient().shouldOverrideUrlLoading(browser, redirect);
        idle(1);
    }

    /** Runs the sync the screen asked for, as the system would start the service. */
    private ServiceController<ProfileSyncService> runSyncService() {
        // Takes the next service intent the app asked to start; the resolve check requires that
        // the package declares a service matching it, as the system would.
        Intent intent = shadowOf((Application) context).getNextStartedService();
        assertNotNull(context.getPackageManager().resolveService(intent, 0));
        // create() followed by startCommand with flags 0 and start id 1 follows the order in which
        // the system starts a service.
        return Robolectric.buildService(ProfileSyncService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Stores a history row with a domain and a first name straight through the ORM utility,
     * without using any screen.
     */
    private void fill(String domain) {
        Map<String, String> fill = new HashMap<>();
        fill.put("domain", domain);
        fill.put("PersonalDetails.FirstName", "Ann");
        DAOUtilityORMSupport.storeHistoryObject(context, fill);
    }

    /**
     * Clicks a drawer row by position with no view, then runs the main looper so that the screen
     * change takes effect.
     */
    private static void menu(MainActivity main, int position) {
        ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, position, position);
        idle(1);
    }

    /**
     * Joins the adapter's domains in adapter order with single spaces, so that one string
     * comparison checks both the contents and the order.
     */
    private static String domains(ListView list) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            text.append(i > 0 ? " " : "").append(((FormPop) list.getAdapter().getItem(i)).domain);
        }
        return text.toString();
    }
}
