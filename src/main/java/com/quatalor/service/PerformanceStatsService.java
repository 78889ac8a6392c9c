/*
 * Sends one fill statistic per start command and stops that start id when the API answers or
 * fails. onStartCommand builds a JSON stat from the intent's fill id, filled flag, optional
 * elapsed time and the fill payload. From the payload it takes the domain and counts the filled
 * fields without sending their values. Profile demography data is added unless the build flag
 * turns it off. The start id is the request tag, so the data and error callbacks stop the right
 * start.
 */
package com.quatalor.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.quatalor.browsersdk.model.FillrMappings;
import com.quatalor.core.BuildConfig;
import com.quatalor.core.apiclientv2.APIEndpoint;
import com.quatalor.core.apiclientv2.ConsumerAPIClient;
import com.quatalor.core.apiclientv2.ConsumerAPIClientListener;
import com.quatalor.core.apiclientv2.ConsumerAPIResponse;
import com.quatalor.core.apiclientv2.ConsumerClientException;
import com.quatalor.core.model.ModelBase;

import java.util.Map;

import net.nordedex.ProfileStore_;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports how a fill went: its fill id, whether it was filled or cancelled, how long the mapping
 * took and how many fields were filled. The filled values are never sent.
 */
public class PerformanceStatsService extends Service implements ConsumerAPIClientListener {

    private static final String TAG = "PerformanceStats";
    private static final String EXTRA_ELAPSED_TIME = "PerformanceStatsServiceElapsedTime";
    private static final String EXTRA_FILL_ID = "PerformanceStatsServiceFillID";
    private static final String EXTRA_FILLED = "PerformanceStatsServiceFilled";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String fillId = intent == null ? null : intent.getStringExtra(EXTRA_FILL_ID);
        // Without a fill id there is nothing to report, so the start stops at once.
        if (fillId == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        try {
            boolean filled = intent.getBooleanExtra(EXTRA_FILLED, false);
            JSONObject stat = new JSONObject();
            stat.put("fill_id", fillId);
            stat.put("filled", filled);
            // elapsed_time is added only when the sender supplied it, rather than defaulting to 0.
            if (intent.hasExtra(EXTRA_ELAPSED_TIME)) {
                stat.put("elapsed_time", intent.getDoubleExtra(EXTRA_ELAPSED_TIME, 0));
            }
            stat.put("platform", "android");
            stat.put("sdk_version", BuildConfig.VERSION_NAME);
            Object payload = intent.getSerializableExtra(FillrMappings.PAY_LOAD);
            if (payload instanceof Map) {
                Map<?, ?> fill = (Map<?, ?>) payload;
                // When the payload has no domain, org.json's put with a null value leaves the key
                // out.
                stat.put("domain", fill.get("domain"));
                if (filled) {
                    // Counts the payload's entries except "domain": a payload with a domain and 3
                    // fields gives 3. The count is sent only when the fill happened.
                    stat.put("fields_filled", fill.size() - (fill.containsKey("domain") ? 1 : 0));
                }
            }
            if (!BuildConfig.FEATURE_FLAG_DISABLE_DEMOGRAPHIC_STATS) {
                stat.put("profile_data", new FillrMappings(this).getUserDemographyData(ProfileStore_.getInstance_(this), intent));
            }
            // Passes the start id as the tag, so onConsumerAPIData or onConsumerAPIError stops
            // this start.
            new ConsumerAPIClient(this).sendFillPerformanceStat("Fill performance", startId, stat);
        } catch (JSONException e) {
            Log.e(TAG, "Fill stat not sent: " + e.getMessage());
            // No request was sent, so no callback will stop this start.
            stopSelf(startId);
        }
        // START_NOT_STICKY keeps the system from restarting the service for this stat after it is
        // killed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onConsumerAPIData(int tag, APIEndpoint endpoint, ModelBase data) {
        stopSelf(tag);
    }

    @Override
    public void onConsumerAPIError(int tag, APIEndpoint endpoint, ConsumerClientException error) {
        Log.w(TAG, "Fill stat failed (" + error.getResponseCode() + "): " + error.getMessage());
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
