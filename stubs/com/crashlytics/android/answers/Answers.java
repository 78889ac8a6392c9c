// Stand-in for the crash analytics SDK's Answers, which is not served: writes the events to the log instead of sending them.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
    private static final String TAG = "Answers";
    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logSignUp(SignUpEvent event) {
        Log.i(TAG, "logSignUp " + event);
    }
}
