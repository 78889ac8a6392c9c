/*
 * Keeps one boolean in the default shared preferences that records whether the privacy notice was
 * accepted, and shows that notice as a dialog that only its two buttons can close. The flag
 * becomes true only through markedPrivacyPolicyAsRead, and the dialog never calls it itself.
 */
package com.quatalor.core.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.quatalor.core.R;

/**
 * The notice of how the app uses the user's data, and whether the user has accepted it.
 */
public class PrivacyPolicyDialog {

    private static final String KEY_PRIVACY_POLICY_READ = "F_PRIVACY_POLICY_READ";

    private AlertDialog mDialog;

    public static boolean isPrivacyPolicyAsRead(Context context) {
        // False until the flag has been written, so a fresh install counts as not accepted.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_PRIVACY_POLICY_READ, false);
    }

    public static void markedPrivacyPolicyAsRead(Context context) {
        // commit writes synchronously, so the flag is on disk when this returns.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY_PRIVACY_POLICY_READ, true).commit();
    }

    /**
     * listener gets BUTTON_POSITIVE for accept and BUTTON_NEGATIVE for decline; recording the
     * answer is its job.
     */
    public void showDialogForPrivacyPolicy(Activity activity, DialogInterface.OnClickListener listener) {
        // A finishing activity cannot host a new dialog, so in that case nothing is shown.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // Only one notice stays on screen, because a second call replaces the first.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        // Because the dialog is not cancelable, back and outside touches leave it open, and the
        // listener always receives one of the two buttons.
        mDialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.privacy_policy_title)
                .setMessage(Html.fromHtml(activity.getString(R.string.privacy_policy_message)))
                .setPositiveButton(R.string.privacy_policy_accept, listener)
                .setNegativeButton(R.string.privacy_policy_decline, listener)
                .setCancelable(false)
                .show();
        // The message view exists only after show(). Setting LinkMovementMethod on it makes the
        // links in the HTML message tappable.
        TextView message = (TextView) mDialog.findViewById(android.R.id.message);
        if (message != null) {
            message.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
}
