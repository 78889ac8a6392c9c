/*
 * Drives the toolbar form of the autofill prompt. When a web view is tracked, it downloads the
 * widget script, and each time the widget is injected it asks the page to check its fields. The
 * page calls back through the fillrJNI methods. fillrJNICheckFields sends the field list to the
 * mapping service on the main thread, and the reply sets whether the toolbar manager shows
 * fillable fields. Focus, URL, enable and visibility changes are passed on to the toolbar manager
 * or to mFillr, which this prompt shares with its base class.
 */
package com.quatalor.browsersdk.model;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.util.Log;

import com.quatalor.browsersdk.Fillr;
import com.quatalor.browsersdk.FillrToolbarManager;
import com.quatalor.browsersdk.analytics.FillrAnalyticsEvents;
import com.quatalor.browsersdk.apiclient.FillrMappingServiceClient;

import org.json.JSONException;
import org.json.JSONObject;

public class ToolbarAutofillPrompt extends FillrBasePrompt {

    /**
     * Toolbar controller that is told about focus, URL changes, visibility and whether the page
     * has fillable fields.
     */
    private FillrToolbarManager mFillrToolbarManager;
    /**
     * Client used only to decide what the toolbar shows; it is built in the constructor and
     * rebuilt in sendRequestForToolbarDisplay if it is null.
     */
    private FillrMappingServiceClient mClient;

    /**
     * The inherited mFillr must be set before the mapping client is built, because the client is
     * given that same instance.
     */
    public ToolbarAutofillPrompt(Fillr fillr, FillrToolbarManager fillrToolbarManager) {
        this.mFillr = fillr;
        this.mFillrToolbarManager = fillrToolbarManager;
        mClient = new FillrMappingServiceClient(mFillr);
    }

    /**
     * Registers a widget listener so that each injection runs initializeWidget, then starts the
     * download. The JS interface is attached to the tracked view even when there is no widget.
     */
    @Override
    public void onTrackWebView(FillrWebView trackedWebview) {
        FillrWidget widget = mFillr.getFillrWidget();
        if(widget != null) {
            widget.setWidgetListenerPrompt(new FillrWidget.FillrWidgetListener() {
                @Override
                public void onWidgetDownloaded(String widgetJavaScript) {
                    // Loaded successfully. Nothing to do here.
                }

                @Override
                public void onWidgetInjected(FillrWebView webView) {
                    initializeWidget(webView);
                }
            });
            widget.download();
        }
        trackedWebview.setJSInterface(new JSNativeInterface(this));
    }

    /**
     * Gives the view a fresh interface object bound to this prompt, so page script can reach the
     * fillrJNI methods below.
     */
    @Override
    public void onInjectJSInterface(FillrWebView webView) {
        webView.setJSInterface(new JSNativeInterface(this));
    }

    /**
     * After each page load the JS client is set and the widget is injected again, and the
     * inherited isNewPage flag is raised.
     */
    @Override
    public void onPageFinished(FillrWebView webView) {
        webView.setFillrJSClient();
        mFillr.getFillrWidget().inject(webView);
        isNewPage = true;
    }

    @Override
    public void onUrlChanged(String newDomain) {
        if (mFillrToolbarManager != null)
            mFillrToolbarManager.urlChanged(newDomain);
    }

    /**
     * Analytics fire only on a change: enabling after being disabled sends FillrToolbarEnabled,
     * and disabling after being enabled sends FillrToolbarDisabled. Repeating the same value only
     * sets visibility again.
     */
    @Override
    public void setEnabled(boolean enabled, boolean previousEnabledValue) {
        if (enabled) {
            mFillr.setToolbarVisibility(Fillr.ToolbarViewVisibility.VISIBLE);
            if(!previousEnabledValue) {
                mFillr.trackEvent(FillrAnalyticsEvents.FillrToolbarEnabled);
            }
        } else {
            mFillr.setToolbarVisibility(Fillr.ToolbarViewVisibility.INVISIBLE);
            if(previousEnabledValue) {
                mFillr.trackEvent(FillrAnalyticsEvents.FillrToolbarDisabled);
            }
        }
    }

    /**
     * Any value other than VISIBLE hides the toolbar.
     */
    @Override
    public void setVisibility(Fillr.ToolbarViewVisibility visibility) {
        mFillrToolbarManager.setToolbarVisible(visibility == Fillr.ToolbarViewVisibility.VISIBLE);
    }

    @Override
    public Fillr.FillrAutofillPromptMode getMode() {
        return Fillr.FillrAutofillPromptMode.TOOLBAR;
    }

    @Override
    public void onFieldFocused() {
        mFillrToolbarManager.fieldFocused();
    }

