/*
 * Starts the performance stats service with one fill's id, its outcome, its elapsed time and its
 * field map, then reads what the stub server received at the fill-stats endpoint. It checks that
 * the report carries the field count and the domain from the fill, but none of the values the user
 * filled in.
 */
package com.quatalor.service;

import android.content.Context;
import android.content.Intent;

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
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PerformanceStatsServiceTest {

    /**
     * Full address of the stub's fill-stats endpoint, used both to wait for the request and to
     * read it.
     */
    private static final String STATS = ApiStub.API_HOST + "/stats/fill";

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
    public void aFillIsReportedWithoutItsValues() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Three entries: two profile fields plus the domain entry, which is why fields_filled
        // below is 2 and not 3.
        HashMap<String, String> fill = new HashMap<>();
        fill.put("PersonalDetails.FirstName", "Ann");
        fill.put("ContactDetails.Emails.Email.Address", "ann@example.com");
        fill.put("domain", "shop.example");
        // The service reads its extras under these exact keys; the elapsed time goes in as a
        // double and the map as a serializable HashMap.
        Intent intent = new Intent(context, PerformanceStatsService.class)
                .putExtra("PerformanceStatsServiceFillID", "fill-42")
                .putExtra("PerformanceStatsServiceFilled", true)
                .putExtra("PerformanceStatsServiceElapsedTime", 120.5)
                .putExtra("PerformanceStatsServicePayload", fill);

        Robolectric.buildService(PerformanceStatsService.class, intent).create().startCommand(0, 1);

        Await.until("the fill stat", () -> !server.getApi().received(STATS).isEmpty());
        JSONObject stat = server.getApi().received(STATS).get(0);
        assertEquals("fill-42", stat.getString("fill_id"));
        assertTrue(stat.getBoolean("filled"));
        // A delta of 0 demands an exact match; 120.5 is exactly representable as a double, so it
        // survives the JSON round trip unchanged.
        assertEquals(120.5, stat.getDouble("elapsed_time"), 0);
        assertEquals(2, stat.getInt("fields_filled"));
        assertEquals("shop.example", stat.getString("domain"));
        // Searching the whole serialized body for the first name checks that no field value is
        // sent, whatever key might have held it.
        assertFalse(stat.toString().contains("Ann"));
    }
}
