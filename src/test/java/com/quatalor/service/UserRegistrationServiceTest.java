/*
 * Stores sign-up data as one pipe-separated string, starts the registration service with a browser
 * reference extra, and checks the subscriber request that reaches the stub mailing-list host.
 * Unlike the other service tests here, it does not call FreshProcess.start.
 */
package com.quatalor.service;

import android.content.Context;
import android.content.Intent;

import com.quatalor.core.utilities.AppPreferenceStore;
import com.quatalor.stubserver.ApiStub;
import com.quatalor.stubserver.StubServer;
import com.quatalor.testsupport.Await;
import com.quatalor.testsupport.StubHosts;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class UserRegistrationServiceTest {

    private static final String SUBSCRIBERS = ApiStub.MAILING_LIST_HOST
            + "/api/v3.1/subscribers/CAMPAIGN_MONITOR_PROD_LIST_ID.json";

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubHosts.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void theSignedUpUserIsSubscribed() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The value is email, first name and last name joined by "|"; the request below carries
        // the email on its own and the two names joined by a space.
        new AppPreferenceStore(context).storeSignUpData("ann@example.com|Ann|Lee");
        Intent intent = new Intent(context, UserRegistrationService.class)
                .putExtra("com.quatalor.browser_ref", "com.example.browser");

        Robolectric.buildService(UserRegistrationService.class, intent).create().startCommand(0, 1);

        Await.until("the subscriber", () -> !server.getApi().received(SUBSCRIBERS).isEmpty());
        JSONObject subscriber = server.getApi().received(SUBSCRIBERS).get(0);
        assertEquals("ann@example.com", subscriber.getString("EmailAddress"));
        assertEquals("Ann Lee", subscriber.getString("Name"));
        // Compared as a serialized string, so the order (Referrer, then Platform) and the exact
        // key names both matter.
        assertEquals("[{\"Key\":\"Referrer\",\"Value\":\"com.example.browser\"},{\"Key\":\"Platform\",\"Value\":\"Android\"}]",
                subscriber.getJSONArray("CustomFields").toString());
    }
}
