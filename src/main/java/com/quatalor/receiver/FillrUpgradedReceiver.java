/*
 * Marks sign-up as completed after this app's own package has been replaced, but only when a PIN
 * has already been set up.
 */
package com.quatalor.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quatalor.core.utilities.AppPreferenceStore;

public class FillrUpgradedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        String data = intent.getDataString();

        // Both values are checked for null first, so the equals and contains calls never run on
        // null; contains matches the package name anywhere in the data URI string.
        if (action != null
                && data != null
                && action.equals(Intent.ACTION_PACKAGE_REPLACED)
                && data.contains(context.getPackageName())) {

            AppPreferenceStore store = new AppPreferenceStore(context);
            if (store.hasPinSetup()) {
                store.markSignUpCompleted(true);
            }
        }
    }
}
