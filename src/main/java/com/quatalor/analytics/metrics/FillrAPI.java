/*
 * Keeps one instance per developer key in a static map, each with its own in-memory queue of JSON
 * events, and all instances share one background sender thread. enqueue stamps each event with
 * time, install id and key, and schedules one delayed send if none is pending, while flush() sends
 * at once on the same thread. send() takes the whole queue under the instance lock and posts it as
 * {"events":[...]}. When no response or a 5xx comes back, it puts the batch back at the front of
 * the queue.
 */
package com.quatalor.analytics.metrics;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.quatalor.core.FillrEnv;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Queues analytics events per developer key and posts them in batches to the analytics endpoint:
 * on flush(), or a minute after the first unsent event.
 */
public class FillrAPI {

    private static final String LOGTAG = "FillrAPI";
    /**
     * Computed once, when the class loads.
     */
    private static final String TRACK_URL = FillrEnv.env.getBaseUrl() + "/analytics/events";
    private static final String PREFS = "com.quatalor.analytics.metrics";
    private static final String KEY_DISTINCT_ID = "distinct_id";
    private static final long FLUSH_DELAY_SECONDS = 60;

    private static final Map<String, FillrAPI> sInstances = new HashMap<>();
    /**
     * One thread for every instance, so sends never overlap and a flush waits behind a running
     * send.
     */
    private static final ScheduledExecutorService sSender = Executors.newSingleThreadScheduledExecutor();

    private final String mToken;
    private final SharedPreferences mPreferences;
    private final List<JSONObject> mQueue = new ArrayList<>();
    /**
     * Start times from timeEvent by event name; track removes the entry, so one timing serves a
     * single track.
     */
    private final Map<String, Long> mEventStarts = new HashMap<>();
    /**
     * True from the first enqueue until send runs, so a burst of events schedules only one delayed
     * send.
     */
    private boolean mFlushScheduled;

    private FillrAPI(Context context, String token) {
        mToken = token;
        mPreferences = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized FillrAPI getInstance(Context context, String token) {
        // A null token shares its instance with an empty token, and its events carry the empty
        // token.
        String key = token == null ? "" : token;
        FillrAPI instance = sInstances.get(key);
        if (instance == null) {
            instance = new FillrAPI(context, key);
            sInstances.put(key, instance);
        }
        return instance;
    }

    /**
     * A random id for this install, kept across launches.
     */
    public synchronized String getDistinctId() {
        // Created on first use and stored with apply(), which writes in the background while the
        // id is returned at once.
        String id = mPreferences.getString(KEY_DISTINCT_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            mPreferences.edit().putString(KEY_DISTINCT_ID, id).apply();
        }
        return id;
    }

    /**
     * Records that alias names the same user as original.
     */
    public void alias(String alias, String original) {
        try {
            JSONObject properties = new JSONObject();
            properties.put("alias", alias);
            properties.put("original", original);
            enqueue("$create_alias", properties);
        } catch (JSONException e) {
            Log.e(LOGTAG, "alias: " + e.getMessage());
        }
    }

    public void track(String eventName, JSONObject properties) {
        String name = eventName == null ? "Unnamed Event" : eventName;
        try {
            // Copies the properties through their JSON text, so the stamping in enqueue does not
            // change the caller's object.
            JSONObject sent = properties == null ? new JSONObject() : new JSONObject(properties.toString());
            Long start;
            synchronized (this) {
                start = mEventStarts.remove(name);
            }
            if (start != null) {
                // Example: timeEvent at 10000 ms and track at 12500 ms give a $duration of 2.5.
                sent.put("$duration", (System.currentTimeMillis() - start) / 1000.0);
            }
            enqueue(name, sent);
        } catch (JSONException e) {
            Log.e(LOGTAG, "track: " + e.getMessage());
        }
    }

    /**
     * The next track of eventName carries the seconds since this call.
     */
    public synchronized void timeEvent(String eventName) {
        mEventStarts.put(eventName, System.currentTimeMillis());
    }

    public void flush() {
        sSender.execute(new Runnable() {
            @Override
            public void run() {
                send();
            }
        });
    }

    private void enqueue(String name, JSONObject properties) throws JSONException {
        // While tracking is off, the event is discarded rather than kept, and no send is
        // scheduled.
        if (!FillrEnv.env.getTrackingStatus()) {
            return;
        }
        properties.put("time", System.currentTimeMillis());
        properties.put("distinct_id", getDistinctId());
        properties.put("token", mToken);
        JSONObject event = new JSONObject();
        event.put("event", name);
        event.put("properties", properties);
        synchronized (this) {
            mQueue.add(event);
            if (!mFlushScheduled) {
                mFlushScheduled = true;
                sSender.schedule(new Runnable() {
                    @Override
                    public void run() {
                        send();
                    }
                }, FLUSH_DELAY_SECONDS, TimeUnit.SECONDS);
            }
        }
    }

    /**
     * Runs on the sender thread. Events a server error or a failed connection kept from the
     * server go back to the queue; events the server refused are dropped.
     */
    private void send() {
        List<JSONObject> batch;
        synchronized (this) {
            // Cleared before the empty check, so the next enqueue schedules a new send even if
            // this run found nothing.
            mFlushScheduled = false;
            if (mQueue.isEmpty()) {
                return;
            }
            // The queue is copied and emptied under the lock, so events enqueued during the POST
            // wait for the next send.
            batch = new ArrayList<>(mQueue);
            mQueue.clear();
        }
        // Stays 0 when opening, writing or reading the response throws, which counts as not
        // delivered.
        int code = 0;
        try {
            byte[] body = new JSONObject().put("events", new JSONArray(batch)).toString().getBytes(StandardCharsets.UTF_8);
            HttpURLConnection connection = (HttpURLConnection) new URL(TRACK_URL).openConnection();
            try {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // The fixed length comes from the UTF-8 bytes, not from the character count.
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
                code = connection.getResponseCode();
            } finally {
                connection.disconnect();
            }
        } catch (IOException | JSONException e) {
            Log.w(LOGTAG, "Events not sent: " + e.getMessage());
        }
        // Example: a 503 or a timeout puts the batch back ahead of newer events, while a 400 or a
        // 200 drops it. No send is scheduled here, so requeued events wait for the next enqueue or
        // flush.
        if (code == 0 || code >= 500) {
            synchronized (this) {
                mQueue.addAll(0, batch);
            }
        }
    }
}
