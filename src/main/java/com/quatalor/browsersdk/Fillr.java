package com.quatalor.browsersdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.quatalor.browsersdk.analytics.FillrAbandonmentTracking;
import com.quatalor.browsersdk.analytics.FillrAnalyticsEvents;
import com.quatalor.browsersdk.analytics.FillrAnalyticsManager;
import com.quatalor.browsersdk.controllers.AutofillPromptInterface;
import com.quatalor.browsersdk.model.FillrBrowserProperties;
import com.quatalor.browsersdk.model.FillrIntentBuilder;
import com.quatalor.browsersdk.model.FillrWebView;
import com.quatalor.browsersdk.model.FillrWidget;
import com.quatalor.browsersdk.model.InFieldAutofillPrompt;
import com.quatalor.browsersdk.model.ToolbarAutofillPrompt;
import com.quatalor.browsersdk.utilities.FillrCaptureSensitiveDataDialogManager;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's process-wide hub. A host browser sets it up with its Activity, keys and properties
 * (init), hands in its WebViews before they load (trackWebView) and forwards its activity results
 * (onActivityResult); pages reach it through FillrWebViewClient and the widget's JS bridge.
 */
public final class Fillr {

    public enum FillMode {
        DEFAULT, HEADLESS
    }

    public enum ToolbarViewVisibility {
        VISIBLE, INVISIBLE
    }

    public enum FillrAutofillPromptMode {
        TOOLBAR, INFIELD
    }

    /**
     * Request code of the approve screen started for result from the host Activity.
     */
    public static final int FILL_REQUEST_CODE = 0x0F11;

    private static final String EXTRA_PAYLOAD = "com.quatalor.payload";
    private static final String EXTRA_MAPPINGS = "com.quatalor.mappings";

    private static Fillr instance;

    private Activity parentActivity;
    private String developerKey;
    private String secretKey;
    private FillMode fillMode = FillMode.DEFAULT;
    private FillrAutofillPromptMode promptMode = FillrAutofillPromptMode.TOOLBAR;
    private FillrBrowserProperties browserProperties;
    private FillrIntentBuilder intentBuilder;
    private FillrAnalyticsManager analyticsManager;
    private FillrWidget widget;
    private AutofillPromptInterface prompt;
    private FillrToolbarManager toolbarManager;
    private FillrAbandonmentTracking abandonmentTracking;
    private FillrCaptureSensitiveDataDialogManager captureDialogManager;
    private EmbeddedBrowser embeddedBrowser;
    private final Map<WebView, FillrWebView> webViews = new HashMap<>();
    private volatile FillrWebView currentWebView;
    private volatile FillrWebView fillTarget;
    private boolean toolbarDismissed;
    private volatile String widgetVersion;

    private Fillr() {
    }

    public static synchronized Fillr getInstance() {
        if (instance == null) {
            instance = new Fillr();
        }
        return instance;
    }

    /**
     * Sets the SDK up for a host browser screen. Fill and prompt mode are read here, so set them
     * first.
     */
    public void init(Activity activity, String devKey, String secret, FillrBrowserProperties properties) {
        if (activity == null || devKey == null || devKey.isEmpty() || secret == null || secret.isEmpty()) {
            throw new IllegalArgumentException("an activity, a developer key and a secret key are needed");
        }
        parentActivity = activity;
        developerKey = devKey;
        secretKey = secret;
        browserProperties = properties;
        intentBuilder = new FillrIntentBuilder(activity, devKey, secret);
        analyticsManager = new FillrAnalyticsManager(activity.getApplicationContext(), devKey);
        intentBuilder.setAnalyticsManager(analyticsManager);
        embeddedBrowser = EmbeddedBrowser.getEmbeddedBrowser(devKey);
        widget = new FillrWidget(this);
        widget.setWidgetListener(new FillrWidget.FillrWidgetListener() {
            @Override
            public void onWidgetDownloaded(String widgetJavaScript) {
                FillrWebView current = currentWebView;
                if (current != null && !current.isWidgetInjected() && current.getWebView().getUrl() != null) {
                    widget.inject(current);
                }
            }

            @Override
            public void onWidgetInjected(FillrWebView webView) {
            }
        });
        if (promptMode == FillrAutofillPromptMode.INFIELD) {
            toolbarManager = null;
            prompt = new InFieldAutofillPrompt(this, analyticsManager);
        } else {
            toolbarManager = new FillrToolbarManager(activity, embeddedBrowser);
            prompt = new ToolbarAutofillPrompt(this, toolbarManager);
        }
        abandonmentTracking = new FillrAbandonmentTracking(analyticsManager, embeddedBrowser);
        captureDialogManager = new FillrCaptureSensitiveDataDialogManager(this);
        webViews.clear();
        currentWebView = null;
        fillTarget = null;
        toolbarDismissed = false;
    }

    /**
     * Drops the host screen, its WebViews and its save prompts; the host calls it when its Activity
     * is destroyed.
     */
    public void onDestroy() {
        if (captureDialogManager != null && parentActivity != null) {
            captureDialogManager.unregister();
        }
        parentActivity = null;
        webViews.clear();
        currentWebView = null;
        fillTarget = null;
    }

    /**
     * Hands a WebView to the SDK. Call it before the WebView loads its page: the page sees the JS
     * bridge only from the next load on.
     */
    public void trackWebView(WebView webView) {
        FillrWebView fillrWebView = getFillrWebView(webView);
        currentWebView = fillrWebView;
        prompt.onTrackWebView(fillrWebView);
        if (embeddedBrowser != null) {
            fillrWebView.addJavascriptInterface(abandonmentTracking.new FillrAbandonmentJNI(), FillrAbandonmentTracking.jniName);
        }
    }

