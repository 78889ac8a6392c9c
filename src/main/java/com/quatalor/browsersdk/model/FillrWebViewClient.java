/*
 * Hands WebView resource requests and page-load completion to the Fillr singleton, letting it
 * supply its own responses and act once a page finishes.
 */
package com.quatalor.browsersdk.model;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quatalor.browsersdk.Fillr;

public class FillrWebViewClient extends WebViewClient {
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        WebResourceResponse response = Fillr.getInstance().shouldInterceptRequest(view, request);

        // Null from Fillr means it does not handle the request, so the default client decides.
        if (response == null) {
            response = super.shouldInterceptRequest(view, request);
        }

        return response;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        Fillr.getInstance().onPageFinished(view);
    }
}
