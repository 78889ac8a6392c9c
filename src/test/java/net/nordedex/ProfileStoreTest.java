/*
 * Exercises the PIN-encrypted profile store. It covers saving under one PIN and loading back,
 * rejecting a wrong PIN, indexed array paths for repeated entries, the remembered PIN with a
 * PIN-change offset, and the default PIN made at startup. Each test starts from a fresh
 * application and the store singleton. reopen() mimics a restart by dropping in-memory data and
 * loading the file under a chosen PIN.
 */
package net.nordedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.quatalor.FillrApplication;
import com.quatalor.core.utilities.AppPreferenceStore;
import com.quatalor.testsupport.FreshProcess;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import net.nordedex.preferences.AuthenticationStore;
import net.nordedex.preferences.AuthenticationStore_;
import net.nordedex.schema.Element;
import net.nordedex.schema.ProfileManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProfileStoreTest {

    private Context context;
    private ProfileStore store;

    @Before
    public void setUp() throws Exception {
        FreshProcess.start();
        context = RuntimeEnvironment.getApplication();
        FillrApplication.getInstance(context).init(true);
        store = ProfileStore_.getInstance_(context);
    }

    /**
     * softClear comes first so the load cannot see values still held in memory; isValidPasscode
     * afterwards tells whether the PIN opened the file.
     */
    private void reopen(String pin) {
        store.softClear();
        store.passcode = pin;
        store.load();
    }

    @Test
    public void profileStoredUnderPinLoadsBackEncryptedOnDisk() throws Exception {
        store.passcode = "0427";
        store.setData("PersonalDetails.FirstName", "Marguerite");
        store.store();

        // ISO-8859-1 maps each byte to one char, so encrypted bytes decode without loss and
        // contains() checks for the plain text as raw bytes.
        String onDisk = new String(Files.readAllBytes(context.getFileStreamPath("profile.data").toPath()), StandardCharsets.ISO_8859_1);
        assertFalse(onDisk.contains("Marguerite"));
        assertFalse(onDisk.contains("PersonalDetails"));

        reopen("0427");
        assertTrue(store.isValidPasscode);
        assertEquals("Marguerite", store.getData("PersonalDetails.FirstName"));
    }

    @Test
    public void wrongPinDoesNotLoadProfileNorMigrateIt() {
        store.passcode = "0427";
        store.setData("PersonalDetails.FirstName", "Marguerite");
        store.setData("AddressDetails.HomeAddress.Suburb", "Sydney");
        store.setData("AddressDetails.WorkAddress.Suburb", "Melbourne");
        store.store();

        // The wrong PIN leaves the store unloaded. Reopening with the right PIN then finds the old
        // HomeAddress and WorkAddress values under Address[0] and Address[1], so the failed load
        // left the file intact.
        reopen("0428");
        assertFalse(store.isValidPasscode);
        assertNull(store.getData("PersonalDetails.FirstName"));
        reopen("0427");
        assertEquals("Sydney", store.getData("AddressDetails.Address[0].Suburb"));
        assertEquals("Melbourne", store.getData("AddressDetails.Address[1].Suburb"));
    }

    @Test
    public void secondAddressReadsBackUnderItsPath() {
        store.passcode = "5190";
        ProfileManager manager = new ProfileManager(store);
        Element addresses = store.getSchema().getElement("AddressDetails");
        Element address = addresses.getFirstChildElement();
        // Each call appends one address entry, giving indexes 0 and 1.
        manager.addNamespaceToProfile(addresses, false);
        manager.addNamespaceToProfile(addresses, false);
        List<Element> entries = manager.readAllArrayElemetsForNameSpace(address);
        store.setData(Element.findLeafElementWithSuffix(entries.get(0), ".StreetName").getPathKey(), "Rue Oberkampf");
        store.setData(Element.findLeafElementWithSuffix(entries.get(1), ".StreetName").getPathKey(), "Baker Street");
        store.store();

        reopen("5190");
        entries = new ProfileManager(store).readAllArrayElemetsForNameSpace(address);
        assertEquals(2, entries.size());
        String second = Element.findLeafElementWithSuffix(entries.get(1), ".StreetName").getPathKey();
        assertEquals("AddressDetails.Address[1].StreetName", second);
        assertEquals("Baker Street", store.getData(second));
        assertEquals("Rue Oberkampf", store.getData("AddressDetails.Address[0].StreetName"));
        // replaceIndex swaps a whole multi-digit index: [12] becomes [3].
        assertEquals("AddressDetails.Address[3].StreetName", ProfileManager.replaceIndex("AddressDetails.Address[12].StreetName", 3));
    }

    @Test
    public void entryAddedToProfileWithCountButNoIndexListKeepsTheOthers() {
        store.passcode = "5190";
        // A count of 2 with no AddressDetails.All list: the new entry gets index 2 after the
        // existing 0 and 1, and the list is rebuilt as 0,1,2.
        store.setData("AddressDetails.Count", "2");
        ProfileManager manager = new ProfileManager(store);
        assertEquals(3, manager.addNamespaceToProfile(store.getSchema().getElement("AddressDetails"), false));
        assertEquals("0,1,2", store.getData("AddressDetails.All"));
    }

    @Test
    public void rememberedPinAndPinChangeOffsetOpenTheProfile() throws Exception {
        store.passcode = "0042";
        store.store();
        AuthenticationStore authStore = AuthenticationStore_.getInstance_(context);
        authStore.storePin("0042");
        // PIN changed from 0042 to 1000: the profile key stays, the offset is old minus new.
        authStore.setStorePinOffSet(42 - 1000);

        store.softClear();
        // loadStoredPin fills passcode from the PIN kept in the authentication store, with no PIN
        // typed.
        assertTrue(store.loadStoredPin());
        assertEquals("0042", store.passcode);
        // The asserts trace the offset both ways: new PIN 1000 plus offset (42 − 1000) gives 42,
        // padded to 0042, and old 0042 minus the offset gives 1000.
        assertEquals("0042", store.getPinWithOffset("1000"));
        assertEquals("1000", store.getNewPin("0042"));
        reopen(store.getPinWithOffset("1000"));
        assertTrue(store.isValidPasscode);
    }

    @Test
    public void startupGeneratesRememberedPinOnce() {
        // init() with no argument is expected to set up a generated default PIN.
        FillrApplication.getInstance(context).init();
        AppPreferenceStore preferences = new AppPreferenceStore(context);
        assertTrue(preferences.hasPinSetup() && preferences.isDefaultPin());

        store.softClear();
        assertTrue(store.loadStoredPin());
        String pin = store.passcode;
        reopen(pin);
        assertTrue(store.isValidPasscode);

        // A second init must keep the first PIN, or the profile written under it would no longer
        // open.
        FillrApplication.getInstance(context).init();
        store.softClear();
        store.loadStoredPin();
        assertEquals(pin, store.passcode);
    }
}
