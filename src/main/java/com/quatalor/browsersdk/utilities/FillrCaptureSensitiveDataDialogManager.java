/*
 * Shows the save-password or save-credit-card dialog when the post-processor asks for one, and
 * broadcasts the user's answer back. The constructor registers PromptReceiver for the prompt
 * action on the parent activity's local broadcast manager. Each accepted prompt inflates a dialog
 * whose two answer buttons send is_password, do_not_ask_again and save_to_profile. isShowingAlert
 * and donotAskAgain are shared across prompts and reset on dismissal. unregister must run while
 * getParentActivity still returns the activity.
 */
package com.quatalor.browsersdk.utilities;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatalor.browsersdk.Fillr;
import com.quatalor.browsersdk.R;

public class FillrCaptureSensitiveDataDialogManager {

    /**
     * These keys must match those read by CaptureSensitiveDataPostProcessor.
     */
    private static final String EXTRA_KEY_IS_PASSWORD = "is_password";
    private static final String EXTRA_KEY_SAVE_TO_PROFILE = "save_to_profile";
    private static final String EXTRA_KEY_DO_NOT_ASK_AGAIN = "do_not_ask_again";

    private Fillr mFillr;
    private PromptReceiver mPromptReceiver;
    /**
     * True from the moment a dialog is built until it is dismissed, and prompts arriving meanwhile
     * are dropped rather than queued. For example, when a password prompt and a card prompt arrive
     * together, only the password dialog appears.
     */
    private boolean isShowingAlert = false;
    /**
     * Checkbox state for the open dialog. It is reset on dismissal so each new dialog starts with
     * the flag off.
     */
    private boolean donotAskAgain = false;

    public FillrCaptureSensitiveDataDialogManager(Fillr fillr) {
        mFillr = fillr;
        // With a null Fillr nothing is registered, and unregister then does nothing.
        if (mFillr != null) {
            mPromptReceiver = new PromptReceiver();
            IntentFilter promptFilter = new IntentFilter("com.quatalor.service.CaptureFieldsMappingService.SensitiveData");
            // LocalBroadcastManager.getInstance uses the application context, so registering
            // through the activity reaches the same manager the post-processor broadcasts on.
            LocalBroadcastManager.getInstance(mFillr.getParentActivity()).
                    registerReceiver(mPromptReceiver, promptFilter);
        }
    }

    /**
     * Stops the prompts; called while the parent activity is still set, when it is destroyed.
     */
    public void unregister() {
        if (mPromptReceiver != null) {
            LocalBroadcastManager.getInstance(mFillr.getParentActivity()).unregisterReceiver(mPromptReceiver);
        }
    }

    private class PromptReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {

            if (!isShowingAlert) {
                isShowingAlert = true;
                LayoutInflater inflater = (LayoutInflater) mFillr.getParentActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View viewCreated = inflater.inflate(R.layout.f_dialog_capture_password, null);
                ContextThemeWrapper ctw = new ContextThemeWrapper(mFillr.getParentActivity(), R.style.com_quatalor_browser_sdk_transparent_dialog);
                final Dialog dialog = new Dialog(ctw, R.style.f_dialog);
                dialog.setContentView(viewCreated);

                Bundle extras = intent.getExtras();
                // Missing extras count as a card prompt, since isPasswordPrompt is then false.
                final boolean isPasswordPrompt = extras != null && extras.getBoolean(EXTRA_KEY_IS_PASSWORD);


                TextView titleTextView = (TextView) viewCreated.findViewById(R.id.title_textview);
                titleTextView.setText(mFillr.getParentActivity().getResources().getString(isPasswordPrompt ? R.string.capture_value_prompt_save_password : R.string.capture_value_prompt_save_credit_card));
                TextView detailsTextView = (TextView) viewCreated.findViewById(R.id.details_textview);
                detailsTextView.setText(mFillr.getParentActivity().getResources().getString(isPasswordPrompt ? R.string.capture_value_prompt_save_password_details : R.string.capture_value_prompt_save_credit_card_details));
                // Closing sends no answer. The held values stay held and the prompt flags are
                // unchanged, so a later prompt can show the dialog again.
                final View closeButton = viewCreated.findViewById(R.id.crose_button);
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                View dontAskAgainView = viewCreated.findViewById(R.id.dont_ask_again_view);
                final ImageView dontAskAgainCheckbox = (ImageView) viewCreated.findViewById(R.id.dont_ask_again_checkbox);
                dontAskAgainView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Each tap flips the flag and swaps the checkbox image to match it.
                        donotAskAgain = !donotAskAgain;
                        if (donotAskAgain) {
                            dontAskAgainCheckbox.setImageResource(R.drawable.icon_fillr_checkbox_on);
                        } else {
                            dontAskAgainCheckbox.setImageResource(R.drawable.icon_fillr_checkbox_off);
                        }
                    }
                });

                Button noThanksButton = (Button) viewCreated.findViewById(R.id.no_thanks_button);
                noThanksButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Sends a refusal with the current checkbox state, then dismisses.
                        Intent localIntent = new Intent("com.quatalor.service.CaptureFieldsMappingService.SensitiveDataSave");
                        Bundle extras = new Bundle();
                        extras.putBoolean(EXTRA_KEY_IS_PASSWORD, isPasswordPrompt);
                        extras.putBoolean(EXTRA_KEY_DO_NOT_ASK_AGAIN, donotAskAgain);
                        extras.putBoolean(EXTRA_KEY_SAVE_TO_PROFILE, false);
                        localIntent.putExtras(extras);
                        LocalBroadcastManager.getInstance(mFillr.getParentActivity()).sendBroadcast(localIntent);

                        dialog.dismiss();
                    }
                });

                Button saveButton = (Button) viewCreated.findViewById(R.id.save_button);
                saveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        // Sends save_to_profile=true together with the checkbox state.
                        Intent localIntent = new Intent("com.quatalor.service.CaptureFieldsMappingService.SensitiveDataSave");
                        Bundle extras = new Bundle();
                        extras.putBoolean(EXTRA_KEY_IS_PASSWORD, isPasswordPrompt);
                        extras.putBoolean(EXTRA_KEY_DO_NOT_ASK_AGAIN, donotAskAgain);
                        extras.putBoolean(EXTRA_KEY_SAVE_TO_PROFILE, true);
                        localIntent.putExtras(extras);
                        LocalBroadcastManager.getInstance(mFillr.getParentActivity()).sendBroadcast(localIntent);

                    }
                });

                // Dismissal by any route, whether close, either button, back or an outside touch,
                // clears the guard so the next prompt can show.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        isShowingAlert = false;
                        donotAskAgain = false;
                    }
                });

                dialog.show();
            }
        }
    }
}
