package com.quatalor.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A receiver for form filled broadcasts. Received broadcasts are not processed.
 */
public class FillrFormFilledReceiver extends BroadcastReceiver {
    /**
     * Does nothing: each broadcast is accepted and dropped.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
