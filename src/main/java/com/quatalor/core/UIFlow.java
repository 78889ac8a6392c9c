/*
 * Declares the UI hooks a flow must supply: a fill dialog with fill, cancel and checkbox
 * callbacks, tutorial state kept per Context, a tour with a dismiss listener, and a form-approval
 * footer given as an int with a tap handler.
 */
package com.quatalor.core;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CompoundButton;

import com.quatalor.browsersdk.model.FillrGoogleProfileInfo;

public interface UIFlow
{
  void showFillDialog(Activity activity, String title, String message, String fillButtonText, String cancelButtonText, DialogInterface.OnClickListener fillListener, DialogInterface.OnClickListener cancelListener, CompoundButton.OnCheckedChangeListener checkListener);
  
  boolean shouldShowTutorial(Context context);
  
  void markTutorialAsComplete(Context context);
  
  void showTour(BaseActionbarActivity activity,FillrGoogleProfileInfo googleProfile, DialogInterface.OnDismissListener listener);
  
  int getFormApproveFooter();
  
  void onFormApproveFooterTapped(Activity activity, View view);
}
