/*
 * Drives the settings screens and the PIN activity under Robolectric. setUp resets state, marks
 * the privacy policy as read, starts profile setup and stores one email value. opensProfile later
 * uses that value as proof that a PIN unlocks the profile. Tests click rows in the settings list
 * and run each PIN screen the settings request through pinScreen, which feeds RESULT_OK back to
 * the settings activity. The sync test uses stub hosts: it completes the storage sign-in by
 * handing the provider's redirect to the dialog's WebView, and it starts the requested sync
 * service by hand.
 */
package com.quatalor.embedded;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.quatalor.core.R;
import com.quatalor.core.utilities.AppPreferenceStore;
import com.quatalor.core.utilities.PrivacyPolicyDialog;
import com.quatalor.embedded.browsersdk.activity.FESDKMainActivity;
import com.quatalor.embedded.profile.FEMainActivity;
import com.quatalor.embedded.profile.UserGeneratedProfile;
import com.quatalor.stubserver.StubServer;
import com.quatalor.sync.ProfileSyncService;
import com.quatalor.sync.view.OAuth2WebViewDialogFragment;
import com.quatalor.testsupport.Await;
import com.quatalor.testsupport.FreshProcess;
import com.quatalor.testsupport.StubHosts;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;
import net.nordedex.preferences.AuthenticationStore_;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;

