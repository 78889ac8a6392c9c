/*
 * Exercises the main screen of the core app under Robolectric: editing, adding and deleting
 * profile entries, card numbers, address lookup, search, info pages, feedback, sharing, photo
 * permissions, restore and exit. setUp resets process state, starts the stub hosts, signs up Ann
 * Smith with PIN 2468 and opens MainActivity; tearDown stops the server and resets again. Tests
 * click and type into views found by the helpers at the end, which walk only visible views in tree
 * order. They check the profile through reloaded(), which clears the store's memory and loads it
 * again, so assertions see what was persisted.
 */
package com.quatalor.core;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quatalor.R;
import com.quatalor.core.model.DAOUtilityORMSupport;
import com.quatalor.core.utilities.AppPreferenceStore;
import com.quatalor.home.SearchResultFragment;
import com.quatalor.profile.ProfileDetailedViewFragment;
import com.quatalor.stubserver.StubServer;
import com.quatalor.testsupport.Await;
import com.quatalor.testsupport.FreshProcess;
import com.quatalor.testsupport.StubHosts;

import net.nordedex.ProfileStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.quatalor.testsupport.Screens.dialogButton;
import static com.quatalor.testsupport.Screens.idle;
import static com.quatalor.testsupport.Screens.signedUpUser;
import static com.quatalor.testsupport.Screens.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private StubServer server;
    private Context context;
    private ProfileStore profile;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        FreshProcess.start();
        server = StubHosts.start();
        context = RuntimeEnvironment.getApplication();
        profile = signedUpUser(context, "Ann", "Smith", "ann@example.com", "2468");
        main = start(MainActivity.class);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        FreshProcess.start();
    }

    @Test
    public void aFieldEditedInASectionIsStored() {
        View personal = openSection(0);
        EditText firstName = field(personal, "First Name");
        assertEquals("Ann", firstName.getText().toString());
        type(firstName, "Anna");
        // Back leaves the section, and the idle lets the save and the screen refresh run before
        // the checks.
        main.onBackPressed();
        idle(1);

        assertEquals("Anna", reloaded().getData("PersonalDetails.FirstName"));
        assertEquals("Anna Smith", ((TextView) main.findViewById(R.id.txt_fullname)).getText().toString());
        RecyclerView list = (RecyclerView) main.findViewById(R.id.f_home_listview);
        // Row 0 of the home list is the section opened above, so its summary must carry the edited
        // name.
        assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.f_home_row_summary)).getText().toString().contains("Anna"));
    }

    @Test
    public void aSecondAddressIsAddedAndTheFirstDeleted() {
        View addresses = openSection(2);
        // Each add click creates a new address entry, and field() returns the last visible match,
        // so each name is typed into the entry just added. The third entry is left empty, which
        // gives three delete buttons.
        addresses.findViewById(R.id.btnAddArray).performClick();
        idle(1);
        type(field(addresses, "Street Name"), "Main Street");
        addresses.findViewById(R.id.btnAddArray).performClick();
        idle(1);
        type(field(addresses, "Street Name"), "High Street");
        addresses.findViewById(R.id.btnAddArray).performClick();
        idle(1);
        assertEquals(3, visible(addresses, R.id.f_group_delete).size());

        // The empty third entry is deleted first and then the first, each confirmed with the
        // dialog's positive button.
        visible(addresses, R.id.f_group_delete).get(2).performClick();
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        visible(addresses, R.id.f_group_delete).get(0).performClick();
        dialogButton(DialogInterface.BUTTON_POSITIVE);

        assertEquals(1, visible(addresses, R.id.f_group_delete).size());
        ProfileStore stored = reloaded();
        // Deleting the first entry leaves index 0 empty while High Street stays at index 1, so
        // entries are not renumbered; AddressDetails.All is then "1".
        assertNull(stored.getData("AddressDetails.Address[0].StreetName"));
        assertEquals("High Street", stored.getData("AddressDetails.Address[1].StreetName"));
        assertEquals("1", stored.getData("AddressDetails.All"));
    }

    @Test
    public void aCardGetsTheNameAndTheTypeOfItsNumber() throws Exception {
        View cards = openSection(3);
        cards.findViewById(R.id.btnAddArray).performClick();
        idle(1);
        // A new card starts with the user's full name already in Name on Card.
        assertEquals("Ann Smith", field(cards, "Name on Card").getText().toString());
        EditText number = field(cards, "Card Number");
        type(number, "4111111111111111");
        // The type is polled on the live profile, not through reloaded(), because it may not be
        // set when setText returns.
        Await.until("the card type", () -> "Visa".equals(profile.getData("CreditCards.CreditCard[0].Type")));
        // Moving focus to CCV takes it from the number field. After that, the stored number stays
        // whole while the field no longer shows it plainly.
        field(cards, "CCV").requestFocus();

        assertEquals("4111111111111111", reloaded().getData("CreditCards.CreditCard[0].Number"));
        assertFalse(number.getText().toString().equals("4111111111111111"));
    }

    @Test
    public void anAddressLookedUpFillsTheNewEntry() throws Exception {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        playServices.applicationInfo = new ApplicationInfo();
        playServices.applicationInfo.packageName = playServices.packageName;
        playServices.applicationInfo.enabled = true;
        // Registers an installed, enabled package under that name, and MainActivity is restarted
        // so the new instance sees it when it starts.
        shadowOf(context.getPackageManager()).installPackage(playServices);
        main.finish();
        main = start(MainActivity.class);
        View addresses = openSection(2);
        addresses.findViewById(R.id.btnAddArray).performClick();
        idle(1);
        visible(addresses, R.id.f_group_lookup).get(0).performClick();
        idle(1);

        DialogFragment lookup = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("inputdialog");
        // The lookup dialog is found by its fragment tag and its query box by walking the dialog's
        // visible views for the first AutoCompleteTextView.
        final AutoCompleteTextView query = (AutoCompleteTextView) visible(lookup.getDialog().getWindow().getDecorView(), View.NO_ID)
                .stream().filter(view -> view instanceof AutoCompleteTextView).findFirst().get();
        query.setText("Flat 9, 27 Ferncliff Terrace, Dunedin 9016, New Zealand");
        // The adapter count is polled because suggestions fill in after setText; clicking item 0
        // picks the first suggestion.
        Await.until("the suggestions", () -> query.getAdapter().getCount() > 0);
        query.getOnItemClickListener().onItemClick(null, null, 0, 0);
        // The postcode showing up in the live profile marks the chosen address as applied, and
        // unit, street number and suburb are checked after a reload.
        Await.until("the address", () -> "9016".equals(profile.getData("AddressDetails.Address[0].PostalCode")));
        idle(1);

        ProfileStore stored = reloaded();
        assertEquals("9", stored.getData("AddressDetails.Address[0].UnitNumber"));
        assertEquals("27", stored.getData("AddressDetails.Address[0].StreetNumber"));
        assertEquals("Dunedin", stored.getData("AddressDetails.Address[0].Suburb"));
        assertEquals("9016", field(addresses, "Postcode").getText().toString());

        // A second lookup whose chosen suggestion ends in the address_error toast must leave the
        // stored postcode from the first lookup unchanged.
        visible(addresses, R.id.f_group_lookup).get(0).performClick();
        idle(1);
        lookup = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("inputdialog");
        final AutoCompleteTextView again = (AutoCompleteTextView) visible(lookup.getDialog().getWindow().getDecorView(), View.NO_ID)
                .stream().filter(view -> view instanceof AutoCompleteTextView).findFirst().get();
        again.setText("Level 3");
        Await.until("the suggestions", () -> again.getAdapter().getCount() > 0);
        again.getOnItemClickListener().onItemClick(null, null, 0, 0);
        Await.until("the error", () -> context.getString(R.string.address_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("9016", reloaded().getData("AddressDetails.Address[0].PostalCode"));
    }

    @Test
    public void searchFindsTheFieldThatHoldsTheWord() {
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.my_awesome_toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        search.setQuery("smith", true);
        idle(1);

        // Searching smith must open SearchResultFragment with a visible EditText holding Smith;
        // the collected texts become the failure message.
        View results = fragmentView(SearchResultFragment.TAG);
        List<String> texts = new ArrayList<>();
        for (View view : visible(results, View.NO_ID)) {
            if (view instanceof EditText) {
                texts.add(((EditText) view).getText().toString());
            }
        }
        assertTrue(texts.toString(), texts.contains("Smith"));
    }

    @Test
    public void theInfoPagesShowTheirText() {
        // Drawer positions 3 to 6 open About, Security, FAQ and Feedback & Support, and openMenu
        // returns each title so the position and page text are checked together.
        assertEquals("About", openMenu(3));
        assertTrue(bodyText().contains("Version 2.1.3"));
        assertEquals("Security", openMenu(4));
        assertTrue(bodyText().contains("encrypted with a key made from your 4-digit PIN"));
        assertEquals("FAQ", openMenu(5));
        assertTrue(bodyText().contains("What happens if I forget my PIN?"));
        assertEquals("Feedback & Support", openMenu(6));
        main.findViewById(R.id.btn_contact_support).performClick();

        // The support button starts a chooser, and the wrapped intent is a SENDTO mail intent
        // whose body includes the user's full name.
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@quatalor.com", mail.getData().toString());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Ann Smith"));
    }

    @Test
    public void theFeedbackCardSendsFeedbackAndGoes() {
        for (String domain : new String[]{"a.example", "b.example", "c.example"}) {
            // Three history entries with distinct domains are stored before the restart, after
            // which row 0 of the home list holds the feedback card.
            DAOUtilityORMSupport.storeHistoryObject(context, Collections.singletonMap("domain", domain));
        }
        // Back closes the screen, and a fresh MainActivity builds its home list from the stored
        // history.
        main.onBackPressed();
        main = start(MainActivity.class);
        RecyclerView list = (RecyclerView) main.findViewById(R.id.f_home_listview);
        // No and then the second button send feedback by mail, turn off sholdShowFeedbackForm and
        // leave six items in the list.
        list.getChildAt(0).findViewById(R.id.f_feedback_no).performClick();
        list.getChildAt(0).findViewById(R.id.btnTwo).performClick();
        idle(1);

        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertFalse(new AppPreferenceStore(context).sholdShowFeedbackForm());
        assertEquals(6, list.getAdapter().getItemCount());
    }

    @Test
    public void sharingOffersTheShareSheet() throws Exception {
        // A chat activity that handles text/plain ACTION_SEND is registered so that the share
        // chooser has a target. Drawer item 7 opens the share dialog.
        ComponentName chat = new ComponentName("com.example.chat", "com.example.chat.Share");
        IntentFilter sends = new IntentFilter(Intent.ACTION_SEND, "text/plain");
        sends.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(chat);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(chat, sends);
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        drawer.performItemClick(null, 7, 7);
        // Option 1 starts a chooser wrapping an ACTION_SEND intent with the share_message text.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle(1);

        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(context.getString(R.string.share_message), send.getStringExtra(Intent.EXTRA_TEXT));

        // With INTERNET granted, option 0 starts an activity of the asserted class whose extras
        // carry the app link.
        shadowOf((Application) context).grantPermissions(Manifest.permission.INTERNET);
        drawer.performItemClick(null, 7, 7);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle(1);
        Intent facebook = shadowOf(main).getNextStartedActivity();
        assertEquals("com.facebook.FacebookActivity", facebook.getComponent().getClassName());
        assertTrue(facebook.getExtras().toString().contains("link=http://app.example/"));
    }

    @Test
    public void aDeniedPermissionOpensNoPhotoSource() {
        main.findViewById(R.id.img_placeholders).performClick();
        // Option 1 of the photo dialog requests permissions. Already recorded started activities
        // are cleared so that only activities started after the answer count.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        shadowOf(main).clearNextStartedActivities();
        // Every result is -1, PERMISSION_DENIED, for the three requested permissions, so no picker
        // may start.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{-1, -1, -1});
        idle(1);

        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void aGrantedPermissionOpensTheChosenPhotoSource() {
        main.findViewById(R.id.img_placeholders).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // The permissions are granted on the application as well, so a check by the activity
        // agrees with the results of 0, PERMISSION_GRANTED, and the GET_CONTENT picker starts.
        shadowOf((Application) context).grantPermissions(request.requestedPermissions);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0, 0, 0});
        idle(1);

        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void aScreenRestoredAfterThePhotoPickerKeepsItsMenu() {
        main.finish();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        // The screen is flagged with setLaunchedInAppActivity and then recreated; afterwards the
        // burger menu must still open and show the user's name.
        screen.get().setLaunchedInAppActivity();
        screen.recreate();
        idle(1);
        main = screen.get();
        main.findViewById(R.id.f_menu_burger_image).performClick();
        idle(1);

        assertEquals("Ann Smith", ((TextView) main.findViewById(R.id.txt_fullname)).getText().toString());
    }

    /**
     * Clicking drawer position 10 must leave the activity finishing.
     */
    @Test
    public void exitClosesTheApp() {
        ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 10, 10);
        assertTrue(main.isFinishing());
    }

    /**
     * Scrolls first because findViewHolderForAdapterPosition returns null for rows not laid out.
     * It then clicks the row and returns the detail fragment's view, asserting that the fragment
     * exists.
     */
    private View openSection(int row) {
        RecyclerView list = (RecyclerView) main.findViewById(R.id.f_home_listview);
        list.scrollToPosition(row);
        idle(1);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        idle(1);
        return fragmentView(ProfileDetailedViewFragment.TAG);
    }

    /**
     * Clicks a drawer item with position and id equal, idles, and returns the title the opened
     * page shows.
     */
    private String openMenu(int position) {
        ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, position, position);
        idle(1);
        return ((TextView) main.findViewById(R.id.f_txt_title)).getText().toString();
    }

    /**
     * Joins the text of every visible TextView in the fragment container, one per line in tree
     * order; EditTexts and Buttons are TextViews too, so their text is included.
     */
    private String bodyText() {
        StringBuilder text = new StringBuilder();
        for (View view : visible(main.findViewById(R.id.fragment_container), View.NO_ID)) {
            if (view instanceof TextView) {
                text.append(((TextView) view).getText()).append('\n');
            }
        }
        return text.toString();
    }

    private View fragmentView(String tag) {
        Fragment fragment = main.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, fragment);
        return fragment.getView();
    }

    /**
     * Clears the store's in-memory data, sets the signed-up PIN again and loads from storage. The
     * shared profile object therefore shows persisted data to every caller that holds it.
     */
    private ProfileStore reloaded() {
        profile.softClear();
        profile.passcode = "2468";
        profile.load();
        return profile;
    }

    /**
     * Focus comes before the text so that focus-change handling on the previously focused field
     * runs first, as a tap would cause.
     */
    private static void type(EditText field, String text) {
        field.requestFocus();
        field.setText(text);
    }

    /** The last shown field labelled so. */
    private static EditText field(View root, String label) {
        EditText found = null;
        for (View view : visible(root, View.NO_ID)) {
            // Later matches overwrite earlier ones, so the last visible field with this hint wins;
            // no match fails with the label as the message.
            if (view instanceof EditText && label.contentEquals(((EditText) view).getHint())) {
                found = (EditText) view;
            }
        }
        assertNotNull(label, found);
        return found;
    }

    /** The shown views under root, in order, with this id (any id for NO_ID). */
    private static List<View> visible(View root, int id) {
        List<View> views = new ArrayList<>();
        collect(root, id, views);
        return views;
    }

    private static void collect(View view, int id, List<View> views) {
        // A hidden view is skipped together with its whole subtree, since its children are not
        // shown either.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // The view is added before its children, which gives depth-first preorder.
        if (id == View.NO_ID || view.getId() == id) {
            views.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, views);
            }
        }
    }
}
