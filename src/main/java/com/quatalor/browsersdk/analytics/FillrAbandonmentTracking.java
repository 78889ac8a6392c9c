/*
 * Reports form abandonment from web pages as analytics events. After a page loads, onPageFinished
 * injects the Abandonment.js asset into the FillrWebView. A FillrAbandonmentJNI instance exposes
 * report to page JavaScript: it parses the string it receives and passes the result to sendReport.
 * sendReport builds an event from FillrAnalyticsManager.createEvent, sets its type, screen,
 * category and action, copies the report's keys onto it and sends it through the same manager.
 * Script injection and sending both pass through the same check on the EmbeddedBrowser given at
 * construction.
 */
package com.quatalor.browsersdk.analytics;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.quatalor.analytics.AnalyticsEvent;
import com.quatalor.analytics.eventparams.FillrAnalyticsAction;
import com.quatalor.analytics.eventparams.FillrAnalyticsCategory;
import com.quatalor.analytics.eventparams.FillrAnalyticsScreen;
import com.quatalor.browsersdk.EmbeddedBrowser;
import com.quatalor.browsersdk.model.FillrWebView;
import com.quatalor.browsersdk.utilities.FillrUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class FillrAbandonmentTracking {
    public static final String jniName = "fillrAbandonmentJNI";

    private final String LOGTAG = "FillrSDK";
    private FillrAnalyticsManager mFillrAnalyticsManager;
    /**
     * May be null, and a null browser turns off both script injection and reporting. It is only
     * assigned in the constructor, so the tracking check gives the same answer for the life of an
     * instance.
     */
    private EmbeddedBrowser mEmbeddedBrowser;

    /**
     * Loads the asset through FillrUtils and runs it in webView each time this is called while
     * tracking is on. Nothing is injected when tracking is off.
     */
    public void onPageFinished(Context context, FillrWebView webView) {
        if(abandonmentTrackingEnabled()) {
            String js = FillrUtils.getFileFromAssets(context,"Abandonment.js");
            webView.loadJavascript(js);
        }
    }

    public FillrAbandonmentTracking(FillrAnalyticsManager fillrAnalyticsManager, EmbeddedBrowser embeddedBrowser) {
        mFillrAnalyticsManager = fillrAnalyticsManager;
        this.mEmbeddedBrowser = embeddedBrowser;
    }

    private boolean abandonmentTrackingEnabled() {
        // Tracking is off without a browser and for Klarna
        if(this.mEmbeddedBrowser != null && this.mEmbeddedBrowser != EmbeddedBrowser.KLARNA) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Returns true only when tracking is on and every present key maps without error. A
     * JSONException during mapping is logged, the event is not sent, and false is returned.
     */
    boolean sendReport(JSONObject jsonReport) {
        if(abandonmentTrackingEnabled()) {
            AnalyticsEvent event = mFillrAnalyticsManager.createEvent();
            event.setType("abandonment");
            event.setScreen(FillrAnalyticsScreen.WEBVIEW);
            event.setCategory(FillrAnalyticsCategory.ABANDONMENT);
            event.setAction(FillrAnalyticsAction.ABANDONMENT_REPORT);
            // Mapping runs before sendEvent, so a bad value such as timeOnPage of "abc" stops the
            // send. Setters that ran earlier on the event have already taken effect, but the event
            // is discarded.
            try {
                mapReportToEvent(event, jsonReport);
                mFillrAnalyticsManager.sendEvent(event);
                return true;
            } catch (JSONException e) {
                Log.e(LOGTAG, e.getMessage());
            }
        }
        return false;
    }

    /**
     * Copies each known key only when it is present and not JSON null. Absent keys leave that
     * field as createEvent left it. Some keys are renamed: type becomes the exit action, version
     * the client version, id the abandonment id, total the total field count, changedAfterFill the
     * changed-after-autofill count. The int and boolean getters coerce strings, so "timeOnPage":
     * "12" sets 12 and "autofillUsed": "true" sets true. A non-numeric string throws
     * JSONException.
     */
    private void mapReportToEvent(AnalyticsEvent event, JSONObject jsonReport) throws JSONException {
        if (jsonReport.has("type") && jsonReport.get("type") != JSONObject.NULL) {
            event.setExitAction(jsonReport.getString("type"));
        }
        if (jsonReport.has("timeOnPage") && jsonReport.get("timeOnPage") != JSONObject.NULL) {
            event.setTimeOnPage(jsonReport.getInt("timeOnPage"));
        }

        if (jsonReport.has("version") && jsonReport.get("version") != JSONObject.NULL) {
            event.setAbandonmentClientVersion(jsonReport.getString("version"));
        }

        if (jsonReport.has("domain") && jsonReport.get("domain") != JSONObject.NULL) {
            event.setDomain(jsonReport.getString("domain"));
        }

        if (jsonReport.has("path") && jsonReport.get("path") != JSONObject.NULL) {
            event.setPath(jsonReport.getString("path"));
        }
        if (jsonReport.has("href") && jsonReport.get("href") != JSONObject.NULL) {
            event.setHref(jsonReport.getString("href"));
        }
        if (jsonReport.has("autofillUsed") && jsonReport.get("autofillUsed") != JSONObject.NULL) {
            event.setAutofillUsed(jsonReport.getBoolean("autofillUsed"));
        }

        if (jsonReport.has("total") && jsonReport.get("total") != JSONObject.NULL) {
            event.setTotalFieldsCount(jsonReport.getInt("total"));
        }

        if (jsonReport.has("autofilled") && jsonReport.get("autofilled") != JSONObject.NULL) {
            event.setAutofilledCount(jsonReport.getInt("autofilled"));
        }

        if (jsonReport.has("ignored") && jsonReport.get("ignored") != JSONObject.NULL) {
            event.setIgnoredCount(jsonReport.getInt("ignored"));
        }
        if (jsonReport.has("fill_id") && jsonReport.get("fill_id") != JSONObject.NULL) {
            event.setFillId(jsonReport.getString("fill_id"));
        }

        if (jsonReport.has("passwords") && jsonReport.get("passwords") != JSONObject.NULL) {
            event.setPasswordsCount(jsonReport.getInt("passwords"));
        }

        if (jsonReport.has("cards") && jsonReport.get("cards") != JSONObject.NULL) {
            event.setCardsCount(jsonReport.getInt("cards"));
        }

        if (jsonReport.has("id") && jsonReport.get("id") != JSONObject.NULL) {
            event.setAbandonmentId(jsonReport.getString("id"));
        }

        if (jsonReport.has("changedCount") && jsonReport.get("changedCount") != JSONObject.NULL) {
            event.setChangedCount(jsonReport.getInt("changedCount"));
        }

        if (jsonReport.has("changedAfterFill") && jsonReport.get("changedAfterFill") != JSONObject.NULL) {
            event.setChangedAfterAutofill(jsonReport.getInt("changedAfterFill"));
        }

        if (jsonReport.has("changedBeforeFill") && jsonReport.get("changedBeforeFill") != JSONObject.NULL) {
            event.setChangedBeforeAutofill(jsonReport.getInt("changedBeforeFill"));
        }


    }



    /**
     * Being an inner class, each instance is tied to the FillrAbandonmentTracking that created it.
     * It reports through that object's sendReport and that object's tracking check.
     */
    public class FillrAbandonmentJNI {
        @JavascriptInterface
        public void report(String result) {
            // Malformed JSON is logged at debug level and dropped. The boolean from sendReport is
            // not returned, so the page's JavaScript gets no result either way.
            try {
                JSONObject jsonReport = new JSONObject(result);
                sendReport(jsonReport);

            } catch (JSONException e) {
                Log.d("FillrSDK", "Could not parse abandonment report from JNI");
            }
            return;
        }
    }
}
