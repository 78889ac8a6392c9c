/*
 * Keeps one process-wide instance, built lazily from the first Context passed in, which owns the
 * encryptor and runs startup. init creates the encryptor, sets up error reporting and, unless
 * mocked, starts setting up a generated profile. getPopEncryptor recreates the encryptor if it is
 * missing and initialises it with the given password only while it reports not initialised.
 * clearEncryptor resets that flag, so the next getPopEncryptor call initialises again with
 * whatever password it receives.
 */
package com.quatalor;

import android.content.Context;

import com.quatalor.core.ErrorReportHandler;
import com.quatalor.embedded.profile.UserGeneratedProfile;

import net.nordedex.PopEncryptorV2;
import net.nordedex.PopEncryptorV2_;

public class FillrApplication {


    private static final String TAG = FillrApplication.class.getName();

    private PopEncryptorV2 popEncryptor;
    private static FillrApplication mInstance;
    private Context context;


    private FillrApplication(Context ctx) {
        super();
        this.context = ctx;
    }

    @Deprecated
    public static FillrApplication getPopApplication(Context ctx) {
        // Only the first caller's Context is stored; later calls return the existing instance and
        // ignore their argument.
        if (mInstance == null) {
            mInstance = new FillrApplication(ctx);
        }
        return mInstance;
    }

    public static FillrApplication getInstance(Context ctx) {
        if (mInstance == null) {
            mInstance = new FillrApplication(ctx);
        }
        return mInstance;
    }

    public void init() {
        init(false);
    }

    public void init(boolean isMock) {

        popEncryptor = PopEncryptorV2_.getInstance_(context);

        ErrorReportHandler.initProvider(context);

        //create generated profile automatically
        if (!isMock) {
            UserGeneratedProfile profileSetup = new UserGeneratedProfile(context);
            profileSetup.startProfileSetup();
        }
    }

    public PopEncryptorV2 getPopEncryptor(char[] password) {
        if (popEncryptor == null) {
            popEncryptor = PopEncryptorV2_.getInstance_(context);
        }
        // The password is used only on this path; when the encryptor is already initialised it is
        // ignored.
        if (!popEncryptor.isInit()) {
            popEncryptor.init(password);
        }
        return popEncryptor;
    }

    public void setPopEncryptorInit(boolean mode) {
        if (popEncryptor != null) {
            popEncryptor.setInit(mode);
        }
    }

    public void clearEncryptor() {
        if (popEncryptor != null) {
            popEncryptor.setInit(false);
        }
    }

}
