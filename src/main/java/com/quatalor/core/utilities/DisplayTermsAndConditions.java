/*
 * Shows a terms page in a WebView with a progress bar. It loads only http or https urls on the
 * terms host, and it calls the listener's onClose when a page links to a url with the close
 * prefix. The three-argument constructor sets up the WebView, its url filter and the progress
 * handler. The Intent constructor and the loadURL methods then put urls into that same WebView.
 */
package com.quatalor.core.utilities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.quatalor.core.ErrorReportHandler;
import com.quatalor.core.R;

public class DisplayTermsAndConditions {

    private Context mContext = null;
    private WebView mWebView = null;
    private DisplayTermsAndConditionsListener listener = null;

    /**
     * Each navigation starts blocked (result true) and loads in place only when its host is
     * exactly the terms host. A url starting with the close prefix stays blocked and calls
     * onClose.
     */
    private class FillrWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean result = true; // true keeps the url from loading in this WebView
            try {
                if (url != null) {
                    if (url.startsWith("fillr")) {
                        result = true;
                        listener.onClose();
                    } else {
                        Uri uri = Uri.parse(url);
                        // A url with no host makes getHost return null, so equals throws
                        // NullPointerException; the catch reports it and the url stays blocked.
                        if (uri.getHost().equals("www.terms.example")) {
                            result = false; // same domain, let the WebView load it
                        }
                    }
                }
            } catch (NullPointerException e){
                ErrorReportHandler.reportException(e);
                e.printStackTrace();
            }
            return result;
        }
    }

    public interface DisplayTermsAndConditionsListener {
        public void onClose();
    }

    public DisplayTermsAndConditions(Context context, View view,
                                     DisplayTermsAndConditionsListener l) {
        final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.webViewProgress);
        // Sets the bar's scale to 0–100, the range onProgressChanged reports.
        progressBar.setMax(100);

        mWebView = (WebView) view.findViewById(R.id.f_webview);
        mWebView.setWebViewClient(new FillrWebViewClient());
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);

        listener = l;
        mContext = context;
        mWebView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // At 100 the bar hides. Any lower value shows it again if hidden, so a later page
                // load also shows progress.
                if (progress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    if (progressBar.getVisibility() == View.GONE) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    progressBar.setProgress(progress);
                }
            }
        });
    }

    // Decode the terms and conditions uri and load into WebView.
    public DisplayTermsAndConditions(Context context, View view,
                                     DisplayTermsAndConditionsListener l, Intent intent) {
        this(context, view, l);

        // A null result here leaves the WebView empty: this happens with no intent, no data uri,
        // or a url off the terms host.
        String url = getIntentUrl(intent);
        if (url != null) {
            mWebView.loadUrl(url);
        }
    }

    public void loadURL(Intent intent) {
        String url = getIntentUrl(intent);
        if (url != null) {
            mWebView.loadUrl(url);
        }
    }

    public void loadURL(String url) {
        if (url != null) {
            mWebView.loadUrl(url);
        }
    }

    private String getIntentUrl(Intent intent) {
        String resultUrl = null;
        if (intent != null) {
            Uri uri = intent.getData();
            if (uri != null) {
                String url = uri.toString();
                if (url != null) {
                    url = url.replace("fillrweb" + mContext.getPackageName(), "http");
                    Uri target = Uri.parse(url);
                    String scheme = target.getScheme();
                    // Both checks ignore case. Any other scheme, or any other host, returns null.
                    if (("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                            && "www.terms.example".equalsIgnoreCase(target.getHost())) {
                        resultUrl = url;
                    }
                }
            }
        }
        return resultUrl;
    }
}
