package com.quatalor.browsersdk.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers of the browser SDK.
 */
public final class FillrUtils {

    private FillrUtils() {
    }

    /**
     * True when a mapping request has no fields to map.
     */
    public static boolean noFieldInForm(JSONObject params) {
        JSONArray fields = params == null ? null : params.optJSONArray("fields");
        return fields == null || fields.length() == 0;
    }

    public static boolean isPackageInstalled(String packageName, Context context) {
        if (packageName == null || context == null) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity == null ? null : activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Domains where the toolbar never shows; none are listed.
     */
    private static final String[] EXCLUDED_DOMAINS = {};

    /**
     * True when the domain, or a domain it belongs to, is on the list of excluded domains.
     */
    public static boolean excludeByDomain(String domain) {
        if (TextUtils.isEmpty(domain)) {
            return false;
        }
        String host = domain.toLowerCase(Locale.US);
        for (String excluded : EXCLUDED_DOMAINS) {
            if (host.equals(excluded) || host.endsWith("." + excluded)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The asset as UTF-8 text, or null when it cannot be read.
     */
    public static String getFileFromAssets(Context context, String fileName) {
        try (InputStream in = context.getAssets().open(fileName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The developer key for native autofill, from the string resource fillr_dev_key; null when
     * the resource is missing or blank.
     */
    public static String getResourceDevKey(Context context) {
        int id = context.getResources().getIdentifier("fillr_dev_key", "string", context.getPackageName());
        String key = id == 0 ? null : context.getString(id);
        return TextUtils.isEmpty(key) || key.trim().isEmpty() ? null : key;
    }
}
