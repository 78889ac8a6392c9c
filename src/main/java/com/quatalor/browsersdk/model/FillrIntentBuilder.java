/*
 * Builds the explicit Intent that opens the SDK screen. The target is either the SDK main activity
 * in the host app's own package or, when a separate native app package is installed and the
 * browser type allows it, the profile-data approval activity in that package. buildIntent takes
 * the package from getFillrCorePackageName and the class from shouldLoadFillrNativeApps. It then
 * adds the JSON fields and, through setIntentExtras, the developer key, secret, host package, SDK
 * version and the additional-info JSON from getAdditionalInfo. setAnalyticsManager must be called
 * before building for the analytics client ID to be included.
 */
package com.quatalor.browsersdk.model;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.quatalor.browsersdk.EmbeddedBrowser;
import com.quatalor.browsersdk.analytics.FillrAnalyticsManager;
import com.quatalor.browsersdk.utilities.FillrUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class FillrIntentBuilder {
    private static final String EXTRA_KEY_DEV_KEY = "com.quatalor.devkey";
    private static final String EXTRA_KEY_FIELDS = "com.quatalor.jsonfields";
    private static final String EXTRA_KEY_SDK_PACKAGE = "com.quatalor.sdkpackage";
    private static final String EXTRA_KEY_VERSION = "com.quatalor.sdkversion";
    private static final String EXTRA_KEY_ADDITIONAL_INFO = "com.quatalor.additionalinfo";
    private static final String EXTRA_KEY_SECRET_KEY = "com.quatalor.secretkey";

    private EmbeddedBrowser mEmbeddedBrowser;
    private String mDevKey, mPackageName, mSecret;
    private FillrAnalyticsManager mAnalyticsManager;
    private Context mContext;

    /**
     * Sent twice: as the version extra and as "version" inside the additional-info JSON.
     */
    private static final String EXTRA_VALUE_VERSION = "3.5.4";

    /**
     * mPackageName stays null when no application context is available. The browser type is looked
     * up from the developer key once, here.
     */
    public FillrIntentBuilder(final Context context, final String devKey, final String secret) {
        mContext = context;
        final Context applicationContext = context.getApplicationContext();
        if (applicationContext != null) {
            mPackageName = applicationContext.getPackageName();
        }
        mDevKey = devKey;
        mSecret = secret;
        mEmbeddedBrowser = EmbeddedBrowser.getEmbeddedBrowser(devKey);
    }

    public void setAnalyticsManager(final FillrAnalyticsManager analyticsManager) {
        mAnalyticsManager = analyticsManager;
    }

    public Intent buildIntent(final String json) {
        final Intent newIntent = new Intent();
        final String packageName;
        String activityClassFullyQualifiedName;

        // Package and class are chosen by the same shouldLoadFillrNativeApps test, so they always
        // belong together. For example, with neither native package installed, the Intent targets
        // the host package and FESDKMainActivity.
        packageName = getFillrCorePackageName();
        activityClassFullyQualifiedName = "com.quatalor.embedded.browsersdk.activity.FESDKMainActivity";

        // When a native Fillr app should be loaded, target its profile data approval activity instead.
        if (shouldLoadFillrNativeApps()) {
            activityClassFullyQualifiedName = "com.quatalor.browsersdk.activities.FillrBSDKProfileDataApproveActivity";
        }

        newIntent.setComponent(new ComponentName(packageName, activityClassFullyQualifiedName));
        newIntent.putExtra(EXTRA_KEY_FIELDS, json);
        setIntentExtras(newIntent);
        return newIntent;
    }

    private boolean isFillrDolphinNativeAppAvailable() {
        // True only when "com.quatalor" is absent and the other package is present, so "com.quatalor"
        // wins when both are installed.
        return !FillrUtils.isPackageInstalled("com.quatalor", mContext) && FillrUtils.isPackageInstalled("com.quatalor.dolphin", mContext);
    }

    /**
     * True when either native package is installed, unless the browser is one of the two excluded
     * EmbeddedBrowser constants; for those the host package and main activity are always used.
     */
    private boolean shouldLoadFillrNativeApps() {
        final boolean appIsInstalledOnDevice = isAnyFillrAppInstalled();
        return appIsInstalledOnDevice && mEmbeddedBrowser != EmbeddedBrowser.EBATES && mEmbeddedBrowser != EmbeddedBrowser.KLARNA;
    }

    public boolean isAnyFillrAppInstalled() {
        final boolean isFillrDolphin = FillrUtils.isPackageInstalled("com.quatalor.dolphin", mContext);
        final boolean isFillrTwo = FillrUtils.isPackageInstalled("com.quatalor", mContext);
        return isFillrDolphin || isFillrTwo;
    }

    public void setIntentExtras(final Intent intent) {
        intent.putExtra(EXTRA_KEY_DEV_KEY, mDevKey);
        intent.putExtra(EXTRA_KEY_SECRET_KEY, mSecret);
        intent.putExtra(EXTRA_KEY_SDK_PACKAGE, mPackageName);
        intent.putExtra(EXTRA_KEY_VERSION, EXTRA_VALUE_VERSION);
        final String additionalInfoJSON = getAdditionalInfo();
        // getAdditionalInfo returns null only when building the JSON throws, and in that case the
        // extra is left out.
        if (additionalInfoJSON != null) {
            intent.putExtra(EXTRA_KEY_ADDITIONAL_INFO, additionalInfoJSON);
        }
    }

    public String getAdditionalInfo() {
        String retVal = null;
        try {
            final JSONObject json = new JSONObject();
            json.put("app_package", mPackageName);
            json.put("developer_key", mDevKey);
            json.put("version", EXTRA_VALUE_VERSION);
            // Without an analytics manager the ID is sent as an empty string rather than left out.
            json.put("sdk_analytics_user_id", mAnalyticsManager != null ? mAnalyticsManager.getClientID() : "");
            retVal = json.toString();
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return retVal;
    }

    /**
     * When native apps apply, "com.quatalor.dolphin" is chosen only if "com.quatalor" is absent;
     * with both installed, the result is "com.quatalor". In every other case the host package is
     * returned, which can be null if the constructor could not read it.
     */
    public String getFillrCorePackageName() {
        final String packageName;

        if (!shouldLoadFillrNativeApps()) {
            packageName = mPackageName;
        } else if (isAnyFillrAppInstalled()) {
            if (isFillrDolphinNativeAppAvailable()) {
                packageName = "com.quatalor.dolphin";
            } else {
                packageName = "com.quatalor";
            }
        } else {
            packageName = mPackageName;
        }
        return packageName;
    }
}
