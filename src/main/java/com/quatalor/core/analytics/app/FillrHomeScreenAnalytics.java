/*
 * Sends one home screen event: sendEvent with DASHBOARD_VIEW_EVENT (0) records a dashboard view,
 * and any other id goes to the base class error log.
 */
package com.quatalor.core.analytics.app;

import android.content.Context;

import com.quatalor.analytics.AnalyticsEvent;
import com.quatalor.core.BuildConfig;
import com.quatalor.core.analytics.FillrAnalyticsServiceBuilder;
import com.quatalor.core.analytics.FillrScreenBaseAnalytics;

public class FillrHomeScreenAnalytics extends FillrScreenBaseAnalytics {
    
    public static final int DASHBOARD_VIEW_EVENT = 0;

    
    public FillrHomeScreenAnalytics(Context ctx) {
        super(ctx);
    }
    
    @Override
    public void sendEvent(int methodId) {
        
        switch (methodId) {
        case DASHBOARD_VIEW_EVENT:   dashboardViewed();
            break;
            default:
            super.sendEvent(methodId);
        }
    }

    /**
     * Tracks user when the dashboard is viewed 
     */
    private void dashboardViewed(){
        // Builds of the fillrEmbedded flavor send nothing here.
        if(!BuildConfig.FLAVOR.equals("fillrEmbedded")) {
            AnalyticsEvent event = new AnalyticsEvent();
            event.setScreen("Home Screen");
            event.setAction("Dashboard View");
            event.setEmbeddedSdkVersion(BuildConfig.VERSION_NAME);
            // The no-argument build takes the key and package name from the current Fillr
            // singleton, or uses nulls when the singleton or its parent activity is missing.
            FillrAnalyticsServiceBuilder.build().sendEvent(mContext, event);
        }
    } 
    
    
    
}
