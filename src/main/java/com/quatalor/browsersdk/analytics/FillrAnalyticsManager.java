/*
 * Builds and sends analytics events for the SDK. createEvent stamps each new event with the
 * developer key and device state. sendEvent, timeEvent and trackEvent forward to the
 * FillrAnalyticsService obtained in the constructor. trackEvent routes fill-result events to
 * FillrFillResults, which calls back into createEvent and sendEvent. Every other
 * FillrAnalyticsEvents value becomes an event carrying that value's screen, category and action.
 */
package com.quatalor.browsersdk.analytics;

import android.content.Context;

import com.quatalor.analytics.AnalyticsEvent;
import com.quatalor.analytics.FillrAnalyticsService;
import com.quatalor.analytics.metrics.FillrAPI;
import com.quatalor.browsersdk.Fillr;
import com.quatalor.browsersdk.FillrAuthenticationStore;
import com.quatalor.browsersdk.model.FillrIntentBuilder;
import com.quatalor.browsersdk.utilities.FillrUtils;

public class FillrAnalyticsManager {
    private FillrAnalyticsService mAnalyticsService;

    private String mFillrDevKey = null;
    private Context mContext = null;

    public FillrAnalyticsManager(Context context, String devKey) {
        mContext = context;
        mFillrDevKey = devKey;


        Fillr fillr = Fillr.getInstance();
        // mAnalyticsService is set only when Fillr.getInstance() is non-null at construction.
        // sendEvent, timeEvent and trackEvent all call it, so they need a Fillr instance to have
        // existed when this manager was built.
        if(fillr != null) {
            FillrIntentBuilder builder = fillr.getIntentBuilder();

            mAnalyticsService = FillrAnalyticsService.getInstance(mFillrDevKey, builder.getFillrCorePackageName() );
        }
    }

    public String getClientID() {
        return FillrAPI.getInstance(mContext, mFillrDevKey).getDistinctId();
    }

    public void sendEvent(AnalyticsEvent analyticsEvent) {
            mAnalyticsService.sendEvent(mContext, analyticsEvent);
    }


    public void trackEvent(FillrAnalyticsEvents analyticsEvent, String... extraValue) {
        trackEvent(analyticsEvent, -1, extraValue);
    }

    /**
     * Only FillrFillResult reads extraValue; every other event ignores the extras.
     */
    public void trackEvent(FillrAnalyticsEvents analyticsEvent, int position, String... extraValue) {
        switch (analyticsEvent) {
            case FillrFillResult:
                sendFillResult(extraValue);
                break;

            default:
                dispatchTrackedEvent(analyticsEvent);
        }
    }

    /**
     * Every event built here, including those made by FillrAbandonmentTracking and
     * FillrFillResults, carries the dev key and the fields set in additionalInfo.
     */
    public AnalyticsEvent createEvent() {
        AnalyticsEvent analyticsEvent = new AnalyticsEvent();
        analyticsEvent.setDevKey(mFillrDevKey);
        additionalInfo(analyticsEvent);
        return analyticsEvent;
    }

    private void dispatchTrackedEvent(FillrAnalyticsEvents analyticsEvent) {
        AnalyticsEvent newEvent = createEvent();
        newEvent.setScreen(analyticsEvent.getScreen());
        newEvent.setCategory(analyticsEvent.getCategory());
        newEvent.setAction(analyticsEvent.getAction());
        mAnalyticsService.sendEvent(mContext, newEvent);
    }


    /**
     * The installed and PIN-modal flags are stored as the strings "true" or "false". The SDK
     * version is a fixed string, not read at run time.
     */
    private void additionalInfo(AnalyticsEvent analyticsEvent) {
        analyticsEvent.setFillrInstalled(Boolean.toString(FillrUtils.isPackageInstalled("com.quatalor", mContext)));
        analyticsEvent.setPinModalShown(Boolean.toString(FillrAuthenticationStore.isPinModalShown(mContext)));
        analyticsEvent.setBrowserSdkVersion("3.5.4");
    }

    public void timeEvent(String eventName) {
        mAnalyticsService.timeEvent(mContext, eventName);
    }

    /**
     * Only the first extra value is used, as the JSON fill report, and null or empty extras send
     * nothing. A new FillrFillResults is made for each call and holds no state beyond this
     * manager.
     */
    private void sendFillResult(String[] extraValue) {
        if (extraValue != null && extraValue.length > 0 ) {
            FillrFillResults fr = new FillrFillResults(this);
            fr.sendReport(extraValue[0]);
        }
    }
}
