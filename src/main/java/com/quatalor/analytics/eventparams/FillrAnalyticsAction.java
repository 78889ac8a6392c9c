/*
 * Each constant carries the text sent as an event's Action, which getValue returns for
 * AnalyticsEvent.setAction.
 */
package com.quatalor.analytics.eventparams;

/**
 * Actions of analytics events, by the text sent.
 */
public enum FillrAnalyticsAction {
    WEB_FORM_FILLED("Web Form Filled"),
    ABANDONMENT_REPORT("Abandonment Report"),
    INFIELD_SHOWN("Infield Shown"),
    /**
     * The in-app save pair sends "Save Confirmed", not the constant's name.
     */
    INAPP_SAVE_CONFIRMED("Save Confirmed"),
    INAPP_SAVE_CANCELED("Save Canceled"),
    ANDROID_SETTINGS_ENABLE("Autofill Service Enabled"),
    ANDROID_SETTINGS_DISABLE("Autofill Service Disabled");

    private final String mValue;

    FillrAnalyticsAction(String value) {
        mValue = value;
    }

    public String getValue() {
        return mValue;
    }
}
