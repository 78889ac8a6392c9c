// Stand-in for the crash analytics SDK's SignUpEvent, which is not served: a sign-up to report.
package com.crashlytics.android.answers;

public class SignUpEvent {
    private String mMethod;
    private boolean mSuccess;

    public SignUpEvent putMethod(String method) {
        mMethod = method;
        return this;
    }

    public SignUpEvent putSuccess(boolean success) {
        mSuccess = success;
        return this;
    }

    @Override
    public String toString() {
        return "SignUpEvent{method=" + mMethod + ", success=" + mSuccess + "}";
    }
}
