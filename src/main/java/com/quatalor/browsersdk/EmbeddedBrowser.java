package com.quatalor.browsersdk;

import android.content.Context;
import android.preference.PreferenceManager;

import com.quatalor.embedded.browsersdk.FETutorialDefault;

/**
 * Partner browsers with their own behaviour, known by their developer key.
 */
public enum EmbeddedBrowser {
    EBATES("ebates-partner-dev-key"),
    KLARNA("klarna-partner-dev-key");

    private final String devKey;

    EmbeddedBrowser(String devKey) {
        this.devKey = devKey;
    }

    /**
     * The partner with this developer key, or null for any other browser.
     */
    public static EmbeddedBrowser getEmbeddedBrowser(String devKey) {
        for (EmbeddedBrowser browser : values()) {
            if (browser.devKey.equals(devKey)) {
                return browser;
            }
        }
        return null;
    }

    public static boolean isTutorialAlreadyShown(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(FETutorialDefault.PREF_KEY_TUTORIAL, false);
    }

    public static void markTutorialAsCompleted(Context context) {
        FETutorialDefault.markTutorialAsCompleted(PreferenceManager.getDefaultSharedPreferences(context));
    }
}
