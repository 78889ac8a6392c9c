/*
 * Reports an install analytics event when a broadcast carries a "referrer" string extra, using
 * that string as the dev key of a freshly built analytics service.
 */
package com.quatalor.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quatalor.BuildConfig;
import com.quatalor.analytics.AnalyticsEvent;
import com.quatalor.analytics.FillrAnalyticsService;
import com.quatalor.core.analytics.FillrAnalyticsServiceBuilder;

/**
 * A BroadcastReceiver that reports an install event, using the "referrer" extra as the dev key.
 */
public class FillrAnalyticsReceiver extends BroadcastReceiver {

    public FillrAnalyticsReceiver() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent, or one without a referrer extra, is ignored silently and nothing is sent.
        if (intent != null) {
            String referrer = intent.getStringExtra("referrer");

            if (referrer != null) {
                // A new service is built for each broadcast, and the dev key is set before the
                // event is sent.
                FillrAnalyticsService service = FillrAnalyticsServiceBuilder.build();
                service.setDevKey(referrer);

                AnalyticsEvent event = new AnalyticsEvent();
                event.setScreen("Install");
                event.setCategory("FILLAPP_INSTALL");
                event.setAction("INSTALL");
                // The app version comes from the build configuration, so the install event reports
                // the installed build's version name.
                event.setAppVersion(BuildConfig.VERSION_NAME);

                service.sendEvent(context, event);
            }
        }
    }
}
