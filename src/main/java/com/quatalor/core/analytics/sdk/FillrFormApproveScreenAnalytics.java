/*
 * Records fill-related analytics events. The constructor fetches the profile store and schema
 * singletons and creates a preference store for the context. sendEvent maps ids 0 to 3 to four
 * event builders, and each sets the forms-filled count as the value. Each builder then calls
 * additionalFillData to add profile completeness, the count again and the version before sending.
 * missingFieldsPrompt is static, needs no instance and adds no completeness data.
 */
package com.quatalor.core.analytics.sdk;

import android.content.Context;

import com.quatalor.analytics.AnalyticsEvent;
import com.quatalor.analytics.eventparams.FillrAnalyticsAction;
import com.quatalor.analytics.eventparams.FillrAnalyticsCategory;
import com.quatalor.analytics.eventparams.FillrAnalyticsScreen;
import com.quatalor.core.BuildConfig;
import com.quatalor.core.analytics.FillrAnalyticsServiceBuilder;
import com.quatalor.core.analytics.FillrScreenBaseAnalytics;
import com.quatalor.core.utilities.AppPreferenceStore;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;
import net.nordedex.schema.Schema_;

public class FillrFormApproveScreenAnalytics extends FillrScreenBaseAnalytics {

    /**
     * Method ids for sendEvent. Any int outside 0 to 3 falls through to the base class error log.
     */
    public static final int initScreen = 0;
    public static final int trackSignUpFill = 1;
    public static final int trackFill = 2;
    public static final int trackFirstTimeFill = 3;

    private ProfileStore mProfileStore;
    private Schema_ mSchema;
    private AppPreferenceStore mPreferenceStore;

    public FillrFormApproveScreenAnalytics(Context ctx) {
        super(ctx);
        // The stores are fetched once here, and each event reads their current values when it is
        // built.
        mProfileStore = ProfileStore_.getInstance_(ctx);
        mSchema = Schema_.getInstance_(ctx);
        mPreferenceStore = new AppPreferenceStore(mContext);
    }

    @Override
    public void sendEvent(int methodId) {

        switch (methodId) {
            case trackSignUpFill:
                trackSignUpFill();
                break;
            case trackFill:
                trackFill();
                break;
            case initScreen:
                initScreen();
                break;
            case trackFirstTimeFill:
                trackFillFirstTimeFill();
                break;
            default:
                super.sendEvent(methodId);
        }
    }

    /**
     * Tracks that a fill has been initiated
     */
    private void initScreen() {

        AnalyticsEvent event = new AnalyticsEvent();
        event.setScreen(FillrAnalyticsScreen.FILL_SCREEN);
        event.setCategory("FILLEXT");
        event.setAction("FILL");
        event.setLabel("Fill Initiated");
        // The count is read at send time and sent as text, for example "12" after twelve recorded
        // fills.
        event.setValue(String.valueOf(mPreferenceStore.getCountOfFormsFilled()));
        additionalFillData(event);
        FillrAnalyticsServiceBuilder.build().sendEvent(mContext, event);

    }

    /**
     * Tracks a fill made during sign up
     */
    private void trackSignUpFill(){
        AnalyticsEvent event = new AnalyticsEvent();
        // The sign-up fill, plain fill and first-time fill events share this screen and the FILL
        // category, and differ only in action and label.
        event.setScreen(FillrAnalyticsScreen.SDK_SIGNUP);
        event.setCategory(FillrAnalyticsCategory.FILL);
        event.setAction("Sign Up Fill");
        event.setLabel("Sign Up Fill");
        event.setValue(String.valueOf(mPreferenceStore.getCountOfFormsFilled()));
        additionalFillData(event);
        FillrAnalyticsServiceBuilder.build().sendEvent(mContext, event);

    }

    /**
     * Tracks form Fill
     */
    private void trackFill(){
        AnalyticsEvent event = new AnalyticsEvent();
        event.setScreen(FillrAnalyticsScreen.SDK_SIGNUP);
        event.setCategory(FillrAnalyticsCategory.FILL);
        event.setAction(FillrAnalyticsAction.WEB_FORM_FILLED);
        event.setValue(String.valueOf(mPreferenceStore.getCountOfFormsFilled()));
        additionalFillData(event);
        FillrAnalyticsServiceBuilder.build().sendEvent(mContext, event);

    }

    /**
     * Tracks firsttime fill
     */
    private void trackFillFirstTimeFill(){
        AnalyticsEvent event = new AnalyticsEvent();
        event.setScreen(FillrAnalyticsScreen.SDK_SIGNUP);
        event.setCategory(FillrAnalyticsCategory.FILL);
        event.setAction("Web Form Filled First Time");
        event.setValue(String.valueOf(mPreferenceStore.getCountOfFormsFilled()));
        additionalFillData(event);
        FillrAnalyticsServiceBuilder.build().sendEvent(mContext, event);
    }

    /**
     * Adds the profile completeness, the fill count and the sdk version to the event
     * @param event the event to complete
     */
    private void additionalFillData(AnalyticsEvent event){
        int totalCountFields = mSchema.getTotalCountFields();
        int countFilledFields = mProfileStore.getProfileDataCount(mSchema);
        // The percentage is computed in float. For example, 10 filled of 40 fields gives 25.0, and
        // 7 of 9 gives about 77.78. A schema with zero fields yields 0 instead of dividing by
        // zero.
        float filledPercentage = totalCountFields > 0 ? countFilledFields * 100.0F / totalCountFields : 0;
        // Math.round on a float returns an int rounded to nearest with halves up, so 77.78 becomes
        // 78.
        int completenessPercentage = Math.round(filledPercentage);
        event.setProfileCompleteness(completenessPercentage);
        // The count is set here as a number as well as by each caller as the string value.
        event.setFormsFilled(mPreferenceStore.getCountOfFormsFilled());
        event.setEmbeddedSdkVersion(BuildConfig.VERSION_NAME);
    }

    /**
     * Static, so callers need no instance or stores. The threshold is sent as the label text, for
     * example "3".
     */
    public static void missingFieldsPrompt(Context context, int missingFieldsThreshold) {
        AnalyticsEvent event = new AnalyticsEvent();
        event.setScreen(FillrAnalyticsScreen.FILL_SCREEN);
        event.setCategory(FillrAnalyticsCategory.FILL);
        event.setAction("Missing Fields Prompt");
        event.setLabel(Integer.toString(missingFieldsThreshold));
        event.setEmbeddedSdkVersion(BuildConfig.VERSION_NAME);
        FillrAnalyticsServiceBuilder.build().sendEvent(context, event);

    }

}
