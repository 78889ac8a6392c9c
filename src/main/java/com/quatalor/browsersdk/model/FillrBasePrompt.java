/*
 * Base for autofill prompts that link FillrWebView instances to the injected page widget and
 * handle its callbacks. initializeWidget registers a view under a UUID string, passes that id to
 * the page script and sets up events, and getWebViewForId later maps the id back to the view. Most
 * callbacks are left to subclasses. fillrJNISetValues sends captured values to the profile outside
 * headless mode, and hasFields tells whether a field template holds any field not marked ignore.
 * These methods share the mFillr instance and the isNewPage flag.
 */
package com.quatalor.browsersdk.model;

import android.util.Log;

import com.quatalor.browsersdk.Fillr;
import com.quatalor.browsersdk.apiclient.FillrMappingServiceClient;
import com.quatalor.browsersdk.controllers.AutofillPromptInterface;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base prompt that conatains the javascript interface for event handling
 */

public abstract class FillrBasePrompt implements AutofillPromptInterface {
    public static final String TAG = "FillrBasePrompt";

    static final String EXTRA_KEY_FIELDS = "com.quatalor.jsonfields";
    static final String EXTRA_NEW_PAGE = "com.quatalor.isnewpage";
    /**
     * Not set by the constructor; it must be assigned before initializeWidget or
     * fillrJNISetValues, which both read its fill mode.
     */
    Fillr mFillr;

    /**
     * Used to indicate when to overwrite the profile
     */
    protected boolean isNewPage = false;

    /**
     * Holds one entry per distinct view, compared with equals, keyed by a random UUID whose string
     * form is the view id.
     */
    HashMap<UUID, FillrWebView> webViews = new HashMap<UUID, FillrWebView>();

    FillrBasePrompt() {
    }

    protected abstract void fillrJNISetFields(String fieldsJSONString);

    /**
     * @param fieldsJSONString the mapping certification data
     * @param valuesJSONString the form values
     */
    public void fillrJNISetValues(String fieldsJSONString, String valuesJSONString) {
        if (mFillr.getFillMode() != Fillr.FillMode.HEADLESS) {
            // Outside headless mode: update Profile
            FillrMappingServiceClient mappingClient = new FillrMappingServiceClient(mFillr);

            // isNewPage is cleared only after a successful update, so a failed send retries with
            // the same flag on the next call.
            boolean updateSuccess = mappingClient.sendValuesToProfile(fieldsJSONString, valuesJSONString, isNewPage);

            // Turn off isNewPage prompt once it is no longer required
            if (updateSuccess) {
                isNewPage = false;
            }
        }
    }

    protected abstract void fillrJNIFieldFocused(String fillrIDString);

    /**
     * Shows the prompt. Must be implemented from every variation of the prompt
     */
    protected abstract void showPrompt();

    protected abstract void fillrJNISetFillResult(String fillResultString);

    protected abstract void fillrJNIFormMutation(String mappingString);

    protected abstract void fillrJNICheckFields(String checkFieldsString);

    protected abstract void fillrJNISetWidgetVersion(String versionString);

    protected abstract void fillrJNIFieldBlurred(String fillrIDString);

    @Override
    public FillrWebView getWebViewForId(String uuid) {
        FillrWebView currWebview = null;
        for (Map.Entry<UUID, FillrWebView> clientWebViewRefs : webViews.entrySet()) {
            // Compares string forms, so uuid must match UUID.toString output exactly; returns null
            // when no view has that id.
            if (clientWebViewRefs.getKey().toString().equals(uuid)) {
                currWebview = clientWebViewRefs.getValue();
                break;
            }
        }
        return currWebview;
    }

    private String getWebviewReference(FillrWebView wv) {
        String retVal = null;
        boolean alreadyExists = false;
        if (webViews.size() > 0) {
            for (Map.Entry<UUID, FillrWebView> pairs : webViews.entrySet()) {
                FillrWebView next = pairs.getValue();
                if (next != null && next.equals(wv)) {
                    alreadyExists = true;
                    retVal = pairs.getKey().toString();
                }
            }
        }
        // A view not found above is added with a fresh random UUID; a known view keeps its
        // existing id.
        if (!alreadyExists) {
            UUID uuid = UUID.randomUUID();
            webViews.put(uuid, wv);
            retVal = uuid.toString();
        }
        return retVal;
    }

    protected boolean hasFields(String data)
    {
        boolean retVal = false;
        try {
            JSONObject json = new JSONObject(data);
            retVal = hasFields(json);
        } catch (JSONException e) {
            // Invalid JSON is treated as having no fields.
            e.printStackTrace();
        }
        return retVal;
    }

    protected boolean hasFields(JSONObject templateData)
    {
        boolean retVal = false;

        int filledField = 0;
        try {
            // A template without a fields array counts as empty; an entry without a param string
            // is logged and skipped rather than ending the loop.
            JSONArray fields = templateData.getJSONArray("fields");
            for (int x = 0; x < fields.length(); x++) {
                try {
                    JSONObject pair = fields.getJSONObject(x);
                    if ((pair != null)&&(!pair.getString("param").equals("ignore"))) {
                        filledField++;
                    }
                } catch (JSONException e) {
                    Log.d(TAG, e.getMessage());
                }
            }
        } catch (JSONException e) {
            Log.v("INFIELD", e.getMessage());
        }

        // Example: entries with param "ignore" and "email" give a count of 1, so the result is
        // true.
        if (filledField > 0)
        {
            retVal = true;
        }

        return retVal;
    }

    /**
     * Create Fillr event listeners from injected JS code
     *
     * @param wv Webview that needs fillr listeners.
     */
    void initializeWidget(final FillrWebView wv) {
        final String uuid = getWebviewReference(wv);
        wv.setViewId(uuid);
        wv.loadJavascript("PopWidgetInterface.setViewId(new String('" + uuid + "'))");
        wv.loadJavascript("PopWidgetInterface.setupEvents(window);");
        wv.loadJavascript("PopWidgetInterface.version();");
        // Only headless mode also starts the page monitor and requests the fields right away.
        if (mFillr.getFillMode() == Fillr.FillMode.HEADLESS) {
            wv.loadJavascript("PopWidgetInterface.startMonitor();");
            wv.loadJavascript("PopWidgetInterface.getFields();");
        }
    }
}
