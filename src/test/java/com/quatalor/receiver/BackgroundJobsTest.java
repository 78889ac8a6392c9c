/*
 * Drives the app's broadcast receivers and crash reporting under Robolectric, and checks their
 * effects through a stub server and the app's preference store. Each test calls FreshProcess.start
 * at both its start and its end, so static singletons do not carry over between tests. The stub
 * server started in setUp records what the app sends, and tests poll it with Await.until. The
 * install-referrer test reads the analytics events endpoint. The update test calls whichever
 * receiver the package manager resolves for a replaced-package intent. The crash test resets the
 * reporter's static client before it recreates the application.
 */
package com.quatalor.receiver;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.bugsnag.android.Bugsnag;

import com.quatalor.core.ErrorReportHandler;
import com.quatalor.core.analytics.FillrAnalyticsServiceBuilder;
import com.quatalor.core.utilities.AppPreferenceStore;
import com.quatalor.embedded.profile.UserGeneratedProfile;
import com.quatalor.stubserver.ApiStub;
import com.quatalor.stubserver.StubServer;
import com.quatalor.testsupport.Await;
import com.quatalor.testsupport.FreshProcess;
import com.quatalor.testsupport.StubHosts;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import static com.quatalor.testsupport.Screens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    /**
     * A new server is started for each test and stopped in tearDown; the assertions read the
     * requests it has recorded.
     */
    private StubServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        // Clears singletons left in static fields by an earlier test before the stub server and
        // the application are used.
        FreshProcess.start();
        server = StubHosts.start();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        // Runs again after the server stops, so the next test does not inherit this test's
        // singletons or an open database.
        FreshProcess.start();
    }

    @Test
    public void anInstallReferrerIsReportedAsAnInstall() throws Exception {
        // Sent as a broadcast instead of calling a receiver directly, so the manifest's filter for
        // this action decides which receiver runs.
        context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "partner-key"));
        idle(1);
        // Flushing pushes the queued install event out to the stub; the test then polls until it
        // arrives.
        FillrAnalyticsServiceBuilder.build().flushEvents(context);

        String events = ApiStub.API_HOST + "/analytics/events";
        // Polls until at least one event has reached the stub, because the sending happens off the
        // test thread; Await throws once its deadline passes.
        Await.until("the install event", () -> !server.getApi().received(events).isEmpty());
        // Only the first recorded event is checked, so the install event must be the first one
        // sent after the fresh start.
        JSONObject properties = server.getApi().received(events).get(0).getJSONObject("properties");
        assertEquals("FILLAPP_INSTALL", properties.getString("Category"));
        assertEquals("partner-key", properties.getString("Dev Key"));
    }

    @Test
    public void anUpdateMarksSignUpDoneOnlyWithAPin() throws Exception {
        AppPreferenceStore preferences = new AppPreferenceStore(context);
        Intent replaced = new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + context.getPackageName()));
        // The receiver class is taken from the package manager's resolution of a replaced-package
        // intent for this app's own package and created by reflection, so the test follows the
        // class the manifest registers; get(0) requires at least one match.
        BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(
                context.getPackageManager().queryBroadcastReceivers(replaced, 0).get(0).activityInfo.name).newInstance();
        // With no passcode preference stored, an update must leave sign-up marked as not
        // completed.
        receiver.onReceive(context, replaced);
        assertFalse(preferences.isSignUpCompleted());

        // Once the passcode preference is stored, the same broadcast marks sign-up completed, so
        // the outcome turns on that flag alone.
        preferences.storePasscodePrefs(true);
        receiver.onReceive(context, replaced);
        assertTrue(preferences.isSignUpCompleted());
    }

    @Test
    public void aFormFilledBroadcastIsAcceptedAndChangesNothing() throws Exception {
        ComponentName receiver = new ComponentName(context, FillrFormFilledReceiver.class);
        // The receiver must be declared not exported, so other apps cannot address it directly.
        assertFalse(context.getPackageManager().getReceiverInfo(receiver, 0).exported);
        AppPreferenceStore preferences = new AppPreferenceStore(context);
        // An explicit intent with no action and no extras; the checks below show it records no PIN
        // and no filled forms.
        context.sendBroadcast(new Intent().setComponent(receiver));
        idle(1);
        assertFalse(preferences.hasPinSetup());
        assertEquals(0, preferences.getCountOfFormsFilled());
    }

    @Test
    public void anErrorInTheAppReachesTheCrashReporter() throws Exception {
        // Must run first so that the application's onCreate sets the crash reporter up again
        // inside this test.
        startTheAppProcessAgain();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Tells every network callback registered with the shadow connectivity manager that a
        // network is available, so any work that waits for connectivity can go ahead.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(connectivity.getActiveNetwork());
        }
        try {
            // A null argument makes the constructor throw NullPointerException, which yields a
            // real stack trace through UserGeneratedProfile for the report.
            new UserGeneratedProfile(null);
        } catch (NullPointerException e) {
            ErrorReportHandler.reportException(e);
        }

        // Waits for a report to reach the stub, because the reporter sends it asynchronously.
        Await.until("the crash report", () -> !server.getCrashReports().reports().isEmpty());
        JSONObject event = server.getCrashReports().reports().get(0).getJSONArray("events").getJSONObject(0);
        String exceptions = event.getJSONArray("exceptions").toString();
        // The serialized exceptions array doubles as the failure message, so a mismatch shows what
        // was actually sent.
        assertTrue(exceptions, exceptions.contains("java.lang.NullPointerException"));
        assertTrue(exceptions, exceptions.contains("com.quatalor.embedded.profile.UserGeneratedProfile"));
    }

    /**
     * The crash reporter is set up once per process, and Robolectric keeps it from an earlier
     * test's application; this starts the app as a new process would.
     */
    private void startTheAppProcessAgain() throws ReflectiveOperationException {
        // Clears the library's static client by reflection; if it stayed set, onCreate would keep
        // the client bound to the earlier application.
        Field client = Bugsnag.class.getDeclaredField("client");
        client.setAccessible(true);
        client.set(null, null);
        ((Application) context).onCreate();
    }
}
