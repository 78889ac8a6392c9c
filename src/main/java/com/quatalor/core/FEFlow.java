package com.quatalor.core;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CompoundButton;

import com.quatalor.browsersdk.model.FillrGoogleProfileInfo;

/**
 * Developers can overwrite methods in this class to have specific UI control.
 * e.g if you want to show a custom UI version of the tutorial, overwriting showTour() with your own code.
 * All methods should always call there parent flow's method to ensure the embedded logic isn't missed.
 *
 */

public class FEFlow implements UIFlow {

    /**
     * Every method forwards to this flow, and no null check is made, so a null flow fails on the
     * first call. Overrides should still call the parent method so the embedded logic runs.
     */
    private FEDefaultFlow flow;

    public FEFlow(FEDefaultFlow flow){
        this.flow = flow;
    }

    @Override
    public void showTour(BaseActionbarActivity activity, FillrGoogleProfileInfo info, DialogInterface.OnDismissListener listener) {
        flow.showTour(activity, info, listener);
    }

    @Override
    public int getFormApproveFooter() {
        return flow.getFormApproveFooter();
    }

    @Override
    public void onFormApproveFooterTapped(Activity activity, View view) {
        flow.onFormApproveFooterTapped(activity, view);
    }

    @Override
    public void showFillDialog(Activity activity, String title, String message, String fillButtonText, String cancelButtonText, DialogInterface.OnClickListener fillListener, DialogInterface.OnClickListener cancelListener, CompoundButton.OnCheckedChangeListener checkListener) {
        flow.showFillDialog(activity, title, message, fillButtonText, cancelButtonText, fillListener, cancelListener, checkListener);
    }

    @Override
    public boolean shouldShowTutorial(Context context) {
        return flow.shouldShowTutorial(context);
    }

    @Override
    public void markTutorialAsComplete(Context context) {
        flow.markTutorialAsComplete(context);
    }
}
