package com.quatalor.core;

/**
 * An enum that define pre-defined environments
 */
public enum FillrEnv {
    /**
     * Constants are referenced by qualified name: an enum constant cannot use a static field by
     * simple name. The qualified form compiles because these are compile-time constants.
     */
    PROD(true, "UA-XXXXXXXX-1", "UA-XXXXXXXX-2", false, FillrEnv.CAMPAIGN_MONITOR_PROD),
    QA(true, "UA-YYYYYYYY-1", "UA-YYYYYYYY-2", true, FillrEnv.CAMPAIGN_MONITOR_DEV),
    DEV(true, "UA-YYYYYYYY-1", "UA-YYYYYYYY-2", true, FillrEnv.CAMPAIGN_MONITOR_DEV);

    /**
     * Only specify the target environment here
     */
    public static final FillrEnv env = FillrEnv.PROD;

    // google maps web services base url
    public final static String GOOGLE_MAPS_API = "https://maps.googleapis.com/maps/api";

    /**
     * Keep both as literal static final Strings. The constants above read them before the rest of
     * the static fields are initialised, so they must stay compile-time constants.
     */
    private static final String CAMPAIGN_MONITOR_PROD = "subscribers/CAMPAIGN_MONITOR_PROD_LIST_ID.json";
    private static final String CAMPAIGN_MONITOR_DEV = "subscribers/CAMPAIGN_MONITOR_DEV_LIST_ID.json";

    //system base url prefix
    private static final String mCampaignMonitorBaseUrl = "https://api.createsend.com/api/v3.1";

    /**
     * Internal def.
     */
    private String mBaseUrl = "https://api.quatalor.com";

    private boolean isTracking = false;
    /**
     * Defines google analysis ID for android.
     */
    private String mUAFillrApp = null;

    /**
     * Defines google analysis ID for javascript.
     */
    private String mUABrowserSDK = null;

    /**
     * Indicates if analytics engines are from internal domains or external domains
     */
    private boolean isInternalRequest = true;

    private String mCampaignMonitor = null;

    /**
     * A new enum constructor
     * @param tracking whether tracking is enabled
     * @param UAFillrApp google analysis ID for android
     * @param UABrowserSDK google analysis ID for javascript
     * @param isInternalRequest whether analytics engines are from internal domains
     * @param campaignMonitor the campaign monitor subscribers path
     */
    FillrEnv(boolean tracking, String UAFillrApp, String UABrowserSDK, boolean isInternalRequest, String campaignMonitor){
        this.isTracking = tracking;
        this.mUAFillrApp = UAFillrApp;
        this.mUABrowserSDK = UABrowserSDK;
        this.isInternalRequest = isInternalRequest;
        this.mCampaignMonitor = campaignMonitor;
    }

    public boolean getTrackingStatus() {
        return isTracking;
    }

    public boolean isInternalRequest() {
        return isInternalRequest;
    }

    public String getUAFillrApp() {
        return mUAFillrApp;
    }

    public String getUABrowserSDK() {
        return mUABrowserSDK;
    }

    /**
     * Same for every environment, because the constructor never sets mBaseUrl.
     */
    public String getBaseUrl() {
        return mBaseUrl;
    }

    public String getCampaignMonitorBaseUrl() {
        return mCampaignMonitorBaseUrl;
    }
}
