/*
 * Drives a four-digit keypad: digits collect in a buffer that is cleared as soon as it is full,
 * and the full PIN goes either to the two-pass create flow or to the check against the profile.
 * Both flows end in unlocked, which blocks further input and either asks the activity to process
 * the page's fields or moves on to sign-up. A checkbox decides whether the unlocking key is
 * remembered or asked for each time. mPreferences and the activity accessor come from the base
 * class.
 */
package com.quatalor.browsersdk.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.quatalor.browsersdk.activities.FillrBaseFormApproveActivity;
import com.quatalor.core.ErrorReportHandler;
import com.quatalor.core.R;
import com.quatalor.core.analytics.sdk.FillrPinScreenAnalytics;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;
import net.nordedex.preferences.AuthenticationStore;
import net.nordedex.preferences.AuthenticationStore_;

import org.cryptonode.jncryptor.CryptorException;

/**
 * The PIN step in front of the approve screen. A user without a PIN of their own creates one
 * (typed twice) and goes on to sign up; a returning user enters it, which unlocks the profile and
 * lets the approve screen show the form's values.
 */
public class FillrPinFragment extends FillrBSDKBaseFragment {

    /**
     * Button ids in digit order, so index i stands for digit i.
     */
    private static final int[] KEYS = {R.id.keypadButton0, R.id.keypadButton1, R.id.keypadButton2, R.id.keypadButton3,
            R.id.keypadButton4, R.id.keypadButton5, R.id.keypadButton6, R.id.keypadButton7, R.id.keypadButton8,
            R.id.keypadButton9};
    /**
     * One glyph per PIN position, matching the four-digit length checked in onDigit.
     */
    private static final int[] GLYPHS = {R.id.pin_glyph1, R.id.pin_glyph2, R.id.pin_glyph3, R.id.pin_glyph4};

    private ProfileStore mProfileStore;
    private AuthenticationStore mAuthStore;
    private FillrPinScreenAnalytics mAnalytics;
    private View mView;
    private TextView mTitle;
    private CheckBox mAskEveryTime;
    private final StringBuilder mEntry = new StringBuilder();
    /**
     * True when no PIN is set up or only the default one exists, so the user must create their
     * own.
     */
    private boolean mCreateMode;
    /**
     * First entry of the create flow; null means the next full entry is a first entry rather than
     * a confirmation.
     */
    private String mFirstPin;
    /**
     * Set once the PIN is accepted; stops further digits and gates showFillView.
     */
    private boolean mUnlocked;

