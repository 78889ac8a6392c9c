/*
 * Checks that the user data accessor's import methods write names, emails, phones, cards and
 * addresses into the PIN-encrypted profile under the schema paths the rest of the app reads. Setup
 * saves a profile under PIN 5150, remembers that PIN in the authentication store and clears
 * memory. The test then reloads from disk the same way before asserting.
 */
package com.quatalor.userdataaccessor;

import android.content.Context;

import com.quatalor.FillrApplication;
import com.quatalor.core.utilities.AppPreferenceStore;
import com.quatalor.testsupport.FreshProcess;
import com.quatalor.userdataaccessor.userdatatypes.UserAddress;
import com.quatalor.userdataaccessor.userdatatypes.UserCellPhoneNumber;
import com.quatalor.userdataaccessor.userdatatypes.UserCreditCard;
import com.quatalor.userdataaccessor.userdatatypes.UserTelephoneNumber;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;
import net.nordedex.preferences.AuthenticationStore_;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class UserDataAccessorTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        FreshProcess.start();
        context = RuntimeEnvironment.getApplication();
        FillrApplication.getInstance(context).init(true);
        ProfileStore store = ProfileStore_.getInstance_(context);
        store.passcode = "5150";
        store.store();
        new AppPreferenceStore(context).storePasscodePrefs(true);
        AuthenticationStore_.getInstance_(context).storePin("5150");
        // Drops only the in-memory profile; the file saved just above stays on disk.
        store.softClear();
    }

    @Test
    public void anIntegratorImportsNamesEmailsPhonesCardsAndAddresses() {
        UserDataAccessor accessor = new UserDataAccessor(context);
        accessor.importFirstName("Grace");
        accessor.importLastName("Hopper");
        accessor.importEmails(Arrays.asList("grace@example.org", "gh@example.net"));
        accessor.importCellPhoneNumbers(Collections.singletonList(new UserCellPhoneNumber("+1", "5550100")));
        accessor.importTelephoneNumbers(Collections.singletonList(new UserTelephoneNumber("+1", "212", "5550199", "7")));
        Calendar expiry = Calendar.getInstance();
        // clear() wipes the current time that getInstance() filled in, so only the year, month and
        // day set next remain and the expiry is the same on every run.
        expiry.clear();
        expiry.set(2031, Calendar.MARCH, 1);
        accessor.importCreditCards(Collections.singletonList(new UserCreditCard("Work", "4111111111111111", "VISA", expiry, "123", "G HOPPER")));
        // The nulls are address parts this test does not import.
        accessor.importAddresses(Collections.singletonList(new UserAddress(null, null, null, "1", "Navy Yard", "Street", null,
                "Arlington", "VA", "22202", null)));

        // Reloading from disk with the remembered PIN shows the imports were stored, not just held
        // in memory.
        ProfileStore store = ProfileStore_.getInstance_(context);
        store.softClear();
        store.loadStoredPin();
        store.load();
        assertEquals("Grace", store.getData("PersonalDetails.FirstName"));
        assertEquals("Hopper", store.getData("PersonalDetails.LastName"));
        // Index 1 is the second email of the imported list: list order gives the array index.
        assertEquals("gh@example.net", store.getData("ContactDetails.Emails.Email[1].Address"));
        assertEquals("5550100", store.getData("ContactDetails.CellPhones.CellPhone[0].Number"));
        assertEquals("212", store.getData("ContactDetails.LandlinePhones.LandlinePhone[0].AreaCode"));
        assertEquals("4111111111111111", store.getData("CreditCards.CreditCard[0].Number"));
        // The Calendar expiry is stored as a two-digit month, a dash and a four-digit year.
        assertEquals("03-2031", store.getData("CreditCards.CreditCard[0].Expiry"));
        assertEquals("Navy Yard", store.getData("AddressDetails.Address[0].StreetName"));
        assertEquals("22202", store.getData("AddressDetails.Address[0].PostalCode"));
    }
}
