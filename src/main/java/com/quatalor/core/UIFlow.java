package com.quatalor.core;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CompoundButton;

import com.quatalor.browsersdk.model.FillrGoogleProfileInfo;

/**
 * UI steps the core triggers without fixing their look: the fill prompt, the first-run tutorial
 * and tour, and the form-approval footer.
 */
public abstract interface UIFlow
{
  public abstract void showFillDialog(Activity paramActivity, String siteTitle, String imageFrameName, String imageSrc, String _noText, DialogInterface.OnClickListener _onNoClicked, DialogInterface.OnClickListener _onYesClicked, CompoundButton.OnCheckedChangeListener _onCheckboxSelected);
  
  public abstract boolean shouldShowTutorial(Context paramContext);
  
  /**
   * Pairs with shouldShowTutorial.
   */
  public abstract void markTutorialAsComplete(Context paramContext);
  
  public abstract void showTour(BaseActionbarActivity activity,FillrGoogleProfileInfo googleProfile, DialogInterface.OnDismissListener paramOnDismissListener);
  
  int getFormApproveFooter();
  
  void onFormApproveFooterTapped(Activity activity, View view);
}
