/*
 * Records PIN screen analytics events. sendEvent maps ids 0 to 4 to five event builders, and logs
 * unknown ids itself rather than calling the base class. The authentication store given to the
 * constructor is read only by pinScreenAuth, to choose its label. The last three events share the
 * sign-up screen name and PIN_ACTIVITY category and differ only in action and label.
 */
package com.quatalor.core.analytics.sdk;

import android.content.Context;
import android.util.Log;

import com.quatalor.analytics.AnalyticsEvent;
import com.quatalor.core.BuildConfig;
import com.quatalor.core.analytics.FillrAnalyticsServiceBuilder;
import com.quatalor.core.analytics.FillrScreenBaseAnalytics;

import net.nordedex.preferences.AuthenticationStore_;

public class FillrPinScreenAnalytics extends FillrScreenBaseAnalytics {

    public final static int pinScreenInit = 0;
    public final static int pinScreenAuth = 1;
    public final static int pinScreenInitSDK = 2;
    public final static int create1stPin = 3;
    public final static int createConfirmPin = 4;

    private final static String mActivityDefault = "PIN_ACTIVITY_DEFAULT";
    private static final String mSDKSignUpScreen = "SDK-SignUp Pin Screen";
    /**
     * Package-private and may be null; pinScreenAuth checks for null before reading it.
     */
    AuthenticationStore_ mAuthStore = null;


    public FillrPinScreenAnalytics(Context ctx, AuthenticationStore_ auth) {
        super(ctx);
        mAuthStore = auth;
    }

    @Override
    public void sendEvent(int methodId) {
        switch (methodId) {
            case pinScreenInit:
                pinScreenInit();
                break;
            case pinScreenAuth:
                pinScreenAuth();
                break;
            case pinScreenInitSDK:
                pinScreenInitSDK();
                break;
            case create1stPin:
                create1stPin();
                break;
            case createConfirmPin:
                createConfirmPin();
                break;
            default:
                // Logs the same message the base class would, tagged with the runtime class name.
                Log.e(this.getClass().getSimpleName(), "Error - Please check analytics method");
        }
    }

    /**
     * Tracks user pin page when initializing sdk
     */
    private void pinScreenInit(){
        
        AnalyticsEvent event = new AnalyticsEvent();
        // Shares the screen name with pinScreenAuth but uses the PIN_ACTIVITY category instead of
        // FILLAPP_AUTH.
        event.setScreen("SDK Pin Screen");
        event.setCategory("PIN_ACTIVITY");
        event.setAction("LOGIN");
        event.setLabel("SDK SignUp Screen");
        event.setEmbeddedSdkVersion(BuildConfig.VERSION_NAME);
        FillrAnalyticsServiceBuilder.build().sendEvent(mContext, event);
        
    }

    /**
     * Tracks user when pin screen is viewed
     */
    private void pinScreenAuth(){
        String label= "PIN_OFF";
        // The label stays PIN_OFF when there is no store. It becomes PIN_ON only when a store is
        // present and its getEncrptedPin returns null.
        if(mAuthStore != null && mAuthStore.getEncrptedPin() == null){
            label = "PIN_ON";
        }
        AnalyticsEvent event= new AnalyticsEvent();
        event.setScreen("SDK Pin Screen");
        event.setCategory("FILLAPP_AUTH");
        event.setAction("LOGIN");
        event.setLabel(label);
        event.setEmbeddedSdkVersion(BuildConfig.VERSION_NAME);
        FillrAnalyticsServiceBuilder.build().sendEvent(mContext, event);

    }

    /**
     * Tracks user when the sdk sign up pin entry is viewed
     */
    private void pinScreenInitSDK(){

        AnalyticsEvent event = new AnalyticsEvent();
        // This and the next two events use the same sign-up screen constant, so their order is
        // told apart by the action.
        event.setScreen(mSDKSignUpScreen);
        event.setCategory("PIN_ACTIVITY");
        event.setAction("Pin Entry View");
        event.setLabel("Pin Entry View");
        event.setEmbeddedSdkVersion(BuildConfig.VERSION_NAME);
        FillrAnalyticsServiceBuilder.build().sendEvent(mContext, event);

    }

    /**
     * Tracks first pin entry in sdk
     */
    private void create1stPin(){

        AnalyticsEvent event = new AnalyticsEvent();
        event.setScreen(mSDKSignUpScreen);
        event.setCategory("PIN_ACTIVITY");
        // Event 1 marks the first PIN entry and event 2 the confirmation entry, as separate
        // events.
        event.setAction("Pin Entry Event 1");
        event.setLabel("Pin Entry Event 1");
        event.setEmbeddedSdkVersion(BuildConfig.VERSION_NAME);
        FillrAnalyticsServiceBuilder.build().sendEvent(mContext, event);
    }

    /**
     * Tracks confirmation pin entry in sdk
     */
    private void createConfirmPin(){
        AnalyticsEvent event = new AnalyticsEvent();
        event.setScreen(mSDKSignUpScreen);
        event.setCategory("PIN_ACTIVITY");
        event.setAction("Pin Entry Event 2");
        event.setLabel("Pin Entry Event 2");
        event.setEmbeddedSdkVersion(BuildConfig.VERSION_NAME);
        FillrAnalyticsServiceBuilder.build().sendEvent(mContext, event);

    }

}
