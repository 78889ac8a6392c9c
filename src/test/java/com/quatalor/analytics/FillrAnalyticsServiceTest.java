package com.quatalor.analytics;

import android.content.Context;

import com.quatalor.analytics.eventparams.FillrAnalyticsAction;
import com.quatalor.analytics.eventparams.FillrAnalyticsCategory;
import com.quatalor.analytics.eventparams.FillrAnalyticsScreen;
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

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class FillrAnalyticsServiceTest {

    private static final String EVENTS = ApiStub.API_HOST + "/analytics/events";

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        FreshProcess.start();
        server = StubHosts.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void anEventReachesTheSinkWithItsFields() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        FillrAnalyticsService service = FillrAnalyticsService.getInstance("dev-key-1", "com.example.browser");
        AnalyticsEvent event = new AnalyticsEvent(FillrAnalyticsScreen.NATIVE_APP,
                FillrAnalyticsCategory.INAPP_SAVE, FillrAnalyticsAction.INAPP_SAVE_CONFIRMED);
        event.setEmbeddedSdkVersion("4.6.14");
        event.setFormsFilled(3);

        service.sendEvent(context, event);
        service.flushEvents(context);

        Await.until("the event at the sink", () -> !server.getApi().received(EVENTS).isEmpty());
        List<JSONObject> events = server.getApi().received(EVENTS);
        assertEquals(1, events.size());
        assertEquals("Save Confirmed", events.get(0).getString("event"));
        JSONObject properties = events.get(0).getJSONObject("properties");
        assertEquals("Native App", properties.getString("Screen"));
        assertEquals("In-App Save", properties.getString("Category"));
        assertEquals("4.6.14", properties.getString("Embedded SDK Version"));
        assertEquals(3, properties.getInt("Forms Filled"));
        assertEquals("dev-key-1", properties.getString("Dev Key"));
        assertEquals("com.example.browser", properties.getString("Package Name"));
        assertFalse(properties.getString("distinct_id").isEmpty());
        assertFalse(properties.has("Label"));
    }
}
