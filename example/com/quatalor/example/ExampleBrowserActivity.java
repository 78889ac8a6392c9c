/*
 * Builds its screen in code, with the WebView filling the space above the autofill bar. It then
 * configures the Fillr singleton in a fixed order: prompt mode, init, action view, tracked
 * WebView, and only after that the page load. The page URL comes from the intent's data, and an
 * intent extra picks in-field prompting instead of the toolbar.
 */
package com.quatalor.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.quatalor.browsersdk.Fillr;
import com.quatalor.browsersdk.model.FillrBrowserProperties;
import com.quatalor.browsersdk.model.FillrWebViewClient;

/**
 * A partner browser in its shortest form: one WebView with the SDK's autofill bar under it. It
 * sets the SDK up with its keys, hands its WebView to the SDK before loading the page, and
 * forwards activity results, which carry the values the user approved.
 */
public class ExampleBrowserActivity extends Activity {

    public static final String DEV_KEY = "example-browser-dev-key";
    public static final String SECRET_KEY = "example-browser-secret-key";
    /**
     * Boolean extra; when true, init creates no toolbar manager, so setFillrActionView leaves the
     * bar unused.
     */
    public static final String EXTRA_IN_FIELD_PROMPT = "in_field_prompt";

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // Pages of this WebView reach the SDK through this client.
        webView.setWebViewClient(new FillrWebViewClient());
        ExampleAutofillBar autofillBar = new ExampleAutofillBar(this);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Height 0 with weight 1 gives the WebView all the height the bar leaves.
        root.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        root.addView(autofillBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);

        Fillr fillr = Fillr.getInstance();
        // Must come before init, which reads the prompt mode when it picks the prompt.
        fillr.setAutofillPromptMode(getIntent().getBooleanExtra(EXTRA_IN_FIELD_PROMPT, false)
                ? Fillr.FillrAutofillPromptMode.INFIELD : Fillr.FillrAutofillPromptMode.TOOLBAR);
        fillr.init(this, DEV_KEY, SECRET_KEY, new FillrBrowserProperties("Example Browser", "Autofill"));
        fillr.setFillrActionView(autofillBar);
        fillr.trackWebView(webView);

        // Without intent data, nothing is loaded.
        if (getIntent().getData() != null) {
            webView.loadUrl(getIntent().getData().toString());
        }
    }

    public WebView getWebView() {
        return webView;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results the SDK does not claim, such as other request codes, go to the default handling.
        if (!Fillr.getInstance().onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        Fillr.getInstance().onDestroy();
        super.onDestroy();
    }
}
