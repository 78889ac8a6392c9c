/*
 * Forwards the fields, values and focus callbacks from page JavaScript to the FillrBasePrompt
 * given at construction. Only those three methods carry @JavascriptInterface, so setImpl, which
 * does nothing, isn't reachable from the page.
 */
package com.quatalor.browsersdk.model;

import android.webkit.JavascriptInterface;

/**
 * Javacscript Interface external facing API for the dolphin event system
 */

public class FillrBaseJSInterface implements DolphinFillrJSNativeInterface {
    /**
     * Every callback dereferences this prompt, so it must be non-null.
     */
    private FillrBasePrompt mPrompt;

    public FillrBaseJSInterface(FillrBasePrompt prompt) {
        this.mPrompt = prompt;
    }

    @Override
    @JavascriptInterface
    public void setFields(String fieldsJSONString) {
        mPrompt.fillrJNISetFields(fieldsJSONString);
    }

    @Override
    @JavascriptInterface
    public void setValues(String fieldsJSONString, String valuesJSONString) {
        mPrompt.fillrJNISetValues(fieldsJSONString, valuesJSONString);
    }

    @Override
    @JavascriptInterface
    public void fieldFocused(String fillrIDString) {
        mPrompt.fillrJNIFieldFocused(fillrIDString);
    }

    @Override
    public void setImpl(DolphinFillrJSNativeInterface impl) {
    }
}
