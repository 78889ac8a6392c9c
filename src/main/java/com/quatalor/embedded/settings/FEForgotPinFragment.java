/*
 * Offers one button that, once confirmed in a dialog, wipes the stored profile and resets the
 * PIN-related preferences. It then drops the application's encryptor and the stored PIN, and
 * starts a fresh profile setup. If that work succeeds, a second dialog confirms it and an
 * analytics event is sent. When the host is FEMainActivity, pressing OK on that dialog also clears
 * the back stack and returns to settings. If any step throws CryptorException, it is reported, the
 * steps before it stay applied and no completion dialog appears.
 */
package com.quatalor.embedded.settings;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.quatalor.FillrApplication;
import com.quatalor.analytics.AnalyticsEvent;
import com.quatalor.core.BaseFragment;
import com.quatalor.core.BuildConfig;
import com.quatalor.core.ErrorReportHandler;
import com.quatalor.core.R;
import com.quatalor.core.analytics.FillrAnalyticsServiceBuilder;
import com.quatalor.embedded.profile.FEMainActivity;
import com.quatalor.embedded.profile.UserGeneratedProfile;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;
import org.cryptonode.jncryptor.CryptorException;
import net.nordedex.helper.DialogUtil;
import net.nordedex.preferences.AuthenticationStore;
import net.nordedex.preferences.AuthenticationStore_;

public class FEForgotPinFragment extends BaseFragment {

    public static final String TAG = "FEForgotPinFragment";

    Button btnProfileClear;

    public static FEForgotPinFragment newInstance() {
        return new FEForgotPinFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fe_forgotpin_fragment, container, false);

        btnProfileClear = (Button) view.findViewById(R.id.btnClearProfile);
        btnProfileClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All destructive work sits in the positive-button listener; the negative listener
                // is empty, so cancelling leaves the profile, preferences and PIN untouched.
                DialogUtil.showGenericDialog(getActivity(),
                        getString(R.string.fillr_clear_profile),
                        getString(R.string.fillr_clear_profile_permanently),
                        getString(R.string.fillr_clear_profile),
                        getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The clears run in a fixed order: profile store, preferences,
                                // encryptor, stored PIN, and only then startProfileSetup. A new
                                // profile is therefore set up only after every earlier reset has
                                // completed.
                                try {
                                    // Clear profile cache
                                    ProfileStore profileStore = ProfileStore_.getInstance_(getContext());
                                    profileStore.clear();

                                    // Clear preferences data
                                    mPreferenceStore.storePasscodePrefs(false);
                                    mPreferenceStore.markSignUpCompleted(false);
                                    mPreferenceStore.setSDKCreatedDefaultPIN(false);
                                    mPreferenceStore.setUseGeneratedPin(false);
                                    mPreferenceStore.resetCaptureValuesPreferences();

                                    FillrApplication application = FillrApplication.getPopApplication(getActivity());
                                    application.clearEncryptor();

                                    AuthenticationStore authStore = AuthenticationStore_.getInstance_(getContext());
                                    authStore.storePin(null);
                                    // The PIN and its offset are reset together, so the
                                    // authentication store keeps no leftover offset for a PIN that
                                    // no longer exists.
                                    authStore.setStorePinOffSet(0);

                                    // Rebuild the profile
                                    UserGeneratedProfile profileControl = new UserGeneratedProfile(getActivity());
                                    profileControl.startProfileSetup();

                                    // Reached only when every step above completed without a
                                    // CryptorException; otherwise the user sees no confirmation at
                                    // all.
                                    showCompletedDialog();

                                } catch (CryptorException e) {
                                    ErrorReportHandler.reportException(e);
                                    e.printStackTrace();
                                }

                            } }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Do Nothing
                            }
                        });
            }
        });

        return view;
    }

    private void showCompletedDialog() {
        // The title is empty and there is a single OK button. The analytics event below is sent as
        // soon as the dialog is shown, not when OK is pressed.
        DialogUtil.showGenericDialog(getActivity(), "", getString(R.string.fillr_profile_cleared), getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                FragmentActivity activity = getActivity();
                // Navigation happens only inside FEMainActivity. In any other host, OK just
                // dismisses the dialog and this fragment stays on screen.
                if(activity instanceof FEMainActivity) {
                    FEMainActivity mainActivity = (FEMainActivity)activity;
                    // The back stack is cleared before the settings fragment is shown, so this
                    // screen and anything under it are removed first.
                    mainActivity.clearBackstack();
                    mainActivity.showSettingsFragment(true);
                }
                dialog.dismiss();
            }
        });

        AnalyticsEvent event = new AnalyticsEvent();
        event.setScreen("Pin Settings Screen");
        event.setCategory("Forgot PIN");
        event.setAction("Profile Cleared");

        // Tags the event with the SDK build's version name, matching the other analytics events
        // sent from these settings screens.
        event.setEmbeddedSdkVersion(BuildConfig.VERSION_NAME);
        FillrAnalyticsServiceBuilder.build().sendEvent(getActivity(), event);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setFillrActionBarTitleTitle(getString(R.string.fillr_settings_menu_autofill_pin_settings));
    }

    @Override
    public void onBackStackChanged() {
        // Reapplies the title set in onViewCreated on every back stack change, so returning to
        // this fragment restores it.
        setFillrActionBarTitleTitle(getString(R.string.fillr_settings_menu_autofill_pin_settings));
    }

}
