/*
 * Adds the signed-up user to a mailing list by reading "email|first|last" from the stored sign-up
 * data. It validates the e-mail and builds a subscriber object with a name, custom fields for
 * referrer, developer key and platform, and tracking consent taken from whether the privacy policy
 * was read. The subscriber is sent with a Basic authorization header. The start id is the request
 * tag, and each callback stops that start.
 */
package com.quatalor.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;

import com.quatalor.core.apiclientv2.APIEndpoint;
import com.quatalor.core.apiclientv2.ConsumerAPIClient;
import com.quatalor.core.apiclientv2.ConsumerAPIClientListener;
import com.quatalor.core.apiclientv2.ConsumerAPIResponse;
import com.quatalor.core.apiclientv2.ConsumerClientException;
import com.quatalor.core.model.ModelBase;
import com.quatalor.core.utilities.AppPreferenceStore;
import com.quatalor.core.utilities.PrivacyPolicyDialog;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds a user who has just signed up ("email|first|last" in the sign-up data) to the mailing
 * list, with the browser and developer key that brought them.
 */
public class UserRegistrationService extends Service implements ConsumerAPIClientListener {

    private static final String TAG = "UserRegistration";
    private static final String EXTRA_BROWSER_REF = "com.quatalor.browser_ref";
    private static final String EXTRA_BROWSER_DEV_KEY = "com.quatalor.browser_dev_key";
    // The mailing-list account key; like the list ids in FillrEnv, set per build.
    private static final String API_KEY = "CAMPAIGN_MONITOR_API_KEY";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String data = new AppPreferenceStore(this).getSignedUpData();
        String[] parts = data == null ? new String[0] : data.split("\\|", -1);
        // Stops without sending when there is no intent, no sign-up data or a first part that is
        // not an e-mail address.
        if (intent == null || parts.length == 0 || !Patterns.EMAIL_ADDRESS.matcher(parts[0]).matches()) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        try {
            String name = ((parts.length > 1 ? parts[1] : "") + " " + (parts.length > 2 ? parts[2] : "")).trim();
            JSONArray customFields = new JSONArray();
            putCustomField(customFields, "Referrer", intent.getStringExtra(EXTRA_BROWSER_REF));
            putCustomField(customFields, "DevKey", intent.getStringExtra(EXTRA_BROWSER_DEV_KEY));
            putCustomField(customFields, "Platform", "Android");
            JSONObject subscriber = new JSONObject();
            subscriber.put("EmailAddress", parts[0]);
            subscriber.put("Name", name);
            subscriber.put("CustomFields", customFields);
            // Resubscribe is set so that an address already on the list is added again.
            subscriber.put("Resubscribe", true);
            // Consent to tracking follows whether the user has read the privacy policy.
            subscriber.put("ConsentToTrack", PrivacyPolicyDialog.isPrivacyPolicyAsRead(this) ? "Yes" : "No");
            // Basic authentication with the key as user name and "x" as password. NO_WRAP keeps
            // the Base64 text free of line breaks, so the header stays on one line.
            String authToken = "Basic " + Base64.encodeToString((API_KEY + ":x").getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
            new ConsumerAPIClient(this).sendUserDetailsCampaignMonitor("User registration", startId, subscriber, authToken);
        } catch (JSONException e) {
            Log.e(TAG, "Registration not sent: " + e.getMessage());
            // The request was never sent, so no callback will stop this start.
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    /**
     * A null value leaves the field out, so a missing referrer or developer key adds nothing.
     */
    private static void putCustomField(JSONArray customFields, String key, String value) throws JSONException {
        if (value != null) {
            customFields.put(new JSONObject().put("Key", key).put("Value", value));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onConsumerAPIData(int tag, APIEndpoint endpoint, ModelBase data) {
        // The tag is the start id passed with the request.
        stopSelf(tag);
    }

    @Override
    public void onConsumerAPIError(int tag, APIEndpoint endpoint, ConsumerClientException error) {
        Log.w(TAG, "Registration failed (" + error.getResponseCode() + "): " + error.getMessage());
        stopSelf(tag);
    }

    @Override
    public void onConsumerAPICallProgressStart(int tag, String url) {
    }

    @Override
    public void onConsumerAPICallProgressEnd(int tag, ConsumerAPIResponse response) {
    }

    @Override
    public void onConsumerAPILog(int tag, String text) {
    }

    @Override
    public boolean onBeforeAPICallback() {
        return true;
    }
}
