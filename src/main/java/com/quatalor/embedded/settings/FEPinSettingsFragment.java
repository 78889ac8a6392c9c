/*
 * Shows a list of PIN settings whose rows depend on the preference state. A default PIN or no PIN
 * set up gives a single "create PIN" row; otherwise it shows change, forgot and toggle rows. A row
 * click goes through onItemclicked, which reads the row's position from the view tag, looks up the
 * item and dispatches on its id in processClick. Change, create and toggle launch
 * FESDKMainActivity for a result, with extras selecting the mode; forgot pushes
 * FEForgotPinFragment instead. setupUI rebuilds the adapter after any of the three request codes
 * returns and on each back stack change, so the rows track state changed by those screens.
 */
package com.quatalor.embedded.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quatalor.analytics.AnalyticsEvent;
import com.quatalor.core.BaseFragment;
import com.quatalor.core.BuildConfig;
import com.quatalor.core.R;
import com.quatalor.core.analytics.FillrAnalyticsServiceBuilder;
import com.quatalor.embedded.browsersdk.activity.FESDKMainActivity;
import com.quatalor.embedded.settings.adapter.PinSettingsAdapter;

import java.util.ArrayList;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;
import net.nordedex.preferences.AuthenticationStore_;

public class FEPinSettingsFragment extends BaseFragment {

    public final static String TAG = "FEPinSettingsFragment";

    private RecyclerView settingsList;
    private RecyclerView.LayoutManager mLayoutManager;
    private PinSettingsAdapter adapter;

    ProfileStore profileStore;
    /**
     * Assigned in onViewCreated and read in getViewPinExists to derive the toggle row's checked
     * state; that read is null-guarded.
     */
    private AuthenticationStore_ store;

    /**
     * Each request code is paired with one launched action. onActivityResult refreshes the list
     * for all three and does not distinguish between them.
     */
    public static final int REQUEST_CODE_CREATE_NEW_PIN    = 0;
    public static final int REQUEST_CODE_CHAGE_PIN   = 1;
    public static final int REQUEST_CODE_TOGGLE_PIN   = 2;

    PinSettingsAdapter.SettingsListItemClicked onItemclicked = new PinSettingsAdapter.SettingsListItemClicked() {
        @Override
        public void onMenuItemClicked(View view) {
            // Expects the adapter to set each row view's tag to an Integer position. Any other tag
            // type throws ClassCastException, and a null tag throws NullPointerException on
            // unboxing.
            int position = (int) view.getTag();
            PinSettingsAdapter.SettingsListItem item = adapter.getItem(position);
            processClick(item.getId(), item);
        }
    };

    public static FEPinSettingsFragment newInstance() {
        return new FEPinSettingsFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fe_pin_settings_fragment, container, false);
        settingsList = (RecyclerView) view.findViewById(R.id.id_menu_list);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mLayoutManager = new LinearLayoutManager(getActivity());
        settingsList.setLayoutManager(mLayoutManager);
        profileStore = ProfileStore_.getInstance_(getContext());
        store = AuthenticationStore_.getInstance_(getContext());
        // setupUI needs the layout manager and both stores set above, so this call must stay after
        // them.
        setupUI();

