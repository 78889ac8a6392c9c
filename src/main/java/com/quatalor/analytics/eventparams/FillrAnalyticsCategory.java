/*
 * Each constant carries the text sent as an event's Category, read through getValue.
 */
package com.quatalor.analytics.eventparams;

/**
 * Categories of analytics events, by the text sent.
 */
public enum FillrAnalyticsCategory {
    /**
     * FILL sends "FILLEXT", not its constant name.
     */
    FILL("FILLEXT"),
    ABANDONMENT("Abandonment"),
    INFIELD_CHIP("Infield Chip"),
    INAPP_SAVE("In-App Save"),
    OS_SETTINGS("OS Settings");

    private final String mValue;

    FillrAnalyticsCategory(String value) {
        mValue = value;
    }

    public String getValue() {
        return mValue;
    }
}
