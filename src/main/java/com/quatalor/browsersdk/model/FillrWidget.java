/*
 * Loads the widget script and caches it, either downloading it in the background or reading it
 * from the parent activity's assets, depending on the configured widget source. It then injects
 * the script into a FillrWebView. download() fills the cache and reports to the main listener.
 * inject() runs the cached script and then, on the main thread, notifies the prompt listener
 * before the main listener. Injection has an effect only after a load has stored the script.
 */
package com.quatalor.browsersdk.model;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.quatalor.browsersdk.Fillr;
import com.quatalor.browsersdk.FillrAuthenticationStore;
import com.quatalor.browsersdk.apiclient.FillrWidgetDownloader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FillrWidget {
    private static final String WIDGET_FILE_NAME = "FillrWidget-Android.js";
    private static final String TAG = "Fillr Widget";
    private Fillr mFillr;
    /**
     * Cached widget script; null until a load succeeds, and reset to null when an asset read
     * fails.
     */
    private String mWidgetJavaScript = null;
    private FillrWidgetListener mWidgetListener;
    /**
     * Second listener, notified of injection before mWidgetListener; download results never go to
     * it.
     */
    private FillrWidgetListener mWidgetListenerPrompt;

    public interface FillrWidgetListener {
        void onWidgetDownloaded(String widgetJavaScript);
        void onWidgetInjected(FillrWebView webView);
    }

    public FillrWidget(Fillr fillr) {
        mFillr = fillr;
    }

    public String getWidgetJavaScript() {
        return mWidgetJavaScript;
    }

    public void setWidgetListener(FillrWidgetListener listener) {
        mWidgetListener = listener;
    }

    public void setWidgetListenerPrompt(FillrWidgetListener listener) {
        mWidgetListenerPrompt = listener;
    }

    public void inject(final FillrWebView webView) {
        // Without a cached script, or with no view, the call is silently skipped; nothing queues
        // the injection for later.
        if (webView != null && mWidgetJavaScript != null) {
            webView.loadJavascript(mWidgetJavaScript);
            webView.setWidgetInjected();

            Handler handler = new Handler(Looper.getMainLooper());

            // Listeners hear of the injection 100 ms later on the main thread, after
            // loadJavascript has been issued.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mWidgetListenerPrompt != null) {
                        mWidgetListenerPrompt.onWidgetInjected(webView);
                    }

                    if (mWidgetListener != null) {
                        mWidgetListener.onWidgetInjected(webView);
                    }
                }
            }, 100);
        }
    }

    public void download() {
        // A cached script is replayed to the listener at once; with no listener set, the script is
        // loaded again even if it is cached.
        if (mWidgetJavaScript != null && mWidgetListener != null) {
            mWidgetListener.onWidgetDownloaded(mWidgetJavaScript);
        } else {
            if (mFillr.getWidgetSource() == FillrAuthenticationStore.WidgetSource.REMOTE)
                getWidgetInfoFromServer();
            else
                getWidgetInfoFromAssets();
        }
    }

    private void getWidgetInfoFromServer() {
        PerformWidgetDownload widgetDownloader = new PerformWidgetDownload(this);
        widgetDownloader.execute();
    }

    private void getWidgetInfoFromAssets() {
        Activity activity = mFillr.getParentActivity();
        // With no parent activity nothing is read and no listener is called.
        if (activity != null)
        {
            InputStream is = null;
            BufferedReader reader = null;
            StringBuilder strBuild = new StringBuilder();
            try {
                is = activity.getAssets().open(WIDGET_FILE_NAME);
                // Buffer the file
                reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine strips line terminators and none are re-added, so the cached script
                    // is joined into one line.
                    strBuild.append(line);
                }

                // Close the readers
                reader.close();
                is.close();
                is = null;
                reader = null;

                mWidgetJavaScript = strBuild.toString();
            } catch (IOException exception) {
                // On a read failure the cache is cleared, and the listener below still gets a null
                // script.
                mWidgetJavaScript = null;
            } finally {
                try {
                    // Close the readers
                    if (is != null) {
                        is.close();
                    }
                    if (reader != null) {
                        reader.close();
                    }
                } catch (IOException exception) {
                    Log.e(FillrWidget.class.toString(), "Could not load the widget");
                }
            }

            if (mWidgetListener != null) {
                mWidgetListener.onWidgetDownloaded(mWidgetJavaScript);
            }
        }
    }

    public boolean widgetAvailable() {
        return mWidgetJavaScript != null && mWidgetJavaScript.length() > 0;
    }

    /**
     * Static nested task holding an explicit widget reference; it fetches the remote script off
     * the main thread and stores it from onPostExecute on the main thread.
     */
    private static class PerformWidgetDownload extends AsyncTask<Void, Void, String> {

        FillrWidget widget;

        PerformWidgetDownload(FillrWidget widget) {
            this.widget = widget;
        }

        @Override
        protected String doInBackground(Void... params) {
            String retVal = null;

            try {
                retVal = FillrWidgetDownloader.getContent("https://cdn.example/widget/android/sdk/FillrWidget-Android.js.gz");
            } catch (Exception e) {
                // Any failure is logged and yields null, which onPostExecute ignores, leaving the
                // cache unchanged and the listener uncalled.
                Log.e(TAG, String.valueOf(e.getMessage()));
            }

            return retVal;

        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);

            if (response != null && widget != null) {
                widget.mWidgetJavaScript = response;
                if (widget.mWidgetListener != null) {
                    widget.mWidgetListener.onWidgetDownloaded(response);
                }
            }
        }
    }


}
