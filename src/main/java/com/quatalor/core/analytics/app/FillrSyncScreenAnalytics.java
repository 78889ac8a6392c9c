/*
 * Records profile sync events: sendEvent maps SYNC_IMPORT (0) and SYNC_EXPORT (1) to events on the
 * sync screen, and passes any other id to the base class, which only logs an error.
 */
package com.quatalor.core.analytics.app;

import android.content.Context;

import com.quatalor.analytics.AnalyticsEvent;
import com.quatalor.core.BuildConfig;
import com.quatalor.core.analytics.FillrAnalyticsServiceBuilder;
import com.quatalor.core.analytics.FillrScreenBaseAnalytics;

public class FillrSyncScreenAnalytics extends FillrScreenBaseAnalytics {
    
    public static final int SYNC_IMPORT = 0;
    public static final int SYNC_EXPORT = 1;
    
    
    public FillrSyncScreenAnalytics(Context ctx) {
        super(ctx);
    }

    @Override
    public void sendEvent(int methodId) {
        
        switch (methodId) {
        case SYNC_IMPORT: syncImport();
            break;
        case SYNC_EXPORT: syncExport();
            break;
        default:
            super.sendEvent(methodId);
        }
    }
    
    /**
     * Tracks user when importing the profile
     */
    private void syncImport(){

        // The import and export events differ only in their action. Both carry the app's version
        // name as the embedded SDK version.
        AnalyticsEvent event= new AnalyticsEvent();
        event.setScreen("SYNC SCREEN");
        event.setCategory("SYNC");
        event.setAction("IMPORT");
        event.setEmbeddedSdkVersion(BuildConfig.VERSION_NAME);
        // A fresh service is requested on every send, so the key and package name reflect the
        // Fillr singleton at that moment.
        FillrAnalyticsServiceBuilder.build().sendEvent(mContext, event);
    }

    /**
     * Tracks user when user exports the profile
     */
    private void syncExport(){

        AnalyticsEvent event = new AnalyticsEvent();
        event.setScreen("SYNC SCREEN");
        event.setCategory("SYNC");
        event.setAction("EXPORT");
        event.setEmbeddedSdkVersion(BuildConfig.VERSION_NAME);
        FillrAnalyticsServiceBuilder.build().sendEvent(mContext, event);
    }
    
    
}
