/*
 * Opens a chooser for a mail intent addressed to the support address. The subject carries the
 * version name, and the body ends in a signature built from the profile's first and last name, the
 * version and the device. If no app can take the intent, a short toast is shown instead.
 */
package com.quatalor.infopages;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import com.quatalor.BuildConfig;
import com.quatalor.R;
import com.quatalor.core.BaseActionbarActivity;

import net.nordedex.ProfileStore;

/**
 * A message to support in the user's mail app, signed with the user's name and the app and device
 * versions.
 */
public class Feedback {

    private final Context mContext;
    private final ProfileStore mProfileStore;

    public Feedback(Context context, ProfileStore profileStore) {
        mContext = context;
        mProfileStore = profileStore;
    }

    public void startContactUsActivity() {
        if (mContext instanceof BaseActionbarActivity) {
            ((BaseActionbarActivity) mContext).setLaunchedInAppActivity();
        }
        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + mContext.getString(R.string.feedback_email)));
        mail.putExtra(Intent.EXTRA_SUBJECT, mContext.getString(R.string.feedback_subject) + " (" + BuildConfig.VERSION_NAME + ")");
        mail.putExtra(Intent.EXTRA_TEXT, "\n\n\n--\n" + name() + "\nApp " + BuildConfig.VERSION_NAME
                + "\n" + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")");
        Intent chooser = Intent.createChooser(mail, mContext.getString(R.string.feedback_chooser_title));
        // Starting an activity from a context that is not an activity needs a new task, so the
        // flag is added only then.
        if (!(mContext instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            mContext.startActivity(chooser);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(mContext, "Sorry, could not perform request", Toast.LENGTH_SHORT).show();
        }
    }

    private String name() {
        String first = mProfileStore != null ? mProfileStore.getData("PersonalDetails.FirstName") : null;
        String last = mProfileStore != null ? mProfileStore.getData("PersonalDetails.LastName") : null;
        // Missing parts become empty and the result is trimmed. A first name of Ana alone gives
        // Ana, and no name at all gives an empty line.
        return ((first != null ? first : "") + " " + (last != null ? last : "")).trim();
    }
}