import static com.quatalor.testsupport.Screens.dialogButton;
import static com.quatalor.testsupport.Screens.find;
import static com.quatalor.testsupport.Screens.idle;
import static com.quatalor.testsupport.Screens.typeKeys;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EmbeddedSettingsTest {

    /**
     * Only this indexed email path is set, and opensProfile checks it for the value stored here.
     */
    private static final String EMAIL = "ContactDetails.Emails.Email[0].Address";

    private Context context;
    private AppPreferenceStore preferences;

    @Before
    public void setUp() throws Exception {
        FreshProcess.start();
        context = RuntimeEnvironment.getApplication();
        preferences = new AppPreferenceStore(context);
        PrivacyPolicyDialog.markedPrivacyPolicyAsRead(context);
        new UserGeneratedProfile(context).startProfileSetup();
        ProfileStore profile = ProfileStore_.getInstance_(context);
        profile.setData(EMAIL, "ann@example.com");
        profile.store();
    }

    @After
    public void tearDown() throws Exception {
        FreshProcess.start();
    }

    @Test
    public void pinSettingsCreateChangeAndTogglePin() {
        // recreate() rebuilds the activity once, so the toolbar colour and the rows are checked on
        // the rebuilt instance.
        FEMainActivity settings = Robolectric.buildActivity(FEMainActivity.class).setup().recreate().get();
        assertEquals(context.getColor(R.color.f_status_bar_bg), ((ColorDrawable) settings.findViewById(R.id.my_awesome_toolbar).getBackground()).getColor());
        // list() looks up the visible fragment again on each call, so after this click row 0
        // belongs to the menu now shown, whose title is the create-PIN text.
        row(settings, 0);
        assertEquals(context.getString(R.string.fillr_create_pin), rowTitle(settings, 0));

        row(settings, 0);
        // Creating a PIN takes two entries, the PIN and its confirmation.
        pinScreen(settings, "1234", "1234");
        assertTrue(opensProfile("1234"));
        // After a custom PIN, the encrypted-PIN entry is expected to be null, the default-PIN flag
        // false, the row title the change-PIN text, and the switch in row 2 on.
        assertNull(AuthenticationStore_.getInstance_(context).getEncrptedPin());
        assertFalse(preferences.isDefaultPin());
        assertEquals(context.getString(R.string.fillr_change_autofill_pin), rowTitle(settings, 0));
        assertTrue(rowSwitch(settings, 2).isChecked());

        row(settings, 0);
        // Changing the PIN takes the old PIN first, then the new one twice; afterwards only the
        // new PIN opens the profile.
        pinScreen(settings, "1234", "5678", "5678");
        assertTrue(opensProfile("5678"));
        assertFalse(opensProfile("1234"));

        // Row 2 toggles the PIN and asks for the current PIN before switching it off.
        row(settings, 2);
        pinScreen(settings, "5678");
        assertFalse(rowSwitch(settings, 2).isChecked());
        ProfileStore profile = ProfileStore_.getInstance_(context);
        // With the PIN off, loadStoredPin alone must unlock the profile after softClear, and the
        // email must still be readable.
        profile.softClear();
        assertTrue(profile.loadStoredPin());
        profile.load();
        assertEquals("ann@example.com", profile.getData(EMAIL));
    }

    @Test
    public void forgotPinWipesAndRegeneratesTheProfile() {
        FEMainActivity settings = Robolectric.buildActivity(FEMainActivity.class).setup().get();
        row(settings, 0);
        row(settings, 0);
        pinScreen(settings, "1234", "1234");

        // Row 1 leads to the clear-profile button, and the first positive dialog button confirms
        // the wipe.
        row(settings, 1);
        settings.findViewById(R.id.btnClearProfile).performClick();
        idle(1);
        dialogButton(DialogInterface.BUTTON_POSITIVE);

        // After the wipe the default-PIN flag is back, "1234" no longer opens the profile with the
        // email, and the stored PIN loads a valid profile without the email.
        assertTrue(preferences.isDefaultPin());
        assertFalse(opensProfile("1234"));
        ProfileStore profile = ProfileStore_.getInstance_(context);
        profile.softClear();
        assertTrue(profile.loadStoredPin());
        profile.load();
        assertTrue(profile.isValidPasscode);
        assertNull(profile.getData(EMAIL));

        // A second positive button closes the next dialog; the back stack is then empty, and row 0
        // offers to create a PIN again.
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, settings.getSupportFragmentManager().getBackStackEntryCount());
        row(settings, 0);
        assertEquals(context.getString(R.string.fillr_create_pin), rowTitle(settings, 0));
    }

    @Test
    public void syncExportsAndImportsBehindThePin() throws Exception {
        StubServer server = StubHosts.start();
        try {
            // The PIN is created directly through the PIN activity's extras rather than through
            // the settings rows.
            Intent create = new Intent(context, FESDKMainActivity.class);
            create.putExtra(FESDKMainActivity.EXTRA_CREATE_PASSWORD, true);
            create.putExtra(FESDKMainActivity.EXTRA_TOGGLE_PASSWORD, 1);
            Robolectric.buildActivity(FESDKMainActivity.class, create).setup();
            typePins("2468", "2468");

            FEMainActivity settings = Robolectric.buildActivity(FEMainActivity.class).setup().get();
            row(settings, 1);
            settings.findViewById(R.id.btn_export).performClick();
            idle(1);
            // The steps follow a fixed order: sign in, confirm the dialog, enter the PIN, then run
            // the service the settings started, and finally wait for the upload-complete text.
            signInAtTheStorageProvider(settings);
            dialogButton(DialogInterface.BUTTON_POSITIVE);
            pinScreen(settings, "2468");
            runSyncService();
            Await.until("the export", () -> dialogSays(R.string.f_sync_upload_complete));
            // The token saved by the sign-in is the key under which the stub cloud storage must
            // now hold "/profile.fillr".
            String token = context.getSharedPreferences("fillr_dropbox", Context.MODE_PRIVATE).getString("fillr_dropbox_oauth", null);
            assertNotNull(server.getCloudStorage().getFile(token, "/profile.fillr"));

            ProfileStore profile = ProfileStore_.getInstance_(context);
            profile.setData(EMAIL, "other@example.com");
            profile.store();
            settings.findViewById(R.id.btn_import).performClick();
            idle(1);
            // Import asks for the PIN twice: once on the settings PIN screen, then once more on a
            // dialog keypad.
            pinScreen(settings, "2468");
            typePins("2468");
            runSyncService();
            Await.until("the import", () -> dialogSays(R.string.f_sync_download_complete));
            assertTrue(opensProfile("2468"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aWrongPinAsksAgainAndCancelReturnsCanceled() {
        // This picks a PIN that differs from the stored passcode field: "0000" unless that field
        // equals "0000", in which case "1111".
        String wrong = "0000".equals(ProfileStore_.getInstance_(context).passcode) ? "1111" : "0000";
        Intent load = new Intent(context, FESDKMainActivity.class);
        load.putExtra(FESDKMainActivity.EXTRA_LOAD_PROFILE, true);
        FESDKMainActivity pin = Robolectric.buildActivity(FESDKMainActivity.class, load).setup().get();
        typePins(wrong);
        // After a wrong PIN the activity stays open and asks again.
        assertFalse(pin.isFinishing());

        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(1);
        assertTrue(pin.isFinishing());
        // The negative button finishes the activity with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pin).getResultCode());
    }

    /** What the provider's page does in the dialog's browser: it redirects with a token. */
    private static void signInAtTheStorageProvider(FEMainActivity settings) throws Exception {
        // Redirects are turned off, so the stub's 302 and its Location header can be read and
        // handed to the WebViewClient as the page's next navigation.
        OAuth2WebViewDialogFragment dialog = (OAuth2WebViewDialogFragment) settings.getSupportFragmentManager().findFragmentByTag("webviewDialog");
        HttpURLConnection page = (HttpURLConnection) new URL(dialog.authenticationUrl).openConnection();
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        WebView browser = (WebView) find(dialog.getDialog().getWindow().getDecorView(), view -> view instanceof WebView);
        shadowOf(browser).getWebViewClient().shouldOverrideUrlLoading(browser, page.getHeaderField("Location"));
        idle(1);
    }

    /**
     * This is true only while the latest dialog's custom view is shown and some TextView under its
     * root has exactly the given text; Await.until polls it.
     */
    private boolean dialogSays(int text) {
        View content = ShadowDialog.getLatestDialog().findViewById(android.R.id.custom);
        return content != null && content.isShown() && find(content.getRootView(),
                view -> view instanceof TextView && context.getString(text).equals(((TextView) view).getText().toString())) != null;
    }

    private void runSyncService() {
        // Robolectric only records started services, so the next one is checked to be
        // ProfileSyncService and run through onCreate and onStartCommand with flags 0 and startId
        // 1.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ProfileSyncService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(ProfileSyncService.class, intent).create().startCommand(0, 1);
    }

    /** Runs the PIN screen the settings asked for, typing each PIN in turn, and hands back its result. */
    private void pinScreen(Activity from, String... pins) {
        // pinScreen takes the activity-for-result intent the settings started, requires that the
        // PIN activity finish with RESULT_OK, and then delivers RESULT_OK with null data back to
        // the caller.
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(FESDKMainActivity.class.getName(), intent.getComponent().getClassName());
        FESDKMainActivity pin = Robolectric.buildActivity(FESDKMainActivity.class, intent).setup().get();
        typePins(pins);
        assertTrue(pin.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
        shadowOf(from).receiveResult(intent, Activity.RESULT_OK, null);
        idle(1);
    }

    /** Types each PIN in turn on the keypad of the dialog in front. */
    private static void typePins(String... pins) {
        for (String entry : pins) {
            // The keypad is looked up again for each PIN, since each entry may bring a new dialog
            // to the front.
            View keypad = ShadowDialog.getLatestDialog().findViewById(R.id.keypadButton0).getRootView();
            typeKeys(keypad, entry);
            idle(1);
        }
    }

    private boolean opensProfile(String typed) {
        ProfileStore profile = ProfileStore_.getInstance_(context);
        profile.softClear();
        // The typed PIN is converted with getPinWithOffset before loading; a wrong PIN or a wiped
        // profile gives false because isValidPasscode or the email check fails.
        profile.passcode = profile.getPinWithOffset(typed);
        profile.load();
        return profile.isValidPasscode && "ann@example.com".equals(profile.getData(EMAIL));
    }

    private static RecyclerView list(FEMainActivity settings) {
        // If more than one visible fragment holds a menu list, the last one found wins.
        RecyclerView list = null;
        for (android.support.v4.app.Fragment fragment : settings.getSupportFragmentManager().getFragments()) {
            if (fragment.isVisible() && fragment.getView().findViewById(R.id.id_menu_list) != null) {
                list = fragment.getView().findViewById(R.id.id_menu_list);
            }
        }
        assertNotNull(list);
        // Measuring with 0 (unspecified) and laying out at 1000 by 2000 creates the child rows, so
        // getChildAt returns them.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    private static void row(FEMainActivity settings, int position) {
        // Positions count laid-out child views, which here are the rows as shown from the top.
        list(settings).getChildAt(position).performClick();
        idle(1);
    }

    private static String rowTitle(FEMainActivity settings, int position) {
        return ((TextView) list(settings).getChildAt(position).findViewById(R.id.fe_txt_title)).getText().toString();
    }

    private static SwitchCompat rowSwitch(FEMainActivity settings, int position) {
        return list(settings).getChildAt(position).findViewById(R.id.switchPin);
    }
}
