package com.quatalor.embedded.profile;

import android.content.Context;

import com.quatalor.FillrApplication;
import com.quatalor.core.ErrorReportHandler;
import com.quatalor.core.utilities.AppPreferenceStore;

import java.security.SecureRandom;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;
import net.nordedex.preferences.AuthenticationStore_;

import org.cryptonode.jncryptor.CryptorException;

/**
 * Sets up a profile under a generated, remembered PIN when no PIN is set up yet, so the SDK can
 * store and fill data before the user picks a PIN of their own.
 */
public class UserGeneratedProfile {

    private final Context context;

    public UserGeneratedProfile(Context context) {
        this.context = context.getApplicationContext();
    }

    public void startProfileSetup() {
        AppPreferenceStore preferenceStore = new AppPreferenceStore(context);
        if (preferenceStore.hasPinSetup()) {
            return;
        }

        String pin = String.format("%04d", new SecureRandom().nextInt(10000));
        try {
            AuthenticationStore_.getInstance_(context).storePin(pin);
        } catch (CryptorException e) {
            ErrorReportHandler.reportException(e);
            return;
        }
        preferenceStore.storePasscodePrefs(true);
        preferenceStore.setSDKCreatedDefaultPIN(true);
        preferenceStore.setUseGeneratedPin(true);

        ProfileStore profileStore = ProfileStore_.getInstance_(context);
        profileStore.passcode = pin;
        FillrApplication.getPopApplication(context).clearEncryptor();
        profileStore.store();
    }
}
