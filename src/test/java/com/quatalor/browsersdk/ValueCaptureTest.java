/*
 * Checks that values typed into a page and submitted are captured into the profile store, with a
 * password kept only after the user accepts a save prompt. setUp resets the process, initialises
 * the app and starts the stub server with the example developer keys. It also seeds a profile
 * holding a first name under passcode 8080 and stores passcode preferences and the same PIN. Each
 * test loads the example page and submits values, then runs the capture service by hand with
 * capture() and answers the dialog found by prompt(). The store is loaded again before each
 * assertion so that it reflects what was saved.
 */
package com.quatalor.browsersdk;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.quatalor.FillrApplication;
import com.quatalor.core.R;
import com.quatalor.core.utilities.AppPreferenceStore;
import com.quatalor.example.ExampleBrowserActivity;
import com.quatalor.example.ExamplePage;
import com.quatalor.service.CaptureFieldsMappingService;
import com.quatalor.stubserver.StubServer;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ValueCaptureTest {

    private StubServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        // The process is reset before as well as after, so the application init below starts from
        // empty state whatever ran earlier.
        FreshProcess.start();
        context = RuntimeEnvironment.getApplication();
        FillrApplication.getInstance(context).init(true);
        server = StubHosts.start();
        server.getApi().addDeveloper(ExampleBrowserActivity.DEV_KEY, ExampleBrowserActivity.SECRET_KEY);
        ProfileStore store = ProfileStore_.getInstance_(context);
        store.passcode = "8080";
        store.setData("PersonalDetails.FirstName", "Ada");
        store.store();
        new AppPreferenceStore(context).storePasscodePrefs(true);
        AuthenticationStore_.getInstance_(context).storePin("8080");
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        FreshProcess.start();
    }

    /**
     * Takes the next service the app started and asserts by component class name that it is
     * CaptureFieldsMappingService. It then runs the service's onStartCommand with start id 1,
     * since Robolectric only records started services and would never run the capture.
     */
    private static void capture() {
        Intent capture = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(CaptureFieldsMappingService.class.getName(), capture.getComponent().getClassName());
        Robolectric.buildService(CaptureFieldsMappingService.class, capture).create().startCommand(0, 1);
    }

    /**
     * Polls until the latest dialog exists and is showing, then returns it for the caller to
     * click.
     */
    private static Dialog prompt() throws Exception {
        Await.until("the save prompt", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void valuesTypedIntoAPageAreKeptAndThePasswordAfterItsPrompt() throws Exception {
        ActivityController<ExampleBrowserActivity> controller = Robolectric.buildActivity(ExampleBrowserActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(ExamplePage.URL))).setup();
        WebView webView = controller.get().getWebView();
        // The SDK's page setup, including work delayed by up to 200 ms, is finished before any
        // field is submitted.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, ExamplePage.URL);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        new ExamplePage(webView).field("email", "E-mail", "email").field("password", "Password", "password")
                .submit("new@example.org", "s3cret-pass");
        // The screen turns while the values are sent.
        controller.recreate();
        // capture() runs after recreate, so the captured values must survive the activity being
        // rebuilt while they are sent.
        capture();

        Dialog prompt = prompt();
        // Exactly one dialog is shown across the recreate, so the prompt is not raised a second
        // time by the new activity.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        ProfileStore store = ProfileStore_.getInstance_(context);
        store.load();
        // The email is stored before the prompt is answered, while the password is held back until
        // Save is clicked.
        assertEquals("new@example.org", store.getData("ContactDetails.Emails.Email[0].Address"));
        assertNull(store.getData("Passwords.Password[0].Value"));

        // Idling after the click lets the save handler finish on the main looper before the store
        // is loaded again.
        prompt.findViewById(R.id.save_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        store.load();
        assertEquals("s3cret-pass", store.getData("Passwords.Password[0].Value"));
    }

    @Test
    public void aRefusedPasswordIsNotSavedWithTheNextPagesPassword() throws Exception {
        WebView webView = Robolectric.buildActivity(ExampleBrowserActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(ExamplePage.URL))).setup().get().getWebView();
        // The first pass refuses its password and the second saves its own. Index 0 must then hold
        // s3cret-pass and index 1 nothing, so the refused value is not carried into the next save.
        for (String password : new String[]{"refused-pass", "s3cret-pass"}) {
            shadowOf(webView).getWebViewClient().onPageFinished(webView, ExamplePage.URL);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            new ExamplePage(webView).field("password", "Password", "password").submit(password);
            capture();
            // Chooses the button by prefix: refused-pass gets No thanks and s3cret-pass gets Save.
            prompt().findViewById(password.startsWith("refused") ? R.id.no_thanks_button : R.id.save_button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }

        ProfileStore store = ProfileStore_.getInstance_(context);
        store.load();
        assertEquals("s3cret-pass", store.getData("Passwords.Password[0].Value"));
        assertNull(store.getData("Passwords.Password[1].Value"));
    }
}
