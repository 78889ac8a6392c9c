/*
 * Static builders that create and show AlertDialogs and return them already showing, so callers
 * can dismiss them later. Most go through the private builder, which always sets the message and
 * sets a title only when one is given. The list, PIN and sync dialogs build their own. The
 * single-button overloads of showGenericDialog end in the variant that takes cancelable, and
 * showConfirmationDialog uses the two-button form with the platform's OK and Cancel texts.
 */
package net.nordedex.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.quatalor.core.R;
import com.quatalor.sync.helper.PinEntryDialogHelper;

/**
 * The app's alert dialogs. A null listener lets its button just close the dialog.
 */
public final class DialogUtil {

    private DialogUtil() {
    }

    /**
     * onConfirm is called for the positive button only; the negative one cancels.
     */
    public static AlertDialog showConfirmationDialog(Context context, String title, String message,
                                                     DialogInterface.OnClickListener onConfirm) {
        // Cancel gets no listener, and the dialog stays cancelable, so neither Cancel nor the back
        // key reaches onConfirm.
        return showGenericDialog(context, title, message, context.getString(android.R.string.ok),
                context.getString(android.R.string.cancel), onConfirm, null);
    }

    /**
     * The negative button is shown only when negativeText is given.
     */
    public static AlertDialog showGenericDialog(Context context, String title, String message,
                                                String positiveText, String negativeText,
                                                DialogInterface.OnClickListener positive,
                                                DialogInterface.OnClickListener negative) {
        // positive may be null. Cancelability is left at the builder's default here, unlike the
        // single-button overloads, which set it explicitly.
        AlertDialog.Builder builder = builder(context, title, message).setPositiveButton(positiveText, positive);
        if (negativeText != null) {
            builder.setNegativeButton(negativeText, negative);
        }
        return builder.show();
    }

    public static AlertDialog showGenericDialog(Context context, String title, String message, String buttonText,
                                                DialogInterface.OnClickListener listener) {
        // Defaults to cancelable, so the back key can close the dialog without calling listener.
        return showGenericDialog(context, title, message, buttonText, listener, true);
    }

    public static AlertDialog showGenericDialog(Context context, String title, String message, String buttonText,
                                                DialogInterface.OnClickListener listener, boolean cancelable) {
        return builder(context, title, message)
                .setPositiveButton(buttonText, listener)
                .setCancelable(cancelable)
                .show();
    }

    public static AlertDialog showGenericDialogNonCancellable(Context context, String title, String message,
                                                              String buttonText,
                                                              DialogInterface.OnClickListener listener) {
        // Back cannot close this dialog, so its one button is the only way out unless code
        // dismisses the returned dialog.
        return showGenericDialog(context, title, message, buttonText, listener, false);
    }

    /**
     * The fill prompt. With a checkListener it shows a "don't notify me again" box, checked
     * meaning do not notify.
     */
    public static AlertDialog showFillDialog(Activity activity, String title, String message, String fillButtonText,
                                             String cancelButtonText, DialogInterface.OnClickListener fillListener,
                                             DialogInterface.OnClickListener cancelListener,
                                             CompoundButton.OnCheckedChangeListener checkListener) {
        AlertDialog.Builder builder = builder(activity, title, message).setPositiveButton(fillButtonText, fillListener);
        if (cancelButtonText != null) {
            builder.setNegativeButton(cancelButtonText, cancelListener);
        }
        if (checkListener != null) {
            // The checkbox is the dialog's whole custom view and starts unchecked. Its state is
            // not kept here: checkListener receives every toggle, so the caller must remember the
            // last value.
            CheckBox doNotNotify = new CheckBox(activity);
            doNotNotify.setText(R.string.fill_dialog_do_not_notify);
            doNotNotify.setOnCheckedChangeListener(checkListener);
            builder.setView(doNotNotify);
        }
        return builder.show();
    }

    /**
     * which is the index of the item picked.
     */
    public static AlertDialog showListviewDialog(Context context, String title, String[] items,
                                                 DialogInterface.OnClickListener onItemSelected) {
        // Picking an item calls onItemSelected with its index and closes the dialog. There are no
        // buttons, so back is the only other way out.
        return new AlertDialog.Builder(context).setTitle(title).setItems(items, onItemSelected).show();
    }

    /**
     * A PIN keypad; the listener gets the PIN on the fourth digit and closes the dialog.
     */
    public static AlertDialog showImportProfileAuthDialog(Context context,
                                                          PinEntryDialogHelper.PinEntryDialogListener listener) {
        // Inflated without a parent, because the dialog becomes the view's container once setView
        // is applied.
        View view = LayoutInflater.from(context).inflate(R.layout.com_quatalor_dialog_pin_entry, null);
        // Built with create rather than show, so PinEntryDialogHelper gets the view and the dialog
        // before the dialog appears.
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(view)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        new PinEntryDialogHelper(view, listener, dialog);
        dialog.show();
        return dialog;
    }

    public static AlertDialog showSyncDialog(Context context, int layoutResId) {
        // The layout is inflated by the dialog from its resource id, and the OK button only closes
        // the dialog.
        return new AlertDialog.Builder(context)
                .setView(layoutResId)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * A null or empty title leaves the dialog without a title area rather than an empty one.
     */
    private static AlertDialog.Builder builder(Context context, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage(message);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        return builder;
    }
}
