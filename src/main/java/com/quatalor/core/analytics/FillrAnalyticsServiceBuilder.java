/*
 * Builds a FillrAnalyticsService from a developer key and package name taken from given strings, a
 * given Fillr, or the Fillr.getInstance() singleton. The overloads chain downward: build(String,
 * String) falls back to build(Fillr) with the singleton, which falls back to the no-argument build
 * when the Fillr or its parent activity is null. That last one logs a warning and requests the
 * service with a null key and package name.
 */
package com.quatalor.core.analytics;

import android.util.Log;

import com.quatalor.analytics.FillrAnalyticsService;
import com.quatalor.browsersdk.Fillr;
import com.quatalor.browsersdk.model.FillrIntentBuilder;

public class FillrAnalyticsServiceBuilder {

	private static final String LOGTAG = "FillrAnalytics";

    @Deprecated
    public static FillrAnalyticsService build() {
        Fillr sdk = Fillr.getInstance();
        // A Fillr without a parent activity counts as unusable, even if it holds a developer key.
        if (sdk == null || sdk.getParentActivity() == null) {
            Log.w(LOGTAG, "Unable to find a devKey or packageName when building the Analytics service!");
            return FillrAnalyticsService.getInstance(null, null);
        } else {
            FillrIntentBuilder intentBuilder = sdk.getIntentBuilder();
            return FillrAnalyticsService.getInstance(sdk.getDeveloperKey(), intentBuilder.getFillrCorePackageName());
        }
    }

    public static FillrAnalyticsService build(Fillr fillr) {
		if (fillr == null || fillr.getParentActivity() == null) {
			return build();
		} 
		
		FillrIntentBuilder intentBuilder = fillr.getIntentBuilder();
		return FillrAnalyticsService.getInstance(fillr.getDeveloperKey(), intentBuilder.getFillrCorePackageName());
	}

	public static FillrAnalyticsService build(String devKey, String packageName) {
		// Use the given values only when both are set, otherwise fall back to the current Fillr instance
		if (!empty(packageName) && !empty(devKey)) {
            return FillrAnalyticsService.getInstance(devKey, packageName);
		} else {
    		return FillrAnalyticsServiceBuilder.build(Fillr.getInstance());
		}
	}
	
	private static boolean empty(String str) {
		// Both null and the empty string count as empty, so either missing value sends the call to
		// the Fillr singleton path.
		return str == null || "".equals(str);
	}
}
