/*
 * Walks through the sign-up and unlock screens under Robolectric. The tests cover the privacy
 * policy dialog on the intro screen, the sign-up form and its terms link, choosing a PIN by typing
 * it twice, unlocking with a right or wrong PIN, locking when the app goes to the background, and
 * changing the PIN. Screens helpers start activities, click, type PINs and move on to the next
 * activity. FreshProcess runs before and after each test so singletons from one test do not reach
 * the next. Results are checked through the preference store, the profile store and the views on
 * screen.
 */
package com.quatalor.signup;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.webkit.WebView;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quatalor.R;
import com.quatalor.core.MainActivity;
import com.quatalor.core.utilities.AppPreferenceStore;
import com.quatalor.core.utilities.PrivacyPolicyDialog;
import com.quatalor.stubserver.StubServer;
import com.quatalor.testsupport.Await;
import com.quatalor.testsupport.FreshProcess;
import com.quatalor.testsupport.StubHosts;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.quatalor.testsupport.Screens.click;
import static com.quatalor.testsupport.Screens.idle;
import static com.quatalor.testsupport.Screens.next;
import static com.quatalor.testsupport.Screens.signedUpUser;
import static com.quatalor.testsupport.Screens.start;
import static com.quatalor.testsupport.Screens.typePin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    private StubServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        FreshProcess.start();
        server = StubHosts.start();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        FreshProcess.start();
    }

    @Test
    public void acceptingThePolicyLeadsToSignUp() {
        IntroActivity intro = start(IntroActivity.class);
        // The policy appears as an alert dialog when the intro screen starts, so the latest dialog
        // is the one to answer.
        AlertDialog policy = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        policy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(5);

        assertTrue(PrivacyPolicyDialog.isPrivacyPolicyAsRead(context));
        // Accepting must lead from the intro screen to sign-up.
        next(intro, SignupActivity.class);
    }

    @Test
    public void decliningThePolicyClosesTheApp() {
        IntroActivity intro = start(IntroActivity.class);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(5);

        assertTrue(intro.isFinishing());
        assertFalse(PrivacyPolicyDialog.isPrivacyPolicyAsRead(context));
        // Declining finishes the intro screen, starts no other activity and leaves the policy
        // unread.
        assertNull(shadowOf(intro).getNextStartedActivity());
    }

    @Test
    public void signUpRefusesABadEmailAndKeepsAGoodOne() {
        // An account of type com.google is added first; the sign-up screen then shows its name in
        // the email field, as checked below.
        shadowOf(AccountManager.get(context)).addAccount(new Account("ann@example.com", "com.google"));
        SignupActivity signup = start(SignupActivity.class);
        TextView terms = (TextView) signup.findViewById(R.id.f_signup_tc);
        // The terms text holds a link span; its URL becomes a view intent so the test can see
        // which activity would open it.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(((Spanned) terms.getText()).getSpans(0, terms.length(), URLSpan.class)[0].getURL()));
        // The package manager must resolve the link to the app's own web view screen.
        assertEquals(FillrWebview.class.getName(), context.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        FillrWebview page = start(FillrWebview.class, link);
        assertEquals("http://www.terms.example/terms", shadowOf((WebView) page.findViewById(R.id.f_webview)).getLastLoadedUrl());

        EditText email = (EditText) signup.findViewById(R.id.f_txt_email);
        assertEquals("ann@example.com", email.getText().toString());
        // A value with no "@" must be refused with the invalid-email error on the field, and no
        // next screen may start.
        email.setText("ann.example.com");
        ((EditText) signup.findViewById(R.id.f_txt_firstname)).setText("Ann");
        ((EditText) signup.findViewById(R.id.f_txt_lastname)).setText("Smith");
        click(signup, R.id.f_signup_btn_next);

        assertEquals(context.getString(R.string.invalid_email_address), email.getError().toString());
        assertNull(shadowOf(signup).getNextStartedActivity());

        // After correcting the email and clicking again, the flow must reach the PIN screen and
        // save email, first and last name joined by "|".
        email.setText("ann@example.com");
        click(signup, R.id.f_signup_btn_next);

        next(signup, PinActivity.class);
        AppPreferenceStore preferences = new AppPreferenceStore(context);
        assertEquals("ann@example.com|Ann|Smith", preferences.getSignedUpData());
        assertTrue(preferences.isSignUpCompleted());
    }

    @Test
    public void aPinTypedTwiceOpensTheDashboard() throws Exception {
        AppPreferenceStore preferences = new AppPreferenceStore(context);
        // Recreates the state a finished sign-up leaves behind before the PIN screen opens.
        preferences.storeSignUpData("ann@example.com|Ann|Smith");
        preferences.markSignUpCompleted(true);
        PinActivity pin = start(PinActivity.class);
        // The same PIN is typed twice, once to choose it and once to confirm it.
        typePin(pin, "2468");
        typePin(pin, "2468");
        // The next activity starts only after background work, so the test polls for it instead of
        // checking straight away.
        Await.until("the schema download", () -> shadowOf(pin).peekNextStartedActivity() != null);

        MainActivity main = next(pin, MainActivity.class);
        idle(2);
        assertTrue(preferences.hasPinSetup());
        ProfileStore profile = ProfileStore_.getInstance_(context);
        assertEquals("Smith", profile.getData("PersonalDetails.LastName"));
        RecyclerView sections = (RecyclerView) main.findViewById(R.id.f_home_listview);
        // Six sections are expected with Personal Details first, and the header shows the first
        // and last name joined by a space.
        assertEquals(6, sections.getAdapter().getItemCount());
        assertEquals("Personal Details", ((TextView) sections.getChildAt(0).findViewById(R.id.f_home_row_title)).getText().toString());
        assertEquals("Ann Smith", ((TextView) main.findViewById(R.id.txt_fullname)).getText().toString());
        assertTrue(main.findViewById(R.id.arc_progress1).isShown());
    }

    @Test
    public void theRightPinUnlocksAndAWrongOneIsRefused() {
        signedUpUser(context, "Ann", "Smith", "ann@example.com", "2468");
        // After softClear, the first name read at the end has to come from the unlock loading the
        // profile again.
        ProfileStore_.getInstance_(context).softClear();
        IntroActivity intro = start(IntroActivity.class);
        PinActivity pin = next(intro, PinActivity.class);

        // A wrong PIN changes the header text and opens nothing.
        typePin(pin, "1357");
        assertEquals(context.getString(R.string.login_info_pin_did_not_match),
                ((TextView) pin.findViewById(R.id.txtHeader)).getText().toString());
        assertNull(shadowOf(pin).getNextStartedActivity());

        typePin(pin, "2468");
        next(pin, MainActivity.class);
        assertEquals("Ann", ProfileStore_.getInstance_(context).getData("PersonalDetails.FirstName"));
    }

    @Test
    public void goingToTheBackgroundLocksTheApp() {
        signedUpUser(context, "Ann", "Smith", "ann@example.com", "2468");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Pausing and stopping, then starting and resuming, acts out leaving the app and coming
        // back to it.
        main.pause().stop();
        main.start().resume();
        idle(1);

        // Coming back must finish the dashboard and start the PIN screen; the right PIN then
        // reopens the dashboard.
        assertTrue(main.get().isFinishing());
        PinActivity pin = next(main.get(), PinActivity.class);
        typePin(pin, "2468");
        next(pin, MainActivity.class);
    }

    @Test
    public void changingThePinKeepsTheProfileUnderTheNewPin() {
        signedUpUser(context, "Ann", "Smith", "ann@example.com", "2468");
        MainActivity main = start(MainActivity.class);
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        // Drawer position 9, passed as both position and id, is the item that starts the PIN
        // change.
        drawer.performItemClick(null, 9, 9);
        idle(1);

        PinActivity pin = next(main, PinActivity.class);
        // The old PIN comes first, then the new PIN twice.
        typePin(pin, "2468");
        typePin(pin, "1111");
        typePin(pin, "1111");
        next(pin, MainActivity.class);

        ProfileStore profile = ProfileStore_.getInstance_(context);
        // Clears the store and reloads it under the passcode derived from the new PIN by
        // getPinWithOffset, so the check passes only if the profile was saved under that PIN.
        profile.softClear();
        profile.passcode = profile.getPinWithOffset("1111");
        profile.load();
        assertTrue(profile.isValidPasscode);
        assertEquals("Smith", profile.getData("PersonalDetails.LastName"));
    }
}
