package com.quatalor.example;

import android.webkit.WebView;

import com.quatalor.browsersdk.Fillr;
import com.quatalor.browsersdk.model.FillrWebView;
import com.quatalor.browsersdk.model.JSNativeInterface;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static org.robolectric.Shadows.shadowOf;

/**
 * A checkout page as the SDK's widget script describes it, and the calls the script makes on the
 * page's bridge. Robolectric runs no JavaScript, so these calls are handed in from here.
 */
public final class ExamplePage {

    public static final String URL = "https://shop.example/checkout";

    private final WebView webView;
    private final JSONArray fields = new JSONArray();

    public ExamplePage(WebView webView) {
        this.webView = webView;
    }

    /**
     * E-mail, full name and a home address.
     */
    public static ExamplePage checkout(WebView webView) throws JSONException {
        return new ExamplePage(webView)
                .field("email", "E-mail", "email")
                .field("fullname", "Full name", "text")
                .field("address", "Street address", "text")
                .field("city", "City", "text")
                .field("postcode", "Postcode", "text");
    }

    public ExamplePage field(String name, String label, String type) throws JSONException {
        fields.put(new JSONObject().put("pop_id", fields.length()).put("name", name).put("label", label)
                .put("placeholder", "").put("type", type).put("param", type));
        return this;
    }

    public String describe() throws JSONException {
        JSONObject page = new JSONObject().put("fields", fields)
                .put("location", new JSONObject().put("domain", "shop.example").put("origin", "https://shop.example")
                        .put("path", "/checkout").put("referrer", ""))
                .put("fill_id", "fill-" + fields.length())
                .put("errors", new JSONArray());
        String viewId = Fillr.getInstance().getFillrWebView().getViewId();
        return viewId == null ? page.toString() : page.put("view_id", viewId).toString();
    }

    private JSNativeInterface bridge() {
        return (JSNativeInterface) shadowOf(webView).getJavascriptInterface(FillrWebView.JS_INTERFACE_NAME);
    }

    public void checkFields() throws JSONException {
        bridge().checkFields(describe());
    }

    public void setFields() throws JSONException {
        bridge().setFields(describe());
    }

    /**
     * What the user typed, by field position, as the widget sends it when the form is submitted.
     */
    public void submit(String... typed) throws JSONException {
        JSONObject values = new JSONObject();
        for (int i = 0; i < typed.length; i++) {
            if (typed[i] != null) {
                values.put(String.valueOf(i), typed[i]);
            }
        }
        bridge().setValues(describe(), new JSONObject().put("is_initial_page_getvalues", false).put("values", values).toString());
    }
}
