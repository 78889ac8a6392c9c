/*
 * Drives an in-field autofill prompt by registering a widget listener and a JavaScript bridge on a
 * tracked web view, then injecting the widget when each page finishes. A focused field runs the
 * widget's checkFields script. fillrJNICheckFields sends the reported fields to an external
 * mapping service and shows the prompt when mappings come back. Bridge callbacks hop to the UI
 * thread through the parent activity before touching the web view or starting the service. Several
 * prompt hooks are no-ops here.
 */
package com.quatalor.browsersdk.model;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.quatalor.browsersdk.Fillr;
import com.quatalor.browsersdk.analytics.FillrAnalyticsEvents;
import com.quatalor.browsersdk.analytics.FillrAnalyticsManager;

import org.json.JSONException;
import org.json.JSONObject;

public class InFieldAutofillPrompt extends FillrBasePrompt {

    public InFieldAutofillPrompt(Fillr fillr, FillrAnalyticsManager analyticsManager) {
        mFillr = fillr;
    }

    @Override
    public void onTrackWebView(FillrWebView webView) {
        // Replaces any listener already set on the shared widget; download results are ignored,
        // and only injection triggers initializeWidget.
        FillrWidget widget = mFillr.getFillrWidget();
        if (widget != null) {
            widget.setWidgetListener(new FillrWidget.FillrWidgetListener() {
                @Override
                public void onWidgetDownloaded(String widgetJavaScript) {
                    return;
                }

                @Override
                public void onWidgetInjected(FillrWebView webView){
                    initializeWidget(webView);
                }
            });
            widget.download();
        }
        // The bridge is attached even when no widget exists, so JavaScript callbacks reach this
        // prompt regardless.
        webView.setJSInterface(new JSNativeInterface(this));

    }

    @Override
    public void onInjectJSInterface(FillrWebView webView){
        webView.setJSInterface(new JSNativeInterface(this));
    }

    @Override
    public void onPageFinished(FillrWebView webView) {
        mFillr.getFillrWidget().inject(webView);
        // Marks the page as new; the flag is sent with later mapping requests.
        this.isNewPage = true;
    }

    @Override
    public void onUrlChanged(String newDomain) {
        return;
    }

    @Override
    public void setEnabled(boolean enabled, boolean downloadWidget) {
        return;
    }

    @Override
    public void setVisibility(Fillr.ToolbarViewVisibility visibility) {
        return;
    }

    @Override
    public Fillr.FillrAutofillPromptMode getMode() {
        return null;
    }

    @Override
    public void onFieldFocused() {
        return;
    }

    @Override
    public void showPrompt() {
        // Runs in the current Fillr web view, which is looked up at call time rather than taken
        // from onTrackWebView.
        mFillr.getFillrWebView().loadJavascript("PopWidgetInterface.showPrompt();");
    }

    @Override
    public void fillrJNISetFields(String JSONFields) {
        mFillr.startProcess(JSONFields, mFillr.getFillrWebView());
    }

    @Override
    public void fillrJNISetFillResult(String JSONResults) {
        return;
    }

    @Override
    public void fillrJNISetValues(String fields, String values) {
        super.fillrJNISetValues(fields, values);
    }

    @Override
    public void fillrJNIFieldFocused(final String JSONFields) {
        // JavaScript bridge calls arrive off the UI thread, so web view work is posted to it.
        mFillr.getParentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FillrWebView fillrWebView = mFillr.getFillrWebView();
                // The try/catch keeps the call harmless when the widget script has not been
                // injected yet.
                fillrWebView.loadJavascript("try { PopWidgetInterface.checkFields(); } catch (e) { console.log('Cannot check fields until widget is injected'); }");
                mFillr.trackEvent(FillrAnalyticsEvents.FillrInFieldButtonShown);
            }
        });
    }

    @Override
    public void fillrJNIFieldBlurred(String JSONFields) {
        return;
    }

    @Override
    public void fillrJNICheckFields(final String JSONFields) {
        mFillr.getParentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Do the request
                ResultReceiver receiver = new ResultReceiver(new Handler()) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        JSONObject mappingResult;
                        try {
                            // Unparseable mappings JSON is only printed, and the prompt stays
                            // hidden.
                            mappingResult = new JSONObject(resultData.getString("mappings"));
                            if (hasFields(mappingResult)) {
                                showPrompt();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                };

                Intent newIntent = new Intent("com.quatalor.service.MappingRequestService");
                FillrIntentBuilder fillrIntentBuilder = mFillr.getIntentBuilder();
                // Without an intent builder there is no target package, so no request is sent and
                // no tap event is tracked.
                if (fillrIntentBuilder != null) {
                    newIntent.setPackage(fillrIntentBuilder.getFillrCorePackageName());

                    newIntent.putExtra("receiver", receiver);
                    fillrIntentBuilder.setIntentExtras(newIntent);
                    newIntent.putExtra("com.quatalor.jsonfields", JSONFields);
                    newIntent.putExtra("com.quatalor.isnewpage", isNewPage);
                    mFillr.getParentActivity().startService(newIntent);
                    mFillr.trackEvent(FillrAnalyticsEvents.FillrInFieldButtonTapped);
                }

            }
        });
    }

    @Override
    public void fillrJNISetWidgetVersion(String widgetVersion) {
        mFillr.setWidgetVersion(widgetVersion);
    }

    @Override
    public void fillrJNIFormMutation(String formData) {
        return;
    }
}
