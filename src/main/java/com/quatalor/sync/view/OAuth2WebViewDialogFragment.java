/*
 * Runs an OAuth 2 implicit-grant sign-in in a WebView inside a full-screen dialog and watches
 * every navigation for the return URL. When the return URL is reached, catchRedirect reads the
 * token named accessTokenName from the fragment, or else from the query, and finish calls the
 * listener at most once and dismisses the dialog. Cancelling the dialog reports failure through
 * the same finish. The caller sets the public fields before the dialog is created, and the
 * fragment is retained so they survive a configuration change.
 */
package com.quatalor.sync.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Signs the user in to the storage provider in a web page (OAuth 2 implicit grant) and hands the
 * access token from the redirect to the listener, once.
 */
public class OAuth2WebViewDialogFragment extends DialogFragment {

    public interface OnAuthenticationListener {
        void onAuthentication(boolean auth, String value);
    }

    public String authenticationUrl;
    public String returnUrl;
    public String accessTokenName;
    public OnAuthenticationListener listener;

    /**
     * Set on the first answer so the listener never hears twice, for example a redirect followed
     * by the cancel a dismiss can cause.
     */
    private boolean mAnswered = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the fragment, and with it the public fields and mAnswered, across configuration
        // changes.
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_DeviceDefault_Light_NoActionBar);
        // Without a URL, return address or listener the flow cannot run, so the dialog is
        // dismissed without an answer.
        if (authenticationUrl == null || returnUrl == null || listener == null) {
            dismissAllowingStateLoss();
            return dialog;
        }
        WebView webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Both shouldOverrideUrlLoading overloads are handled, for older and newer WebView
        // versions, and onPageStarted checks too, stopping the load once the return URL is seen.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return catchRedirect(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return catchRedirect(request.getUrl().toString());
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (catchRedirect(url)) {
                    view.stopLoading();
                } else {
                    super.onPageStarted(view, url, favicon);
                }
            }
        });
        dialog.setContentView(webView);
        webView.loadUrl(authenticationUrl);
        return dialog;
    }

    /**
     * True when url is the return address; the flow then ends with the token it carries, if any.
     */
    private boolean catchRedirect(String url) {
        // The return URL is matched as a prefix, so the token parameters after it do not affect
        // the match.
        if (url == null || !url.startsWith(returnUrl)) {
            return false;
        }
        Uri uri = Uri.parse(url);
        // The implicit grant puts the token in the fragment; the query is tried only when the
        // fragment has none.
        String token = parameter(uri.getEncodedFragment());
        if (token == null) {
            token = parameter(uri.getEncodedQuery());
        }
        // A return URL without a token, or with an empty one, ends the flow as failed.
        boolean auth = token != null && !token.isEmpty();
        finish(auth, auth ? token : null);
        return true;
    }

    private String parameter(String encodedParameters) {
        if (encodedParameters != null) {
            for (String pair : encodedParameters.split("&")) {
                // eq > 0 skips pairs with no "=" or an empty name.
                int eq = pair.indexOf('=');
                if (eq > 0 && pair.substring(0, eq).equals(accessTokenName)) {
                    // The value is URL-decoded before it is handed to the listener.
                    return Uri.decode(pair.substring(eq + 1));
                }
            }
        }
        return null;
    }

    private void finish(boolean auth, String token) {
        if (!mAnswered) {
            mAnswered = true;
            if (listener != null) {
                listener.onAuthentication(auth, token);
            }
        }
        // Dismisses even when an answer was already given, so the dialog closes in every case.
        dismissAllowingStateLoss();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Closing the dialog by back or outside touch reports failure unless an answer was already
        // given.
        finish(false, null);
    }

    @Override
    public void onDestroyView() {
        // Clears the dismiss message so the retained dialog is not dismissed when its view is torn
        // down on a configuration change.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }
}
