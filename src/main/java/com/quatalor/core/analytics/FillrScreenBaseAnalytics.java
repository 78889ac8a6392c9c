/*
 * Base for the screen analytics classes: it holds the Context used when sending events and logs an
 * error for method ids that a subclass leaves unhandled.
 */
package com.quatalor.core.analytics;

import android.content.Context;
import android.util.Log;

public abstract class FillrScreenBaseAnalytics {
    
    protected Context mContext = null;

    public FillrScreenBaseAnalytics(Context ctx) {
        mContext = ctx;
    }

    public void sendEvent(int methodId) {
        Log.e(this.getClass().getSimpleName(), "Error - Please check analytics method");
    }
}
