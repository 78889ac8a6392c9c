/*
 * Static helpers for two pieces of UI: a fixed save-password alert and a tooltip anchored above a
 * given view. The alert's buttons have null listeners, so each one only closes it. The tooltip's
 * close button marks the tutorial completed before dismissing, and its action button runs the
 * caller's listener.
 */
package com.quatalor.browsersdk.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;

import com.quatalor.browsersdk.EmbeddedBrowser;
import com.quatalor.browsersdk.R;
import com.quatalor.browsersdk.tooltip.SimpleTooltip;

public class FillrDialogHelper {

    public static void showSaveToProfilePrompt(Context context) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // Set the dialog title
        builder.setTitle("Save Password?");

        // Set the dialog icon
        builder.setIcon(R.drawable.com_quatalor_icon_keyboard_sdk);

        // Set the dialog message
        builder.setMessage("Do you want Fillr Secure Autofill to remember this password");

        // Add the buttons
        builder.setPositiveButton("Save", null);
        builder.setNegativeButton("No thanks", null);

        // Create the AlertDialog
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Returns the tooltip, already shown, so the caller can dismiss it. An outside touch also
     * dismisses it, but unlike the close button it does not mark the tutorial completed.
     */
    public static SimpleTooltip showToolbarToolTip(final Activity context, View parent, View.OnClickListener onClickListener) {

        final View view = context.getLayoutInflater().inflate(
                R.layout.com_quatalor_autofill_ebates_helper_bubble, null);

        final View closeButton = view.findViewById(R.id.com_quatalor_ebates_btn_close);
        final View actionButton = view.findViewById(R.id.com_quatalor_ebates_button);

        // contentView takes the inflated layout and the id of the text view that receives the text
        // resource.
        final SimpleTooltip tooltip = new SimpleTooltip.Builder(context)
                .contentView(view, R.id.txt_try_ebates)
                .anchorView(parent)
                .text(R.string.com_quatalor_ebates_try_new_tooltip)
                .gravity(Gravity.TOP)
                .animated(false)
                .showArrow(false)
                .margin(0f)
                .transparentOverlay(true)
                .dismissOnInsideTouch(false)
                .dismissOnOutsideTouch(true)
                .build();

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EmbeddedBrowser.markTutorialAsCompleted(context);
                tooltip.dismiss();
            }
        });

        // Only the caller's listener runs here, so this button does not dismiss the tooltip
        // itself.
        actionButton.setOnClickListener(onClickListener);

        tooltip.show();
        return tooltip;
    }

}
