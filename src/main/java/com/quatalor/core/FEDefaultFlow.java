/*
 * Supplies the default UI behaviour behind the UIFlow interface. Each method either passes its
 * work to the default tutorial or the dialog helper, or reads and writes a shared preference flag.
 * The tutorial shows when the profile store is empty or the seen flag is unset, and marking it
 * complete writes to the same default shared preferences.
 */
package com.quatalor.core;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CompoundButton;

import com.quatalor.browsersdk.model.FillrGoogleProfileInfo;
import com.quatalor.embedded.browsersdk.FETutorialDefault;

import net.nordedex.ProfileStore_;
import net.nordedex.helper.DialogUtil;

/**
 * Class that handles the default UI implementation
 *
 */

public class FEDefaultFlow implements UIFlow {

    /**
     * A resource id of 0 means there is no approve footer to inflate.
     */
    private static final int NO_FOOTER_RESOURCE = 0;

    @Override
    public void showTour(BaseActionbarActivity activity, FillrGoogleProfileInfo info, DialogInterface.OnDismissListener listener) {
        new FETutorialDefault(activity, info).showTour(listener);
    }

    @Override
    public int getFormApproveFooter() {
        return NO_FOOTER_RESOURCE;
    }

    @Override
    public void onFormApproveFooterTapped(Activity activity, View view) {
        //Should never happen if getFormApproveFooter is 0
    }

    @Override
    public void showFillDialog(Activity activity, String title, String message, String fillButtonText, String cancelButtonText, DialogInterface.OnClickListener fillListener, DialogInterface.OnClickListener cancelListener, CompoundButton.OnCheckedChangeListener checkListener) {
        DialogUtil.showFillDialog(activity, title, message, fillButtonText, cancelButtonText, fillListener, cancelListener, checkListener);
    }

    @Override
    public boolean shouldShowTutorial(Context context) {
        ProfileStore_ profileStore = ProfileStore_.getInstance_(context);
        // Either condition is enough on its own, so an empty profile brings the tutorial back even
        // after it was seen; the flag defaults to false when it is absent.
        return profileStore.isEmpty() || !PreferenceManager.getDefaultSharedPreferences(context).getBoolean("com_quatalor_ebates_tutorial_seen",false);
    }

    @Override
    public void markTutorialAsComplete(Context context) {
        FETutorialDefault.markTutorialAsCompleted(PreferenceManager.getDefaultSharedPreferences(context));
    }

}
