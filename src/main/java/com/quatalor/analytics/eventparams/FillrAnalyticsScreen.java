package com.quatalor.analytics.eventparams;

/**
 * The screens analytics events are sent from, by the text sent.
 */
public enum FillrAnalyticsScreen {
    FILL_SCREEN("Approve Screen"),
    SDK_SIGNUP("SDK SignUp Screen"),
    WEBVIEW("WebView"),
    NATIVE_APP("Native App"),
    ANDROID_SETTINGS("Android Settings");

    private final String mValue;

    FillrAnalyticsScreen(String value) {
        mValue = value;
    }

    public String getValue() {
        return mValue;
    }
}
