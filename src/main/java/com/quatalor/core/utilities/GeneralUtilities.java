/*
 * Static helpers for the screens: package and Play services checks, build flavour, showing and
 * hiding the keyboard, finding an account e-mail, adding the sign-up e-mail to the profile,
 * styling sign-up fields, and confirming before opening a link. They share no state beyond their
 * constants.
 */
package com.quatalor.core.utilities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.quatalor.browsersdk.utilities.FillrUtils;
import com.quatalor.core.BuildConfig;
import com.quatalor.core.R;
import com.quatalor.core.validator.ValidationRule;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.nordedex.ProfileStore;
import net.nordedex.helper.Utils;
import net.nordedex.schema.Element;
import net.nordedex.schema.ProfileManager;

/**
 * Helpers shared by the screens.
 */
public final class GeneralUtilities {

    private static final String PLAY_SERVICES_PACKAGE = "com.google.android.gms";
    // Developer keys of partner browsers that hand over only their package name; none yet.
    private static final Map<String, String> DEV_KEYS_BY_PACKAGE = Collections.emptyMap();

    private GeneralUtilities() {
    }

    /**
     * True when Google Play services is installed and enabled on the device.
     */
    public static boolean isGooglePlayServiceEnabled(Context context) {
        try {
            // A package that is not installed throws NameNotFoundException; one that is installed
            // but disabled returns false through its enabled flag.
            return context.getPackageManager().getApplicationInfo(PLAY_SERVICES_PACKAGE, 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isPackageInstalled(String packageName, Context context) {
        return FillrUtils.isPackageInstalled(packageName, context);
    }

    public static boolean isDolphinFlavour() {
        // Any flavour whose name contains "dolphin", in any letter case, matches.
        return BuildConfig.FLAVOR.toLowerCase().contains("dolphin");
    }

    public static String getDevKeyBasedOnPackage(String packageName) {
        return DEV_KEYS_BY_PACKAGE.get(packageName);
    }

    public static void hideKeyboard(Activity activity) {
        Utils.hideKeyboard(activity);
    }

    public static void showKeybard(final Context context, final View view) {
        if (view == null) {
            return;
        }
        // Focus is taken first; the keyboard request is posted so it runs after this pass of the
        // view's message queue.
        view.requestFocus();
        view.post(new Runnable() {
            @Override
            public void run() {
                ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
                        .showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    /**
     * An e-mail address of an account on the device, to suggest at sign-up; "" when none.
     */
    public static String getEmailAddress(Context context) {
        try {
            // Returns the first account name that matches the e-mail pattern; without permission
            // to read accounts the result is "".
            for (Account account : AccountManager.get(context).getAccounts()) {
                if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
                    return account.name;
                }
            }
        } catch (SecurityException e) {
            return "";
        }
        return "";
    }

    /**
     * Adds the sign-up e-mail to the profile's e-mail list: into the first entry when it is
     * empty, else as a new entry, unless the list holds it already. The caller stores the profile.
     */
    public static void storeSignUpEmailAddress(Context context, String email, ProfileManager profileManager,
                                               ProfileStore profileStore) {
        Element emails = profileStore.getSchema().getElement("ContactDetails.Emails");
        // An invalid e-mail, or a schema without the e-mail list, leaves the profile untouched;
        // the address is trimmed only after it is validated.
        if (!ValidationRule.isEmailValid(email) || emails == null) {
            return;
        }
        email = email.trim();
        List<Element> entries = profileManager.readAllArrayElemetsForNameSpace(emails.getFirstChildElement());
        for (Element entry : entries) {
            if (email.equalsIgnoreCase(profileStore.getData(entry.getPathKey() + ".Address"))) {
                return;
            }
        }
        if (!entries.isEmpty()) {
            String firstAddress = profileStore.getData(entries.get(0).getPathKey() + ".Address");
            // The first entry is reused only when its address is null or blank; otherwise a new
            // entry is added.
            if (firstAddress == null || firstAddress.trim().isEmpty()) {
                profileStore.setData(entries.get(0).getPathKey() + ".Address", email);
                return;
            }
        }
        // The return value is taken as the new entry count, so subtracting 1 gives the added
        // entry's index, e.g. 2 gives Email[1].
        int index = profileManager.addNamespaceToProfile(emails, false) - 1;
        profileStore.setData("ContactDetails.Emails.Email[" + index + "].Address", email);
    }

    /**
     * Styles a sign-up field like the profile fields: label from its hint, the app's colours
     * and font.
     */
    public static void setMaterialTextProperties(Context context, MaterialEditText editText) {
        // The label is copied from the hint only when one is set; it is always shown, even before
        // any typing.
        if (editText.getHint() != null) {
            editText.setFloatingLabelText(editText.getHint());
        }
        editText.setFloatingLabelAlwaysShown(true);
        editText.setTextColor(context.getResources().getColor(R.color.com_quatalor_listview_profile_text));
        editText.setMetTextColor(context.getResources().getColor(R.color.com_quatalor_listview_profile_text));
        editText.setFloatingLabelTextColor(context.getResources().getColor(R.color.com_quatalor_txt_color_secondary));
        editText.setBaseColor(context.getResources().getColor(R.color.com_quatalor_teal_text_color));
        editText.setPrimaryColor(context.getResources().getColor(R.color.com_quatalor_listview_profile_underline_active));
        editText.setMetHintTextColor(context.getResources().getColor(R.color.com_quatalor_listview_profile_hint));
        editText.setUnderlineColor(context.getResources().getColor(R.color.com_quatalor_listview_profile_underline_inactive));
        // TextView.setTextSize(float) uses sp, so the text follows the user's font scale.
        editText.setTextSize(16.0f);
        FontUtility.getInstance().setCustomFont(context, FontUtility.FONT_TYPE.ROBOTO_REGULAR, false, editText);
    }

    /**
     * Asks before leaving the app to open url in a browser.
     */
    public static void showDownloadDialog(final Activity activity, final String url) {
        // Nothing is shown for a null URL or for a missing or finishing activity, since a dialog
        // cannot be attached to a finishing window.
        if (activity == null || activity.isFinishing() || url == null) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.open_link_title)
                .setMessage(activity.getString(R.string.open_link_message, url))
                .setPositiveButton(R.string.open_link_open, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // With no app to handle ACTION_VIEW the dialog just closes, and
                            // nothing else is reported.
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        } catch (ActivityNotFoundException e) {
                            dialog.dismiss();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
