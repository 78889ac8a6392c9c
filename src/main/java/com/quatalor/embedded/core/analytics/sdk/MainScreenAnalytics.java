/*
 * Turns an event id into an analytics event. Ids 2 and 3 become a profile-prompt event built here,
 * and any other id goes to the base class. Each event built here carries the sign-up screen, a
 * fixed category and the embedded version name. It is sent through a newly built analytics service
 * with the context the base class holds.
 */
package com.quatalor.embedded.core.analytics.sdk;

import android.content.Context;

import com.quatalor.analytics.AnalyticsEvent;
import com.quatalor.analytics.FillrAnalyticsConst;
import com.quatalor.analytics.eventparams.FillrAnalyticsScreen;
import com.quatalor.core.BuildConfig;
import com.quatalor.core.analytics.FillrAnalyticsServiceBuilder;
import com.quatalor.core.analytics.FillrScreenBaseAnalytics;

/**
 * Sends the main screen's events: the user skipped (2) or went on from (3) the prompt to take
 * the profile details from their Google account.
 */
public class MainScreenAnalytics extends FillrScreenBaseAnalytics {

    public static final int GOOGLE_INFO_SKIP = 2;
    public static final int GOOGLE_INFO_NEXT = 3;

    public MainScreenAnalytics(Context ctx) {
        super(ctx);
    }

    @Override
    public void sendEvent(int methodId) {
        switch (methodId) {
            case GOOGLE_INFO_SKIP:
                sendGoogleInfoEvent(FillrAnalyticsConst.GOOGLE_INFO_SKIP);
                break;
            case GOOGLE_INFO_NEXT:
                sendGoogleInfoEvent(FillrAnalyticsConst.GOOGLE_INFO_NEXT);
                break;
            default:
                super.sendEvent(methodId);
        }
    }

    private void sendGoogleInfoEvent(String action) {
        AnalyticsEvent event = new AnalyticsEvent();
        event.setScreen(FillrAnalyticsScreen.SDK_SIGNUP);
        event.setCategory(FillrAnalyticsConst.GOOGLE_INFO_CATEGORY);
        event.setAction(action);
        // The action string is used as the label too, so both fields carry the same value for a
        // given choice.
        event.setLabel(action);
        event.setEmbeddedSdkVersion(BuildConfig.VERSION_NAME);
        FillrAnalyticsServiceBuilder.build().sendEvent(mContext, event);
    }
}