        AnalyticsEvent event = new AnalyticsEvent();
        event.setScreen("Pin Settings Screen");
        event.setCategory("SCREEN_VIEW");
        event.setEmbeddedSdkVersion(BuildConfig.VERSION_NAME);
        FillrAnalyticsServiceBuilder.build().sendEvent(getContext(), event);
    }

    private void setupUI() {

        ArrayList<PinSettingsAdapter.SettingsListItem> mPinSettingsList = null;
        // A default PIN wins even when a PIN is set up. For example, isDefaultPin true with
        // hasPinSetup true gives only the create row, and isDefaultPin false with hasPinSetup true
        // gives the three-row list.
        if(mPreferenceStore.isDefaultPin() || !mPreferenceStore.hasPinSetup()) {
            mPinSettingsList = getViewCreatePin();
        } else if (mPreferenceStore.hasPinSetup()) {
            mPinSettingsList = getViewPinExists();
        }

        // A new adapter replaces any previous one on every call, so item checked states are always
        // recomputed from the stores rather than kept from earlier clicks.
        adapter = new PinSettingsAdapter(getContext(), mPinSettingsList, onItemclicked);

        settingsList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        setFillrActionBarTitleTitle(getString(R.string.fillr_settings_menu_autofill_pin_settings));
    }

    /**
     * itemId is the item's id, not its position: 1 change, 2 forgot, 3 toggle, 4 create. Any other
     * id does nothing.
     */
    private void processClick(int itemId, PinSettingsAdapter.SettingsListItem item) {
        // Ids come from the rows built in getViewPinExists (1 to 3) and getViewCreatePin (4).
        switch (itemId) {
            case 1: {
                // Change PIN
                Intent passwordIntent = new Intent(getActivity(), FESDKMainActivity.class);
                passwordIntent.putExtra("FESDKMainActivity_EXTRA_CHANGE_PASSWORD", true);
                startActivityForResult(passwordIntent, REQUEST_CODE_CHAGE_PIN);
            }
                break;
            case 2: {
                // Forgot PIN
                getMainActivity().pushFragmentOntoStack(FEForgotPinFragment.newInstance(),
                        true,
                        FEForgotPinFragment.TAG);
            }
                break;
            case 3: {
                // Enable/disable pin
                boolean value = !item.isChecked();
                startPinToggleActivity(value);
            }
                break;
            case 4: {
                // Create Pin
                Intent passwordIntent = new Intent(getActivity(), FESDKMainActivity.class);
                passwordIntent.putExtra("FESDKMainActivity_EXTRA_CREATE_PASSWORD", true);
                passwordIntent.putExtra("FESDKMainActivity_EXTRA_ORIGINATING_VIEW", TAG);
                // Create sends the same toggle value, 1, that the toggle path sends when turning
                // the PIN request on.
                passwordIntent.putExtra("FESDKMainActivity_EXTRA_TOGGLE_PASSWORD", 1);
                startActivityForResult(passwordIntent, REQUEST_CODE_CREATE_NEW_PIN);
            }
                break;

        }
    }

    private  ArrayList<PinSettingsAdapter.SettingsListItem> getViewPinExists() {
        ArrayList<PinSettingsAdapter.SettingsListItem>  mPinSettingsList = new ArrayList<PinSettingsAdapter.SettingsListItem>();

        mPinSettingsList.add(new PinSettingsAdapter.SettingsListItem(1, getString(R.string.fillr_change_autofill_pin), "", false));
        mPinSettingsList.add(new PinSettingsAdapter.SettingsListItem(2, getString(R.string.fillr_forgot_autofill_pin), "", false));
        // Checked only when the store exists and getEncrptedPin returns null. A stored encrypted
        // PIN, or a missing store, leaves the row unchecked.
        mPinSettingsList.add(new PinSettingsAdapter.SettingsListItem(3, getString(R.string.request_pin_everytime), "", store != null && store.getEncrptedPin() == null));

        return mPinSettingsList;
    }

    private  ArrayList<PinSettingsAdapter.SettingsListItem> getViewCreatePin() {
        ArrayList<PinSettingsAdapter.SettingsListItem>  mPinSettingsList = new ArrayList<PinSettingsAdapter.SettingsListItem>();

        mPinSettingsList.add(new PinSettingsAdapter.SettingsListItem(4, getString(R.string.fillr_create_pin), "", false));

        return mPinSettingsList;
    }

    @Override
    public void onBackStackChanged() {
        // Rebuilding here lets the list switch between the create row and the three-row layout
        // after FEForgotPinFragment resets the preferences and the user comes back.
        setupUI();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // resultCode is not checked, so a cancelled PIN screen still triggers a rebuild. This is
        // harmless because setupUI only reads the current state.
        if (requestCode == REQUEST_CODE_CREATE_NEW_PIN
                || REQUEST_CODE_CHAGE_PIN == requestCode
                || requestCode == REQUEST_CODE_TOGGLE_PIN) {
            setupUI();
        }
    }



    /**
     * The analytics event is sent before the activity starts, so the requested on or off action is
     * recorded even if the user then cancels the PIN screen.
     */
    private void startPinToggleActivity(boolean value) {
        // Analytics
        AnalyticsEvent event = new AnalyticsEvent();
        event.setScreen("Pin Settings Screen");
        event.setCategory("Pin Request Toggle");
        event.setAction(value ? "Pin Request On" : "Pin Request Off");
        event.setEmbeddedSdkVersion(BuildConfig.VERSION_NAME);
        FillrAnalyticsServiceBuilder.build().sendEvent(getActivity(), event);

        // Open the password screen to toggle the PIN request
        Intent passwordIntent = new Intent(getActivity(), FESDKMainActivity.class);
        passwordIntent.putExtra("FESDKMainActivity_EXTRA_LOAD_PROFILE", true);
        passwordIntent.putExtra("FESDKMainActivity_EXTRA_TOGGLE_PASSWORD", value ? 1 : 0);
        passwordIntent.putExtra("FESDKMainActivity_EXTRA_ORIGINATING_VIEW", TAG);
        // Passes the same code used for startActivityForResult below, giving the launched screen
        // the request it answers.
        passwordIntent.putExtra("FESDKMainActivity_EXTRA_ORIGINATING_CODE", REQUEST_CODE_TOGGLE_PIN);

        startActivityForResult(passwordIntent, REQUEST_CODE_TOGGLE_PIN);
    }
}
