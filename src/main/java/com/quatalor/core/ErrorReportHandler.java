package com.quatalor.core;

import android.content.Context;

import com.bugsnag.android.BeforeNotify;
import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Configuration;

/**
 * Class that handles crash reporting in the SDK.
 *
 * ErrorReportHandler provides methods for crash reporting and setup methods.
 * initProvider needs to be called before the class can be used.
 *
 */
public class ErrorReportHandler {

    /**
     * Only one subscriber is held; registering replaces the previous one.
     */
    private static ErrorReportListener mErrorReportListener = null;

    /**
     * Initialize the crash reporting provider.
     * This needs to be called before the class can be used.
     */
    public static void initProvider(Context context){
        // The Bugsnag token comes from a string resource. Frames in the listed packages are
        // treated as project code.
        Configuration config = new Configuration(context.getString(R.string.bugsnag_token));

        Bugsnag.init(context, config);
        Bugsnag.setProjectPackages("com.quatalor", "net.nordedex");

        // Returning false drops the report. FillrException.shouldReport decides for each
        // exception, and a null error is always sent.
        Bugsnag.beforeNotify(new BeforeNotify() {
            @Override
            public boolean run(com.bugsnag.android.Error error) {
                if (error != null) {
                    Throwable e = error.getException();
                    return FillrException.shouldReport(e);
                }

                return true;
            }
        });
    }

    /**
     * Provide a subscriber to handle the error reporting
     */
    public static void registerSubscriber(ErrorReportListener errorReportListener){

        mErrorReportListener = errorReportListener;
    }

    /**
     * Unregister the subscriber.
     * Useful if the subscriber is an activity and is no longer needed.
     */
    public static void unregisterSubscriber(){

        mErrorReportListener = null;
    }

    /**
     * With a subscriber registered, reports go only to it and never to Bugsnag.
     */
    public static void reportException(String message){

        if (mErrorReportListener != null) {
            mErrorReportListener.reportException(message);
        } else {
            Bugsnag.notify(new FillrException(message));
        }
    }

    /**
     * The exception is wrapped in FillrException on both paths.
     */
    public static void reportException(Exception e){

        if (mErrorReportListener != null) {
            mErrorReportListener.reportException(new FillrException(e));
        } else {
            Bugsnag.notify(new FillrException(e));
        }
    }

    public interface ErrorReportListener {

        void reportException(String message);
        void reportException(Exception e);
    }
}
