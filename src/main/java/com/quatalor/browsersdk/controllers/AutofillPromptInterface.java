package com.quatalor.browsersdk.controllers;

import com.quatalor.browsersdk.Fillr;
import com.quatalor.browsersdk.model.FillrWebView;

/**
 * What the SDK hub asks of the prompt that offers autofill on a page (toolbar or in-field).
 */
public interface AutofillPromptInterface {
    FillrWebView getWebViewForId(String uuid);

    void onTrackWebView(FillrWebView webView);

    void onInjectJSInterface(FillrWebView webView);

    void onPageFinished(FillrWebView webView);

    void onUrlChanged(String newDomain);

    void setEnabled(boolean enabled, boolean previousEnabledValue);

    void setVisibility(Fillr.ToolbarViewVisibility visibility);

    Fillr.FillrAutofillPromptMode getMode();

    void onFieldFocused();
}