    public void setFillrActionView(FillrActionView actionView) {
        if (toolbarManager != null) {
            toolbarManager.setActionView(actionView);
        }
    }

    /**
     * The host forwards its activity results here; true when the result was the SDK's. A fill
     * approved on the approve screen is handed to the widget of the page it came from.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != FILL_REQUEST_CODE) {
            return false;
        }
        FillrWebView target = fillTarget != null ? fillTarget : currentWebView;
        if (resultCode == Activity.RESULT_OK && data != null && target != null) {
            String payload = data.getStringExtra(EXTRA_PAYLOAD);
            String mappings = data.getStringExtra(EXTRA_MAPPINGS);
            if (payload != null && mappings != null) {
                target.loadJavascript("PopWidgetInterface.populate('" + mappings + "', '"
                        + payload.replace("'", "\\'") + "');");
            }
        }
        fillTarget = null;
        return true;
    }

    private FillrWebView getFillrWebView(WebView webView) {
        synchronized (webViews) {
            FillrWebView fillrWebView = webViews.get(webView);
            if (fillrWebView == null) {
                fillrWebView = new FillrWebView(webView);
                webViews.put(webView, fillrWebView);
            }
            return fillrWebView;
        }
    }

    public FillrWebView getFillrWebView() {
        return currentWebView;
    }

    public boolean hasValidWebViewInstance() {
        FillrWebView current = currentWebView;
        return current != null && current.getWebView().isAttachedToWindow();
    }

    public boolean webViewHasFocus() {
        FillrWebView current = currentWebView;
        return current != null && current.getWebView().hasFocus();
    }

    /**
     * The page's fields, from its widget, go to the approve screen; its answer comes back through
     * onActivityResult. In headless mode no screen opens.
     */
    public void startProcess(String fieldsJson) {
        startProcess(fieldsJson, currentWebView);
    }

    public void startProcess(String fieldsJson, FillrWebView target) {
        final Activity activity = parentActivity;
        if (fillMode == FillMode.HEADLESS || activity == null || fieldsJson == null) {
            return;
        }
        fillTarget = target != null ? target : currentWebView;
        final Intent intent = intentBuilder.buildIntent(fieldsJson);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.startActivityForResult(intent, FILL_REQUEST_CODE);
            }
        });
    }

    /**
     * The user tapped the toolbar: the page's widget is asked for its fields, which start the fill.
     * Where the fill screen runs was chosen by the intent builder already.
     */
    public void onToolbarClicked(boolean standaloneAppInstalled) {
        FillrWebView current = currentWebView;
        if (current != null) {
            current.loadJavascript("PopWidgetInterface.getFields();");
        }
    }

    public void onFieldFocused() {
        if (prompt != null) {
            prompt.onFieldFocused();
        }
    }

    /**
     * Switches autofill on or off for this browser and keeps the choice.
     */
    public void setEnabled(boolean enabled) {
        boolean previous = FillrAuthenticationStore.isEnabled(parentActivity);
        FillrAuthenticationStore.setEnabled(parentActivity, enabled);
        prompt.setEnabled(enabled, previous);
    }

    public void setToolbarVisibility(ToolbarViewVisibility visibility) {
        FillrAuthenticationStore.setVisible(parentActivity, visibility == ToolbarViewVisibility.VISIBLE);
        prompt.setVisibility(visibility);
    }

    /**
     * The SDK serves no resources of its own; the WebView loads every request itself.
     */
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        return null;
    }

    /**
     * A tracked WebView finished its page: the widget and the abandonment script go in.
     */
    public void onPageFinished(WebView view) {
        FillrWebView fillrWebView;
        synchronized (webViews) {
            fillrWebView = webViews.get(view);
        }
        if (fillrWebView == null || prompt == null) {
            return;
        }
        currentWebView = fillrWebView;
        String url = view.getUrl();
        prompt.onUrlChanged(url == null ? null : Uri.parse(url).getHost());
        prompt.onPageFinished(fillrWebView);
        if (parentActivity != null) {
            abandonmentTracking.onPageFinished(parentActivity, fillrWebView);
        }
    }

    public void trackEvent(FillrAnalyticsEvents event, String... extra) {
        if (analyticsManager != null) {
            analyticsManager.trackEvent(event, extra);
        }
    }

    public void setFillMode(FillMode fillMode) {
        this.fillMode = fillMode;
    }

    public FillMode getFillMode() {
        return fillMode;
    }

    public void setAutofillPromptMode(FillrAutofillPromptMode promptMode) {
        this.promptMode = promptMode;
    }

    public Activity getParentActivity() {
        return parentActivity;
    }

    public FillrIntentBuilder getIntentBuilder() {
        return intentBuilder;
    }

    public FillrWidget getFillrWidget() {
        return widget;
    }

    public FillrBrowserProperties getBrowserProperties() {
        return browserProperties;
    }

    public String getDeveloperKey() {
        return developerKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public FillrAuthenticationStore.WidgetSource getWidgetSource() {
        return browserProperties != null ? browserProperties.getWidgetSource() : null;
    }

    public String getWidgetVersion() {
        return widgetVersion;
    }

    public void setWidgetVersion(String widgetVersion) {
        this.widgetVersion = widgetVersion;
    }

    public void setToolbarDismissed(boolean dismissed) {
        toolbarDismissed = dismissed;
    }

    public boolean isToolbarDismissed() {
        return toolbarDismissed;
    }
}
