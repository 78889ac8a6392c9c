/*
 * Shows a one-time full-screen tour dialog and records in shared preferences that the user has
 * seen it. showTour builds the dialog around a ViewFlipper. The first tap advances to the next
 * page and starts a delayed fade-out. When that fade-out ends, a tour-completed analytics event is
 * sent, the dialog closes, and the Google sign-up can be offered. The nextTapped flag and the
 * dialog field are instance state that is shared between showTour and its click and animation
 * callbacks.
 */
package com.quatalor.embedded.browsersdk;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ViewFlipper;

import com.quatalor.analytics.AnalyticsEvent;
import com.quatalor.analytics.eventparams.FillrAnalyticsScreen;
import com.quatalor.browsersdk.model.FillrGoogleProfileInfo;
import com.quatalor.core.BaseActionbarActivity;
import com.quatalor.core.BuildConfig;
import com.quatalor.core.R;
import com.quatalor.core.analytics.FillrAnalyticsServiceBuilder;
import com.quatalor.core.utilities.GeneralUtilities;

public class FETutorialDefault {
    public FETutorialDefault(BaseActionbarActivity hostingActivity, FillrGoogleProfileInfo googleProfileInfo) {
        this.googleProfileInfo = googleProfileInfo;
        this.hostingActivity = hostingActivity;
        // The tutorial flag is read from and written to the app's default preferences, so any code
        // that checks PREF_KEY_TUTORIAL must use the same store.
        preferences = PreferenceManager.getDefaultSharedPreferences(hostingActivity);
    }

    public static final String PREF_KEY_TUTORIAL = "com_quatalor_ebates_tutorial_seen";

    protected final SharedPreferences preferences;
    protected BaseActionbarActivity hostingActivity;

    /**
     * Once a tap sets this flag it stays true for the life of this object, because showTour never
     * clears it.
     */
    protected boolean nextTapped = false;
    Dialog dialog;
    protected FillrGoogleProfileInfo googleProfileInfo;

    /**
     * Returns the dialog even when it was not shown. The listener runs on any dismissal, including
     * the automatic one after the fade-out and the one caused by a later showTour call.
     */
    public Dialog showTour(DialogInterface.OnDismissListener onDismissListener) {

        //close the tour dialog if it is already open
        if (dialog != null) {
            dialog.dismiss();
        }

        dialog = new Dialog(hostingActivity, android.R.style.Theme_Black_NoTitleBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setWindowAnimations(R.style.tour_dialog_entry_animation);
        }

        dialog.setContentView(R.layout.tour_main_dialog);
        dialog.setOnDismissListener(onDismissListener);

        final ViewFlipper viewFlipper = (ViewFlipper) dialog.findViewById(R.id.tour_view_flipper);
        viewFlipper.setInAnimation(AnimationUtils.loadAnimation(hostingActivity, R.anim.fade_in));
        viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(hostingActivity, R.anim.fade_out));
        viewFlipper.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Later taps skip this block, so the page change and the closing sequence are
                // scheduled only once.
                if (!nextTapped) {
                    nextTapped = true;
                    viewFlipper.showNext();
                    Animation endAnimation = AnimationUtils.loadAnimation(hostingActivity, R.anim.fade_out);
                    endAnimation.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            sendTourCompletedAnalyticEvent(hostingActivity);
                            dialog.dismiss();
                            // The Google sign-up is offered only when Play services are available
                            // and a profile helper was supplied; a null googleProfileInfo skips
                            // this step.
                            if (GeneralUtilities.isGooglePlayServiceEnabled(hostingActivity) && googleProfileInfo != null) {
                                googleProfileInfo.showGoogleSignUp(hostingActivity);
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    // Delays the fade-out by 2600 ms so the next page stays visible before the
                    // dialog closes.
                    endAnimation.setStartOffset(2600);
                    viewFlipper.clearAnimation();
                    viewFlipper.startAnimation(endAnimation);
                }
                // Runs on every tap, not only the first, so the tour counts as seen as soon as the
                // user taps anywhere on the flipper.
                markTutorialAsCompleted(preferences);
            }
        });
        // Showing a dialog for an activity that is no longer active can fail, so the dialog is
        // only created and returned in that case.
        if (hostingActivity.isActive()) {
            dialog.show();
        }

        return dialog;
    }

    protected void sendTourCompletedAnalyticEvent(Context context) {
        AnalyticsEvent event = new AnalyticsEvent();
        event.setScreen(FillrAnalyticsScreen.FILL_SCREEN);
        event.setCategory("Fill Tour");
        event.setAction("Tour Completed");
        event.setEmbeddedSdkVersion(BuildConfig.VERSION_NAME);
        FillrAnalyticsServiceBuilder.build().sendEvent(context, event);
    }

    /**
     * A null preferences object is ignored. apply writes the flag asynchronously, so a read right
     * after this call still sees the in-memory value.
     */
    public static void markTutorialAsCompleted(SharedPreferences mSharedPreferences) {
        if (mSharedPreferences != null) {
            mSharedPreferences.edit().putBoolean(PREF_KEY_TUTORIAL, true).apply();
        }
    }
}
