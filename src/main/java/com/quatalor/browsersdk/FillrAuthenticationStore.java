package com.quatalor.browsersdk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Browser SDK flags of the host app: toolbar visible and enabled, PIN modal shown.
 */
public final class FillrAuthenticationStore {
    private static final String PREFS_NAME = "browser_sdk_auth_store";
    private static final String KEY_VISIBLE = "toolbar_visible";
    private static final String KEY_ENABLED = "toolbar_enabled";
    private static final String KEY_PIN_MODAL_SHOWN = "pin_modal_shown";

    /**
     * REMOTE downloads the fill widget script from the server, LOCAL reads it from the assets.
     */
    public enum WidgetSource {
        REMOTE, LOCAL
    }

    private FillrAuthenticationStore() {
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean isVisible(Context ctx) {
        return prefs(ctx).getBoolean(KEY_VISIBLE, true);
    }

    public static boolean isEnabled(Context ctx) {
        return prefs(ctx).getBoolean(KEY_ENABLED, true);
    }

    public static void setVisible(Context ctx, boolean visible) {
        prefs(ctx).edit().putBoolean(KEY_VISIBLE, visible).apply();
    }

    public static void setEnabled(Context ctx, boolean enabled) {
        prefs(ctx).edit().putBoolean(KEY_ENABLED, enabled).apply();
    }

    public static boolean isPinModalShown(Context ctx) {
        return prefs(ctx).getBoolean(KEY_PIN_MODAL_SHOWN, false);
    }
}