    // region Fillr javascript-native interface implementation
    // ------------------------------------------------------------------
    @Override
    public void fillrJNISetFields(String json) {
        // The parsed JSON only decides the branch; startProcess always receives the raw string.
        // With a view_id, it also receives whatever getWebViewForId returns for that id.
        try {
            JSONObject mappingMeta = new JSONObject(json);
            if(mappingMeta.has("view_id")) {
                String viewId = mappingMeta.getString("view_id");
                FillrWebView currWebview = getWebViewForId(viewId);
                mFillr.startProcess(json, currWebview);
            } else {
                mFillr.startProcess(json);
            }
        } catch (Exception e) {
            // Any failure, including malformed JSON, is logged under the base class tag and
            // dropped, so the page gets no answer.
            Log.e("FillrBasePrompt", e.getMessage());
        }
    }

    @Override
    public void fillrJNISetFillResult(String jsonFillResult) {
        mFillr.trackEvent(FillrAnalyticsEvents.FillrFillResult, jsonFillResult);
    }

    /**
     * Focus reports from the page are ignored in toolbar mode.
     */
    @Override
    public void fillrJNIFieldFocused(String json) {
    }

    @Override
    public void fillrJNISetWidgetVersion(String version) {
        mFillr.setWidgetVersion(version);
    }

    /**
     * A form change on the page makes the matching web view report its fields again. The lookup
     * and the script call run on the UI thread, and nothing happens when there is no parent
     * activity.
     */
    @Override
    public void fillrJNIFormMutation(String json) {
        try {
            JSONObject metadata = new JSONObject(json);
            // view_id is required here. If it is missing, getString throws JSONException, which is
            // caught below. An id that matches no tracked web view is ignored.
            final String viewId = metadata.getString("view_id");

            Activity activity = mFillr.getParentActivity();

            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        FillrWebView fillrWebView = getWebViewForId(viewId);
                        if (fillrWebView != null) {
                            fillrWebView.loadJavascript("PopWidgetInterface.getFields();");
                        }
                    }
                });
            }
        }
        catch (JSONException e) {
            Log.e("FillrBasePrompt", e.getMessage());
        }
    }

    /**
     * Leaving a field runs the same field check that follows widget injection.
     */
    @Override
    public void fillrJNIFieldBlurred(String json) {
        triggerCheckFields();
    }

    @Override
    public void showPrompt() {
    }

    /**
     * The page's field-check JSON goes straight to the mapping request that drives the toolbar.
     */
    @Override
    public void fillrJNICheckFields(String json) {
        sendRequestForToolbarDisplay(json);
    }
    // endregion

    private void sendRequestForToolbarDisplay(final String json) {
        // No mapping request is made in headless mode, without a parent activity, or when
        // hasFields finds no fields in the page's JSON.
        if (isHeadful() && hasFields(json)) {

            // Posting to the main looper means the no-argument Handler given to the ResultReceiver
            // below binds to the main thread, so results are delivered there.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        ResultReceiver toolbarMappingReceiver = new ResultReceiver(new Handler()) {
                            @Override
                            protected void onReceiveResult(int resultCode, Bundle resultData) {

                                // Only the raw_response string is read, and a null bundle is
                                // ignored.
                                if (resultData != null) {
                                    try {
                                        JSONObject mappingResult = new JSONObject(resultData.getString("raw_response"));
                                        if (mFillrToolbarManager != null) {
                                            // The flag follows the mapping service's answer rather
                                            // than the page's own list, because hasFields is
                                            // applied to the parsed response.
                                            mFillrToolbarManager.setFillableFieldsFlag(hasFields(mappingResult));
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        };

                        if(mClient == null) {
                            mClient = new FillrMappingServiceClient(mFillr);
                        }
                        mClient.getMappingsForToolBarDisplay(json, toolbarMappingReceiver);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Headful means a Fillr instance, a parent activity and any fill mode other than HEADLESS.
     * Toolbar requests and field checks run only in that case.
     */
    private boolean isHeadful() {
        return mFillr != null && mFillr.getParentActivity() != null && mFillr.getFillMode() != Fillr.FillMode.HEADLESS;
    }

    @Override
    void initializeWidget(FillrWebView trackedWebview) {
        super.initializeWidget(trackedWebview);

        // After the base setup, the page is asked for its fields, so toolbar state is worked out
        // as soon as the widget is present.
        triggerCheckFields();
    }

    private void triggerCheckFields() {
        if (isHeadful()) {
            // The script targets mFillr's current web view, which need not be the view passed to
            // initializeWidget. Its try/catch logs to the console instead of throwing when the
            // widget is not yet in the page.
            mFillr.getParentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mFillr.getFillrWebView().loadJavascript("try { PopWidgetInterface.checkFields(); } catch (e) { console.log('Cannot check fields until widget is injected'); }");
                }
            });
        }
    }
}
