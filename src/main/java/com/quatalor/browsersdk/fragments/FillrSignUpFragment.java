/*
 * Shows a sign-up screen that asks for an email address and turns a valid entry into a completed
 * sign-up. onCreateView inflates the layout, opens the profile and preference stores and finds the
 * email field. onViewCreated then focuses that field and wires the keyboard's Done action to
 * onNextPressed, which is also the navigation listener's callback. onNextPressed validates the
 * address, then saves it to preferences and the profile store and marks sign-up done. It then
 * moves the activity to its fill view, starts the registration service and records analytics.
 */
package com.quatalor.browsersdk.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.quatalor.browsersdk.FillrSDKNavigationListener;
import com.quatalor.browsersdk.activities.FillrBaseFormApproveActivity;
import com.quatalor.core.R;
import com.quatalor.core.analytics.sdk.FillrSignUpAnalytics;
import com.quatalor.core.utilities.AppPreferenceStore;
import com.quatalor.core.utilities.GeneralUtilities;
import com.quatalor.core.validator.ValidationRule;
import com.quatalor.service.UserRegistrationService;
import com.rengwuxian.materialedittext.MaterialEditText;

import net.nordedex.ProfileStore_;
import net.nordedex.schema.ProfileManager;

public class FillrSignUpFragment extends FillrBSDKBaseFragment implements FillrSDKNavigationListener {
    public static String TAG = "fillrSignUpTag";

    private View mContainerView;
    protected AppPreferenceStore preferenceStore = null;

    private MaterialEditText mEmailAddress = null;
    private ProfileStore_ profileStore = null;
    private ProfileManager profileManager = null;

    private View mCurrentView = null;

    private MaterialEditText mFirstname = null;
    private MaterialEditText mLastname = null;
    private FillrSignUpAnalytics mAnalytics = null;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mContainerView = inflater.inflate(R.layout.com_quatalor_sign_up_fragment, container, false);

        // The profile store and the ProfileManager wrapping it are kept in fields because
        // onNextPressed later writes the sign-up names and email into them.
        this.profileStore = ProfileStore_.getInstance_(getActivity());
        this.profileManager = new ProfileManager(profileStore);
        this.preferenceStore = new AppPreferenceStore(getActivity());

        FillrBaseFormApproveActivity activity = getSDKProfileActivity();

        mEmailAddress = (MaterialEditText) mContainerView
                .findViewById(R.id.f_txt_signup_email);
        setMaterialTextProperties(getString(R.string.f_signup_email), getString(R.string.f_signup_email), mEmailAddress);
        mEmailAddress.setText(GeneralUtilities.getEmailAddress(getActivity()));

        setLayout();
        activity.showNextButton();
        return mContainerView;
    }

    private void setLayout() {
        View rootView = mContainerView.findViewById(R.id.com_sign_up_layout_default);
        getSDKProfileActivity();
        defaultSignUpFlow(rootView);

        mCurrentView = rootView;

        // mAnalytics is created here, so onNextPressed relies on setLayout having run in
        // onCreateView before any Next press.
        mAnalytics = new FillrSignUpAnalytics(getActivity());
        // initialisationView is sent when the layout is shown. trackNewSignUp is sent only after a
        // completed sign-up by a first-time user.
        mAnalytics.sendEvent(FillrSignUpAnalytics.initialisationView);
    }

    private void defaultSignUpFlow(View rootView) {
        setSubTitle(mContainerView, getString(R.string.f_sdk_signup_step_2_2));
        TextView tcText = (TextView) rootView.findViewById(R.id.f_signup_tc);
        setTermsAndConditions(tcText);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // mEmailAddress is non-null here because onCreateView, which the fragment lifecycle runs
        // before onViewCreated, assigned it.
        mEmailAddress.requestFocus();
        mEmailAddress.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the Done action is consumed; returning false for other actions leaves them
                // to the default editor handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    onNextPressed();
                    handled = true;
                }
                return handled;
            }
        });
        GeneralUtilities.showKeybard(getActivity(), mEmailAddress);
    }

    @Override
    public void onNextPressed() {
        String firstName = null;
        String lastName = null;
        String emailAddress = mEmailAddress.getText().toString();
        // The name fields are read only when present; otherwise the names stay null and are
        // written as empty text below.
        if (mFirstname != null) firstName = mFirstname.getText().toString();
        if (mLastname != null) lastName = mLastname.getText().toString();

        if (ValidationRule.isEmailValid(emailAddress)) {
            GeneralUtilities.hideKeyboard(getActivity());
            preferenceStore.storeSignUpData(emailAddress + "|" + (firstName != null ? firstName : "") + "|" + (lastName != null ? lastName : ""));

            // The profile is updated and sign-up marked complete before the activity switches to
            // the fill view and the registration service starts.
            storeEmailReloadData(emailAddress, firstName, lastName);
            preferenceStore.markSignUpCompleted(true);

            FillrBaseFormApproveActivity sdkProfileActivity = getSDKProfileActivity();
            sdkProfileActivity.loadFillView();

            sendRegistrationData();

            FillrBaseFormApproveActivity activity = getSDKProfileActivity();
            // The new-sign-up event is sent only when an activity is attached and reports a
            // first-time user.
            if (activity != null && activity.isFirstTimeUser()) {
                mAnalytics.sendEvent(FillrSignUpAnalytics.trackNewSignUp);
            }
        } else {
            // On an invalid address nothing is stored and the field shows the error, so no
            // navigation happens.
            mEmailAddress.setError(getString(R.string.invalid_email_address));
        }
    }

    private void storeEmailReloadData(String emailId, String firstName, String lastName) {
        // Names are written only when non-null, so a missing field leaves any profile name
        // untouched; setData precedes store() so they are part of what is stored.
        if (firstName != null) profileStore.setData("PersonalDetails.FirstName", firstName);
        if (lastName != null) profileStore.setData("PersonalDetails.LastName", lastName);
        GeneralUtilities.storeSignUpEmailAddress(getActivity(), emailId, profileManager, profileStore);
        profileStore.store();
        profileStore.load();
    }

    /**
     * Starts the registration service with the referrer and developer key, when present
     */
    private void sendRegistrationData() {
        FillrBaseFormApproveActivity fragmentActivity = getSDKProfileActivity();
        String developerKey = fragmentActivity.getDevKey();
        String referrer = fragmentActivity.getSDKPackageReferrerName();
        Intent userRegistationService = new Intent(getActivity(), UserRegistrationService.class);
        // Each extra is added only when the activity supplies a non-null value, so the service may
        // receive neither, one or both.
        if (referrer != null)
            userRegistationService.putExtra("com.quatalor.browser_ref", referrer);
        if (developerKey != null)
            userRegistationService.putExtra("com.quatalor.browser_dev_key", developerKey);
        getActivity().startService(userRegistationService);
    }
}
