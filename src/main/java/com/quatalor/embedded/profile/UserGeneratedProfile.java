package com.quatalor.embedded.profile;

import android.content.Context;

import com.quatalor.core.ErrorReportHandler;
import com.quatalor.core.utilities.AppPreferenceStore;

import java.security.SecureRandom;
import java.util.Locale;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;
import net.nordedex.preferences.AuthenticationStore;
import net.nordedex.preferences.AuthenticationStore_;

import org.cryptonode.jncryptor.CryptorException;

/**
 * Gives a device without a PIN an empty profile locked by a random PIN, which is remembered so
 * the SDK can open the profile until the user sets a PIN of their own.
 */
public class UserGeneratedProfile {

    private final Context mContext;

    public UserGeneratedProfile(Context context) {
        mContext = context.getApplicationContext();
    }

    public void startProfileSetup() {
        AppPreferenceStore prefs = new AppPreferenceStore(mContext);
        AuthenticationStore authStore = AuthenticationStore_.getInstance_(mContext);
        if (prefs.hasPinSetup() || authStore.getEncrptedPin() != null) {
            return;
        }
        String pin = String.format(Locale.ROOT, "%04d", new SecureRandom().nextInt(10000));
        try {
            authStore.storePin(pin);
        } catch (CryptorException e) {
            ErrorReportHandler.reportException(e);
            return;
        }
        ProfileStore profileStore = ProfileStore_.getInstance_(mContext);
        profileStore.passcode = pin;
        prefs.storePasscodePrefs(true);
        prefs.setSDKCreatedDefaultPIN(true);
        prefs.setUseGeneratedPin(true);
        profileStore.store();
    }
}
