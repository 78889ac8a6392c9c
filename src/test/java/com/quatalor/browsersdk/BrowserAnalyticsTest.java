/*
 * Checks that fill results and an abandonment report passed to the SDK's JavaScript interfaces
 * reach the stub analytics endpoint as events. The test initialises the Fillr singleton on a plain
 * activity, tracks a WebView and turns analytics tracking on. It then calls the interfaces that
 * the SDK registered on that WebView, as a page script would. After a flush, received() narrows
 * the events the stub server recorded to those of this fill and domain. The test waits for three
 * such events, then checks their names and the domain in the report.
 */
package com.quatalor.browsersdk;

import android.app.Activity;
import android.webkit.WebView;

import com.quatalor.analytics.FillrAnalyticsService;
import com.quatalor.browsersdk.analytics.FillrAbandonmentTracking;
import com.quatalor.browsersdk.model.FillrBrowserProperties;
import com.quatalor.browsersdk.model.FillrWebView;
import com.quatalor.browsersdk.model.JSNativeInterface;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BrowserAnalyticsTest {

    /**
     * Path on the stub API host where analytics events arrive; server.getApi().received returns
     * what was recorded under it.
     */
    private static final String EVENTS = ApiStub.API_HOST + "/analytics/events";
    private static final String PARTNER_KEY = "ebates-partner-dev-key";

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubHosts.start();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        FreshProcess.start();
    }

    /**
     * The events of this test: the fill results of its fill and its abandonment report.
     */
    private List<JSONObject> received() throws Exception {
        List<JSONObject> events = new ArrayList<>();
        for (JSONObject event : server.getApi().received(EVENTS)) {
            JSONObject properties = event.getJSONObject("properties");
            // An event is kept if its properties hold Fill ID fill-7 or Domain shop.example, so
            // events raised elsewhere never count. getJSONObject throws if an event lacks
            // properties, which fails the wait.
            if ("fill-7".equals(properties.optString("Fill ID")) || "shop.example".equals(properties.optString("Domain"))) {
                events.add(event);
            }
        }
        return events;
    }

    @Test
    public void fillResultsAndAbandonmentReachAnalytics() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        WebView webView = new WebView(activity);
        Fillr fillr = Fillr.getInstance();
        fillr.init(activity, PARTNER_KEY, "partner-secret", new FillrBrowserProperties("Partner Browser", "Autofill"));
        fillr.trackWebView(webView);
        // Tracking is enabled on the analytics instance for this partner key and package before
        // any event is raised below.
        FillrAnalyticsService.getInstance(PARTNER_KEY, activity.getPackageName()).setTrackingDisabled(false);

        // trackWebView registered this bridge on the WebView under JS_INTERFACE_NAME; calling it
        // directly plays the page's part.
        JSNativeInterface page = (JSNativeInterface) shadowOf(webView).getJavascriptInterface(FillrWebView.JS_INTERFACE_NAME);
        // Two fields: pop_id 0 filled successfully and pop_id 1 mapped with no value. They yield
        // the Successful and Mapped But No Value events asserted below, and the abandonment report
        // makes the third event.
        page.setFillResult("{\"fields\":[{\"pop_id\":0,\"param\":\"ContactDetails.Emails.Email.Address\",\"successfully_filled\":true},"
                + "{\"pop_id\":1,\"param\":\"PersonalDetails.FirstName\",\"mapped_but_no_value\":true}],"
                + "\"fill_id\":\"fill-7\",\"widget_version\":\"1.0.0\"}");
        FillrAbandonmentTracking.FillrAbandonmentJNI abandonment = (FillrAbandonmentTracking.FillrAbandonmentJNI)
                shadowOf(webView).getJavascriptInterface(FillrAbandonmentTracking.jniName);
        abandonment.report("{\"type\":\"abandon\",\"timeOnPage\":42,\"domain\":\"shop.example\",\"total\":3,\"autofilled\":0,\"autofillUsed\":false}");
        // Flushes the queued events so they are posted to the stub endpoint that received() reads.
        FillrAnalyticsService.getInstance(PARTNER_KEY, null).flushEvents(activity);

        // Exactly three matching events are expected: two fill results and one report.
        Await.until("the fill results and the report at the sink", () -> received().size() == 3);
        JSONObject report = null;
        List<String> actions = new ArrayList<>();
        for (JSONObject event : received()) {
            actions.add(event.getString("event"));
            // report stays null if no Abandonment Report arrives, and the domain assertion then
            // throws instead of failing cleanly.
            if ("Abandonment Report".equals(event.getString("event"))) {
                report = event.getJSONObject("properties");
            }
        }
        assertTrue(actions.contains("Successful"));
        assertTrue(actions.contains("Mapped But No Value"));
        assertEquals("shop.example", report.getString("Domain"));
    }
}