    public FillrPinFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.com_quatalor_sdk_pin_fragment, container, false);
        mProfileStore = ProfileStore_.getInstance_(getActivity());
        mAuthStore = AuthenticationStore_.getInstance_(getActivity());
        mAnalytics = new FillrPinScreenAnalytics(getActivity(), AuthenticationStore_.getInstance_(getActivity()));
        mCreateMode = !mPreferences.hasPinSetup() || mPreferences.isDefaultPin();
        mTitle = (TextView) mView.findViewById(R.id.sdk_pin_title);
        mAskEveryTime = (CheckBox) mView.findViewById(R.id.sdk_pin_ask_every_time);
        for (int i = 0; i < KEYS.length; i++) {
            // Maps the loop index to its character, so index 3 gives '3'.
            final char digit = (char) ('0' + i);
            mView.findViewById(KEYS[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDigit(digit);
                }
            });
        }
        mView.findViewById(R.id.keypadButtonBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mEntry.length() > 0) {
                    mEntry.setLength(mEntry.length() - 1);
                    showEntry();
                }
            }
        });
        mTitle.setText(mCreateMode ? R.string.sdk_pin_create : R.string.sdk_pin_enter);
        mAnalytics.sendEvent(mCreateMode ? FillrPinScreenAnalytics.pinScreenInitSDK : FillrPinScreenAnalytics.pinScreenInit);
        return mView;
    }

    private void onDigit(char digit) {
        if (mUnlocked || mEntry.length() >= 4) {
            return;
        }
        mEntry.append(digit);
        showEntry();
        // The buffer is cleared before the check, so a wrong or mismatched PIN leaves an empty
        // keypad for the next try.
        if (mEntry.length() == 4) {
            String pin = mEntry.toString();
            mEntry.setLength(0);
            showEntry();
            if (mCreateMode) {
                onPinCreated(pin);
            } else {
                onPinEntered(pin);
            }
        }
    }

    private void showEntry() {
        for (int i = 0; i < GLYPHS.length; i++) {
            TextView glyph = (TextView) mView.findViewById(GLYPHS[i]).findViewById(R.id.txtPinEntry);
            glyph.setText(i < mEntry.length() ? "\u25CF" : "");
        }
    }

    private void onPinCreated(String pin) {
        if (mFirstPin == null) {
            mFirstPin = pin;
            mAnalytics.sendEvent(FillrPinScreenAnalytics.create1stPin);
            mTitle.setText(R.string.sdk_pin_confirm);
        } else if (!mFirstPin.equals(pin)) {
            // A mismatch drops the first entry, so the user starts over with two new entries.
            mFirstPin = null;
            mTitle.setText(R.string.sdk_pin_mismatch);
        } else {
            mAnalytics.sendEvent(FillrPinScreenAnalytics.createConfirmPin);
            String profileKey = pin;
            if (mPreferences.hasPinSetup() && mProfileStore.loadStoredPin()) {
                // The profile stays under the PIN the SDK generated; the user's PIN reaches it
                // through the offset.
                profileKey = mProfileStore.passcode;
                // The offset is the stored key minus the user's PIN as integers: stored 5831 and
                // typed 1234 give 4597, while typed 2000 against stored 0100 gives -1900.
                mAuthStore.setStorePinOffSet(Integer.parseInt(profileKey) - Integer.parseInt(pin));
            }
            mPreferences.setSDKCreatedDefaultPIN(false);
            mPreferences.setUseGeneratedPin(false);
            mPreferences.storePasscodePrefs(true);
            mProfileStore.passcode = profileKey;
            rememberPin(profileKey);
            // Loads under the chosen key and stores again before the screen moves on.
            mProfileStore.load();
            mProfileStore.store();
            unlocked();
        }
    }

    private void onPinEntered(String pin) {
        // A nonzero offset turns the typed PIN into the stored key; a zero offset, which includes
        // a user PIN equal to the generated one, uses the typed PIN as it is.
        String profileKey = mAuthStore.getPinOffSet() != 0 ? mProfileStore.getPinWithOffset(pin) : pin;
        mProfileStore.passcode = profileKey;
        mProfileStore.load();
        // A wrong PIN only changes the title; the fragment stays locked for another try.
        if (!mProfileStore.isValidPasscode) {
            mTitle.setText(R.string.sdk_pin_wrong);
            return;
        }
        rememberPin(profileKey);
        mAnalytics.sendEvent(FillrPinScreenAnalytics.pinScreenAuth);
        unlocked();
    }

    private void rememberPin(String profileKey) {
        try {
            // A checked box stores null, so no key is kept; otherwise the key that opens the
            // profile is kept.
            mAuthStore.storePin(mAskEveryTime.isChecked() ? null : profileKey);
        } catch (CryptorException e) {
            // An encryption failure is reported and the unlock goes on regardless.
            ErrorReportHandler.reportException(e);
        }
    }

    /**
     * A signed-up user goes on to the form's values, anyone else to the sign-up step.
     */
    private void unlocked() {
        mUnlocked = true;
        FillrBaseFormApproveActivity activity = getSDKProfileActivity();
        if (mPreferences.isSignUpCompleted()) {
            activity.sendRequestProcessFields();
        } else {
            activity.animateFragments(new FillrSignUpFragment(), true, FillrSignUpFragment.TAG);
            activity.flip();
        }
    }

    /**
     * Reveals the approve screen behind this step, once the PIN is through.
     */
    public void showFillView() {
        FillrBaseFormApproveActivity activity = getSDKProfileActivity();
        // Does nothing before the PIN is accepted or once the fragment has no activity.
        if (activity != null && mUnlocked) {
            activity.flip();
        }
    }
}
