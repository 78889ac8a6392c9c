/*
 * Drives the example browser to ask for a fill, then runs the approve screen it requests under
 * Robolectric, advancing the main looper clock by hand. The tests cover a returning user who
 * unlocks with a PIN and picks another address, reopening e-mails, a wrong PIN, a new user's PIN
 * and sign-up, cancel, a page without fields, a refused developer key and a prefill from a
 * signed-in account. Each test starts from FreshProcess.start, app init with the privacy policy
 * marked read, and a stub server that knows the example developer's keys. Helpers find fields by
 * the path key in their HelperElement tag, or views by their visible text.
 */
package com.quatalor.browsersdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.quatalor.FillrApplication;
import com.quatalor.browsersdk.activities.FillrBSDKProfileDataApproveActivity;
import com.quatalor.core.R;
import com.quatalor.core.utilities.AppPreferenceStore;
import com.quatalor.core.utilities.PrivacyPolicyDialog;
import com.quatalor.example.ExampleBrowserActivity;
import com.quatalor.example.ExamplePage;
import com.quatalor.profile.adapter.HelperElement;
import com.quatalor.stubserver.StubServer;
import com.quatalor.testsupport.Await;
import com.quatalor.testsupport.FreshProcess;
import com.quatalor.testsupport.StubHosts;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;
import net.nordedex.db.FormPopHelper;
import net.nordedex.db.model.FormPop;
import net.nordedex.preferences.AuthenticationStore_;
import net.nordedex.schema.Element;
import net.nordedex.schema.ProfileManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import static com.quatalor.testsupport.Screens.typeKeys;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ApproveScreenTest {

    /**
     * The passcode that returningUser stores the profile under, and the one the unlocking tests
     * type.
     */
    private static final String PIN = "2468";

    private StubServer server;
    private Context context;
    private ExampleBrowserActivity host;
    private WebView webView;
    private Intent approveIntent;

    @Before
    public void setUp() throws Exception {
        FreshProcess.start();
        context = RuntimeEnvironment.getApplication();
        FillrApplication.getInstance(context).init(true);
        PrivacyPolicyDialog.markedPrivacyPolicyAsRead(context);
        server = StubHosts.start();
        // Registers the example browser's keys; the refused-key test restarts the server without
        // this step.
        server.getApi().addDeveloper(ExampleBrowserActivity.DEV_KEY, ExampleBrowserActivity.SECRET_KEY);
    }

    @After
    public void tearDown() throws Exception {
        // Clears the account the prefill test signs in, so it does not carry into the next test.
        GoogleSignInApi.setSignedInAccount(null);
        server.stop();
        // Resets process state after the test as well as before it.
        FreshProcess.start();
    }

    private static void idle(long millis) {
        // Advances the main looper's clock by the given time and runs every task that falls due;
        // idle(0) runs only the tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Stores a profile under the PIN with two names, one e-mail and two addresses, then calls
     * softClear. The preferences mark the passcode set and sign-up done. storePin(null) keeps no
     * PIN, unlike the prefill test, so the approve screen waits for one to be typed.
     */
    private void returningUser() throws Exception {
        ProfileStore store = ProfileStore_.getInstance_(context);
        store.passcode = PIN;
        store.setData("PersonalDetails.FirstName", "Ada");
        store.setData("PersonalDetails.LastName", "Lovelace");
        ProfileManager manager = new ProfileManager(store);
        Element emails = store.getSchema().getElement("ContactDetails.Emails");
        // Each addNamespaceToProfile call adds one array entry; the two calls on AddressDetails
        // let the address writes use indices 0 and 1.
        manager.addNamespaceToProfile(emails, false);
        store.setData("ContactDetails.Emails.Email[0].Address", "ada@example.org");
        Element addresses = store.getSchema().getElement("AddressDetails");
        manager.addNamespaceToProfile(addresses, false);
        manager.addNamespaceToProfile(addresses, false);
        address(store, 0, "12", "Marylebone Road", "London", "NW1 5LR");
        address(store, 1, "7", "Rue Oberkampf", "Paris", "75011");
        store.store();
        store.softClear();
        AppPreferenceStore preferences = new AppPreferenceStore(context);
        preferences.storePasscodePrefs(true);
        preferences.markSignUpCompleted(true);
        AuthenticationStore_.getInstance_(context).storePin(null);
    }

    private static void address(ProfileStore store, int index, String number, String street, String city, String postcode) {
        // With index 1 this gives keys such as AddressDetails.Address[1].StreetName.
        String entry = "AddressDetails.Address[" + index + "].";
        store.setData(entry + "StreetNumber", number);
        store.setData(entry + "StreetName", street);
        store.setData(entry + "Suburb", city);
        store.setData(entry + "PostalCode", postcode);
    }

    /**
     * Lets a test pass a method reference such as ExamplePage::checkout or ExamplePage::new to
     * build the page on the WebView.
     */
    private interface Page {
        ExamplePage on(WebView webView) throws Exception;
    }

    /**
     * The example browser shows the page and the user asks to fill it: the approve screen is asked
     * for with the page's fields.
     */
    private void fillRequested(Page page) throws Exception {
        host = Robolectric.buildActivity(ExampleBrowserActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(ExamplePage.URL))).setup().get();
        webView = host.getWebView();
        // The page load is completed by calling onPageFinished on the shadow's client directly.
        // The 200 ms idle lets the posted work run before the fields are set.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, ExamplePage.URL);
        idle(200);
        page.on(webView).setFields();
        idle(0);
        // The fill request shows up as an activity started for result. Its intent is kept so
        // openApproveScreen can build the screen and the cancel test can edit it first.
        approveIntent = shadowOf(host).getNextStartedActivityForResult().intent;
    }

    private FillrBSDKProfileDataApproveActivity openApproveScreen() {
        // Checks that the request targets the approve activity before building that activity from
        // the captured intent.
        assertEquals(FillrBSDKProfileDataApproveActivity.class.getName(), approveIntent.getComponent().getClassName());
        return Robolectric.buildActivity(FillrBSDKProfileDataApproveActivity.class, approveIntent).setup().get();
    }

    private static EditText field(View root, String pathKey) {
        // Depth-first search for the first EditText whose HelperElement tag has exactly this path
        // key, such as ContactDetails.Emails.Email[0].Address for the first e-mail. It returns
        // null when no such field exists, which the wrong-PIN test relies on.
        if (root instanceof EditText && root.getTag() instanceof HelperElement
                && ((HelperElement) root.getTag()).getElement().getPathKey().equals(pathKey)) {
            return (EditText) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                EditText found = field(((ViewGroup) root).getChildAt(i), pathKey);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Waits while the clock runs on, since the screens post their steps with delays.
     */
    private static void until(String what, Callable<Boolean> condition) throws Exception {
        // Each poll first advances the clock by 50 ms, so work posted with a delay can run before
        // the condition is checked; Await.until decides how long polling goes on.
        Await.until(what, () -> {
            idle(50);
            return condition.call();
        });
    }

    private static View withText(View root, String text) {
        // Matches text by containment, so "Marylebone" finds a view showing "12 Marylebone Road".
        // Only the view's own visibility is checked, not that of its parents.
        if (root instanceof TextView && root.getVisibility() == View.VISIBLE && ((TextView) root).getText().toString().contains(text)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Taps Fill, and Fill again where the screen asks about mapped fields the profile has no value
     * for (the street type).
     */
    private static void fill(FillrBSDKProfileDataApproveActivity approve) throws Exception {
        approve.findViewById(R.id.f_fill_button).performClick();
        idle(100);
        // The positive button is pressed only when an AlertDialog is showing 100 ms after the tap;
        // otherwise the method goes straight to waiting for the screen to finish.
        if (ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        until("the approved fill", approve::isFinishing);
    }

    @Test
    public void theApproveScreenOpensBehindThePinAndReturnsTheChosenValues() throws Exception {
        returningUser();
        fillRequested(ExamplePage::checkout);
        FillrBSDKProfileDataApproveActivity approve = openApproveScreen();
        View screen = approve.findViewById(R.id.fragment_container);
        // Before the PIN is typed, frontView covers the form.
        assertEquals(View.VISIBLE, approve.findViewById(R.id.frontView).getVisibility());

        typeKeys(approve.getWindow().getDecorView(), PIN);
        // The form counts as unlocked once the cover is gone.
        until("the form's values behind the PIN", () -> approve.findViewById(R.id.frontView).getVisibility() == View.GONE);
        EditText firstName = field(screen, "PersonalDetails.FirstName");
        assertEquals("Ada", firstName.getText().toString());
        assertTrue(withText(screen, "12 Marylebone Road") != null);

        firstName.requestFocus();
        // The edited name, not the stored "Ada", has to come back in the payload.
        firstName.setText("Augusta");
        // Tapping the shown address opens the list of stored addresses.
        withText(screen, "12 Marylebone Road").performClick();
        until("the stored addresses", () -> withText(screen, "Rue Oberkampf") != null);
        View row = withText(screen, "Rue Oberkampf");
        // Climbs from the text view up to the first ancestor tagged with an Integer, the row that
        // is then clicked.
        while (!(row.getTag() instanceof Integer)) {
            row = (View) row.getParent();
        }
        row.performClick();
        // The choice has taken effect once the joined "7 Rue Oberkampf Paris 75011" shows and no
        // Marylebone text remains.
        until("the chosen address", () -> withText(screen, "7 Rue Oberkampf Paris 75011") != null && withText(screen, "Marylebone") == null);

        fill(approve);

        assertEquals(Activity.RESULT_OK, shadowOf(approve).getResultCode());
        Intent result = shadowOf(approve).getResultIntent();
        // The payload is keyed by the page's mapped paths: the chosen address comes back under
        // AddressDetails.HomeAddress, and the e-mail key has no index.
        JSONObject payload = new JSONObject(result.getStringExtra("com.quatalor.payload"));
        assertEquals("Augusta", payload.getString("PersonalDetails.FirstName"));
        assertEquals("ada@example.org", payload.getString("ContactDetails.Emails.Email.Address"));
        assertEquals("Rue Oberkampf", payload.getString("AddressDetails.HomeAddress.StreetName"));
        assertEquals("75011", payload.getString("AddressDetails.HomeAddress.PostalCode"));
        // The mappings list the page's five mapped fields.
        assertEquals(5, new JSONObject(result.getStringExtra("com.quatalor.mappings")).getJSONArray("fields").length());

        // Hands the result to the host as the approve activity would. The host then runs the
        // populate script in the WebView and saves one fill record for the page's domain.
        shadowOf(host).receiveResult(approveIntent, Activity.RESULT_OK, result);
        idle(0);
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().startsWith("PopWidgetInterface.populate('"));
        List<FormPop> history = OpenHelperManager.getHelper(context, FormPopHelper.class).getDao(FormPop.class).queryForAll();
        assertEquals(1, history.size());
        assertEquals("shop.example", history.get(0).domain);
        assertTrue(history.get(0).getFields(context).toString().contains("Rue Oberkampf"));
    }

    @Test
    public void anEmailOpensAgainAfterAnotherWasOpened() throws Exception {
        returningUser();
        ProfileStore store = ProfileStore_.getInstance_(context);
        store.passcode = PIN;
        // load is called with the passcode set before a second e-mail is added at index 1 and the
        // profile is stored again.
        store.load();
        new ProfileManager(store).addNamespaceToProfile(store.getSchema().getElement("ContactDetails.Emails"), false);
        store.setData("ContactDetails.Emails.Email[1].Address", "ada@work.example");
        store.store();
        store.softClear();
        fillRequested(ExamplePage::checkout);
        FillrBSDKProfileDataApproveActivity approve = openApproveScreen();
        View screen = approve.findViewById(R.id.fragment_container);
        typeKeys(approve.getWindow().getDecorView(), PIN);
        until("the form's values", () -> withText(screen, "ada@example.org") != null);

        withText(screen, "ada@example.org").performClick();
        until("the stored e-mails", () -> withText(screen, "ada@work.example") != null);
        View list = withText(screen, "ada@work.example");
        // Climbs from the work address until the ancestor also holds the first address, which is
        // the list containing both.
        while (withText(list, "ada@example.org") == null) {
            list = (View) list.getParent();
        }
        // Opens the first e-mail, then the second, then the first again; afterwards the Email[0]
        // field must still show the first address.
        for (String email : new String[]{"ada@example.org", "ada@work.example", "ada@example.org"}) {
            View row = withText(list, email);
            // Climbs to the row holding the edit icon, which is the view that gets clicked.
            while (row.findViewById(R.id.com_quatalor_ic_edit) == null) {
                row = (View) row.getParent();
            }
            row.findViewById(R.id.com_quatalor_ic_edit).performClick();
            idle(100);
        }
        assertEquals("ada@example.org", field(screen, "ContactDetails.Emails.Email[0].Address").getText().toString());
    }

    @Test
    public void aWrongPinKeepsTheFormLocked() throws Exception {
        returningUser();
        fillRequested(ExamplePage::checkout);
        FillrBSDKProfileDataApproveActivity approve = openApproveScreen();

        // "1111" is not the stored PIN. Even after a full second, the cover stays up, the title
        // shows the wrong-PIN text and no form field exists.
        typeKeys(approve.getWindow().getDecorView(), "1111");
        idle(1000);
        assertEquals(View.VISIBLE, approve.findViewById(R.id.frontView).getVisibility());
        assertEquals(context.getString(R.string.sdk_pin_wrong), ((TextView) approve.findViewById(R.id.sdk_pin_title)).getText().toString());
        assertNull(field(approve.findViewById(R.id.fragment_container), "PersonalDetails.FirstName"));
    }

    @Test
    public void aNewUserCreatesAPinAndSignsUpBeforeTheFill() throws Exception {
        fillRequested(ExamplePage::checkout);
        FillrBSDKProfileDataApproveActivity approve = openApproveScreen();
        View screen = approve.findViewById(R.id.fragment_container);

        // With no stored profile, the same four digits are typed twice before the sign-up step
        // appears.
        typeKeys(approve.getWindow().getDecorView(), "1357");
        typeKeys(approve.getWindow().getDecorView(), "1357");
        until("the sign-up step", () -> approve.findViewById(R.id.f_txt_signup_email) != null);
        ((EditText) approve.findViewById(R.id.f_txt_signup_email)).setText("grace@example.org");
        approve.findViewById(R.id.f_next_button).performClick();
        until("the form's values", () -> withText(screen, "grace@example.org") != null);

        fill(approve);
        JSONObject payload = new JSONObject(shadowOf(approve).getResultIntent().getStringExtra("com.quatalor.payload"));
        // The address given at sign-up comes back as the profile e-mail, and sign-up is marked
        // complete.
        assertEquals("grace@example.org", payload.getString("ContactDetails.Emails.Email.Address"));
        assertTrue(new AppPreferenceStore(context).isSignUpCompleted());
    }

    @Test
    public void cancelReturnsResultCanceled() throws Exception {
        returningUser();
        fillRequested(ExamplePage::checkout);
        // A host that sends no additional info.
        approveIntent.removeExtra("com.quatalor.additionalinfo");
        FillrBSDKProfileDataApproveActivity approve = openApproveScreen();
        typeKeys(approve.getWindow().getDecorView(), PIN);
        until("the form's values", () -> approve.findViewById(R.id.frontView).getVisibility() == View.GONE);

        // Cancel finishes the screen straight away, without advancing the clock, and the result is
        // RESULT_CANCELED.
        approve.findViewById(R.id.f_cancel_button).performClick();
        assertTrue(approve.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(approve).getResultCode());
    }

    private void assertDialogEndsTheFill(FillrBSDKProfileDataApproveActivity approve, String message) throws Exception {
        // Waits for a dialog that is showing, checks its message, accepts it, and expects the
        // screen to close as cancelled.
        until("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(approve.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(approve).getResultCode());
    }

    @Test
    public void aPageWithoutFieldsGetsTheNoFieldsMessage() throws Exception {
        returningUser();
        // ExamplePage::new builds a page with no fields set.
        fillRequested(ExamplePage::new);
        FillrBSDKProfileDataApproveActivity approve = openApproveScreen();

        assertDialogEndsTheFill(approve, context.getString(R.string.no_fields_detected_message));
    }

    @Test
    public void aRefusedDeveloperKeyShowsTheUnauthorisedDialog() throws Exception {
        // The new server has not had the example developer added, so the key is refused.
        server.stop();
        server = StubHosts.start();
        returningUser();
        // A page with a single e-mail field.
        fillRequested(webView -> new ExamplePage(webView).field("mail", "Your e-mail", "email"));
        FillrBSDKProfileDataApproveActivity approve = openApproveScreen();

        assertDialogEndsTheFill(approve, context.getString(R.string.unauth_dialog_body));
    }

    @Test
    public void theGooglePrefillFillsNamesAndEmailFromTheSignedInAccount() throws Exception {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        playServices.applicationInfo = new ApplicationInfo();
        playServices.applicationInfo.packageName = playServices.packageName;
        playServices.applicationInfo.enabled = true;
        // Puts an enabled com.google.android.gms package into the shadow package manager and sets
        // a signed-in account for the prefill to read.
        shadowOf(context.getPackageManager()).installPackage(playServices);
        GoogleSignInApi.setSignedInAccount(new GoogleSignInAccount("kate@example.org", "Katherine", "Johnson"));
        ProfileStore store = ProfileStore_.getInstance_(context);
        store.passcode = PIN;
        // Stores an empty profile and keeps the PIN through storePin(PIN), unlike returningUser,
        // so the form opens without any PIN being typed.
        store.store();
        AppPreferenceStore preferences = new AppPreferenceStore(context);
        preferences.storePasscodePrefs(true);
        preferences.markSignUpCompleted(true);
        AuthenticationStore_.getInstance_(context).storePin(PIN);

        fillRequested(ExamplePage::checkout);
        FillrBSDKProfileDataApproveActivity approve = openApproveScreen();
        View screen = approve.findViewById(R.id.fragment_container);

        until("the form's values", () -> field(screen, "PersonalDetails.FirstName") != null);
        // The names and e-mail come from the signed-in account, since the stored profile holds
        // none.
        assertEquals("Katherine", field(screen, "PersonalDetails.FirstName").getText().toString());
        assertEquals("Johnson", field(screen, "PersonalDetails.LastName").getText().toString());
        assertTrue(withText(screen, "kate@example.org") != null);
    }
}
