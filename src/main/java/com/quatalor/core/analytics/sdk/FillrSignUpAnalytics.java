/*
 * Records sign-up screen events: sendEvent maps initialisationView (0) to a launch event labelled
 * Step 1 and trackNewSignUp (1) to a user-created event. Other ids go to the base class error log.
 */
package com.quatalor.core.analytics.sdk;

import android.content.Context;

import com.quatalor.analytics.AnalyticsEvent;
import com.quatalor.core.BuildConfig;
import com.quatalor.core.analytics.FillrAnalyticsServiceBuilder;
import com.quatalor.core.analytics.FillrScreenBaseAnalytics;

public class FillrSignUpAnalytics extends FillrScreenBaseAnalytics {

    public final static int initialisationView = 0;
    public final static int trackNewSignUp = 1;

    private static final String SIGN_UPSCREEN = "SDK-SignUp SignUp Screen";

    public FillrSignUpAnalytics(Context ctx) {
        super(ctx);
    }

    @Override
    public void sendEvent(int methodId) {
        switch (methodId) {
            case initialisationView:
                initialisationView();
                break;
            case trackNewSignUp:
                trackNewSignUp();
                break;
            default:
                super.sendEvent(methodId);
        }
    }

    /**
     * Tracks user when the app launches the signup screen
     */
    private void initialisationView(){
    
        AnalyticsEvent event= new AnalyticsEvent();
        // The launch event uses the FILLAPP_LAUNCH category with action SIGN_UP, so it is grouped
        // apart from the sign-up completion event below.
        event.setScreen("Signup Screen");
        event.setCategory("FILLAPP_LAUNCH");
        event.setAction("SIGN_UP");
        event.setLabel("Step 1");
        event.setEmbeddedSdkVersion(BuildConfig.VERSION_NAME);
        FillrAnalyticsServiceBuilder.build().sendEvent(mContext, event);
    }

    /**
     * Tracks user when the new user has been created
     */
    private void trackNewSignUp(){

        AnalyticsEvent event= new AnalyticsEvent();
        // The screen, category, action and label here are all literals. The action and label share
        // the same text.
        event.setScreen("SDK SignUp Screen");
        event.setCategory("Signup_ACTIVITY_DEFAULT");
        event.setAction("User Signed Up");
        event.setLabel("User Signed Up");
        event.setEmbeddedSdkVersion(BuildConfig.VERSION_NAME);
        // As with every event in these classes, the service is built fresh through the no-argument
        // build from the current Fillr singleton.
        FillrAnalyticsServiceBuilder.build().sendEvent(mContext, event);
    }
}
