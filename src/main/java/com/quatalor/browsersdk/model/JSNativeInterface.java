/*
 * Exposes methods that page JavaScript can call once this object is added to a web view; each
 * method forwards its string arguments unchanged to the matching fillrJNI callback of one prompt.
 */
package com.quatalor.browsersdk.model;

import android.webkit.JavascriptInterface;

public class JSNativeInterface {

    private FillrBasePrompt mPrompt;

    /**
     * These methods run on a WebView background thread, so the prompt's handlers must post UI work
     * themselves.
     */
    public JSNativeInterface(FillrBasePrompt prompt) {
        mPrompt = prompt;
    }

    @JavascriptInterface
    public void setFields(String JSONFields) {
        mPrompt.fillrJNISetFields(JSONFields);
    }

    @JavascriptInterface
    public void setFillResult(String JSONResults) {
        mPrompt.fillrJNISetFillResult(JSONResults);
    }

    @JavascriptInterface
    public void setValues(String fields, String values) {
        mPrompt.fillrJNISetValues(fields, values);
    }

    @JavascriptInterface
    public void checkFields(String JSONFields) {
        mPrompt.fillrJNICheckFields(JSONFields);
    }

    /**
     * Page scripts must call fieldFocussed with this exact spelling; it forwards to
     * fillrJNIFieldFocused.
     */
    @JavascriptInterface
    public void fieldFocussed(String JSONFields) {
        mPrompt.fillrJNIFieldFocused(JSONFields);
    }

    @JavascriptInterface
    public void fieldBlurred(String JSONFields) {
        mPrompt.fillrJNIFieldBlurred(JSONFields);
    }

    @JavascriptInterface
    public void setWidgetVersion(String version) {
        mPrompt.fillrJNISetWidgetVersion(version);
    }

    @JavascriptInterface
    public void formMutation(String formData) {
        mPrompt.fillrJNIFormMutation(formData);
    }

}
