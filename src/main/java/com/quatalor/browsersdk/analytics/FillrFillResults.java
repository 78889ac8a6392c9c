/*
 * Turns one JSON fill report into one analytics event per qualifying field. sendReport parses the
 * report and walks its fields array. createEvent classifies each field as Successful, Error or
 * Mapped But No Value and sends it through the FillrAnalyticsManager. Fields that match none of
 * these produce no event.
 */
package com.quatalor.browsersdk.analytics;

import android.util.Log;

import com.quatalor.analytics.AnalyticsEvent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FillrFillResults {
    private static final String LOGTAG = "FillrSDK";
    private final FillrAnalyticsManager mAnalyticsManager;

    public FillrFillResults(FillrAnalyticsManager analyticsManager) {
        mAnalyticsManager = analyticsManager;
    }

    /**
     * fill_id and widget_version fall back to empty strings when missing. A missing fields array
     * or a non-object element throws JSONException, which is logged. Events already sent for
     * earlier fields stay sent.
     */
    public void sendReport(String jsonResult) {
        try {
            JSONObject jsonReport = new JSONObject(jsonResult);
            JSONArray fieldsArray = jsonReport.getJSONArray("fields");
            for (int i = 0; i < fieldsArray.length(); i++) {
                JSONObject fieldResult = fieldsArray.getJSONObject(i);
                createEvent(fieldResult, jsonReport.optString("fill_id"), jsonReport.optString("widget_version"));
            }

        } catch (JSONException e) {
            Log.d(LOGTAG, "Could not parse Filled Result");
        }
    }

    private boolean createEvent(JSONObject fieldResult, String fillId, String widgetVersion ) {
        if(mAnalyticsManager == null) {
            Log.e(LOGTAG, "Analytics Manager is null in FillrFillrResults");
            return false;
        }
        AnalyticsEvent event = mAnalyticsManager.createEvent();
        event.setCategory("Field Fill Result");
        event.setFillId(fillId);
        // pop_id defaults to 0, so a field without it is sent with the value "0".
        event.setValue("" + fieldResult.optInt("pop_id", 0));

        //Action category based on result
        String action = null;
        // A present successfully_filled key always yields an event: true (or "true") gives
        // Successful, and any other value gives Error. For example,
        // {"param":"zip","successfully_filled":false} sends Error with label zip, while
        // {"param":"zip"} sends nothing.
        if (fieldResult.has("successfully_filled")) {
            if (fieldResult.optBoolean("successfully_filled") == true) {
                action = "Successful";
            } else if (fieldResult.optBoolean("successfully_filled") == false) {
                action = "Error";
            }
        } else if (fieldResult.optBoolean("mapped_but_no_value") == true) {
            action = "Mapped But No Value";
        }

        if(action != null) {
            // A missing param gives an empty label rather than skipping the field.
            event.setLabel(fieldResult.optString("param"));
            event.setAction(action);
            event.setWidgetVersion(widgetVersion);
            mAnalyticsManager.sendEvent(event);
            return true;
        }

     return false;
    }
}
