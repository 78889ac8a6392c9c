/*
 * Runs the address-mapping service on two raw address strings and checks that each one is split
 * into parts stored under indexed AddressDetails.Address keys of the profile store. It then
 * reloads the store to show the parts were saved. FreshProcess and a fresh stub server keep this
 * test apart from the others.
 */
package com.quatalor.service;

import android.content.Context;
import android.content.Intent;

import com.quatalor.FillrApplication;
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

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AddressArrayMappingServiceTest {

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
    public void aRawAddressIsParsedIntoTheProfile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Prepares the application and a stored PIN before the service runs, so the test has a
        // profile store that can be written and loaded again.
        FillrApplication.getInstance(context).init(true);
        AuthenticationStore_.getInstance_(context).storePin("2468");
        // toArray turns the list into an Object[], so the service receives a serializable array
        // under ADDRESSES rather than a list.
        Intent intent = new Intent(context, AddressArrayMappingService.class)
                .putExtra("ADDRESSES", Arrays.asList("Unit 4, 12 Collins Street, Melbourne VIC 3000, Australia",
                        "5 Avenue of the Americas, New York NY 10036, United States").toArray());

        // Creates the service and delivers one start command with start id 1, as a start by the
        // system would.
        Robolectric.buildService(AddressArrayMappingService.class, intent).create().startCommand(0, 1);

        final ProfileStore store = ProfileStore_.getInstance_(context);
        // Both suburbs are awaited because parsing finishes off the test thread; index 0 and index
        // 1 follow the order of the array, Melbourne first.
        Await.until("the parsed addresses", () -> "Melbourne".equals(store.getData("AddressDetails.Address[0].Suburb"))
                && "New York".equals(store.getData("AddressDetails.Address[1].Suburb")));
        assertEquals("Avenue of the Americas", store.getData("AddressDetails.Address[1].StreetName"));
        // The first address comes apart into separate fields: unit "4", street number "12", name
        // "Collins", type "Street", state "VIC", postcode "3000" and country "Australia".
        assertEquals("4", store.getData("AddressDetails.Address[0].UnitNumber"));
        assertEquals("12", store.getData("AddressDetails.Address[0].StreetNumber"));
        assertEquals("Collins", store.getData("AddressDetails.Address[0].StreetName"));
        assertEquals("Street", store.getData("AddressDetails.Address[0].StreetType"));
        assertEquals("VIC", store.getData("AddressDetails.Address[0].AdministrativeArea"));
        assertEquals("3000", store.getData("AddressDetails.Address[0].PostalCode"));
        assertEquals("Australia", store.getData("AddressDetails.Address[0].Country"));
        // Reloading from storage and reading again shows the value was stored, not just held in
        // memory.
        store.load();
        assertEquals("Melbourne", store.getData("AddressDetails.Address[0].Suburb"));
    }
}
