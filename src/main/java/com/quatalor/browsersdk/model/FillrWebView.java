package com.quatalor.browsersdk.model;

import android.os.Looper;
import android.webkit.WebView;

/**
 * A host browser's WebView as the SDK sees it: runs script in its page and carries the JS bridge.
 * Two wrappers of the same WebView are equal.
 */
public class FillrWebView {

    /**
     * Name of the bridge object in the page; the widget script calls window.PopNativeInterface.
     */
    public static final String JS_INTERFACE_NAME = "PopNativeInterface";

    private final WebView mWebView;
    private boolean mWidgetInjected;
    private String mViewId;

    public FillrWebView(WebView webView) {
        mWebView = webView;
    }

    public WebView getWebView() {
        return mWebView;
    }

    /**
     * Runs the script in the current page; a call from another thread is posted to the view's.
     */
    public void loadJavascript(final String js) {
        if (js == null || js.isEmpty()) {
            return;
        }
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    loadJavascript(js);
                }
            });
            return;
        }
        mWebView.evaluateJavascript(js, null);
    }

    /**
     * Takes effect from the next page load.
     */
    public void setJSInterface(JSNativeInterface bridge) {
        mWebView.removeJavascriptInterface(JS_INTERFACE_NAME);
        mWebView.addJavascriptInterface(bridge, JS_INTERFACE_NAME);
    }

    /**
     * Makes sure the page can run the widget; the bridge set by setJSInterface stays across loads.
     */
    public void setFillrJSClient() {
        mWebView.getSettings().setJavaScriptEnabled(true);
    }

    public void addJavascriptInterface(Object object, String name) {
        mWebView.addJavascriptInterface(object, name);
    }

    public void setWidgetInjected() {
        mWidgetInjected = true;
    }

    public boolean isWidgetInjected() {
        return mWidgetInjected;
    }

    public void setViewId(String viewId) {
        mViewId = viewId;
    }

    public String getViewId() {
        return mViewId;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof FillrWebView && ((FillrWebView) other).mWebView == mWebView;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(mWebView);
    }
}
