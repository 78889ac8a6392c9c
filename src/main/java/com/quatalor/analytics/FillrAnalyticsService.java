/*
 * Sends analytics events through a FillrAPI, using one lazily created service whose dev key and
 * package name come from the first getInstance call unless setters change them later. sendEvent
 * drops the event when the context or event is null or tracking is disabled. Otherwise it fetches
 * a FillrAPI if none was set and stamps the event with dev key and package name. It then aliases
 * the stored client ID onto the API's distinct ID when they differ and notifies the single
 * registered listener. Finally it serialises the event with Gson into a JSONObject and tracks it
 * under the event's action.
 */
package com.quatalor.analytics;

import android.content.Context;
import android.util.Log;

import com.quatalor.analytics.metrics.FillrAPI;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

/*
To use
FillrAnalyticsService.getInstance(devKey, packageName).sendEvent(ctx, new AnalyticsEvent());
 */
public class FillrAnalyticsService {

    private static String mClientID;
    private String mDevKey;
    private String mPackageName;
    private FillrAPI mFillrApi;
    private static FillrAnalyticsService _instance = null;
    private Context mAppContext;

    //Subscribe to send events listener
    private FillrAnalyticsServiceSendEventListener fillrAnalyticsServiceSendEventListener;

    private boolean isTrackingDisabled = false;

    protected FillrAnalyticsService(String devKey, String packageName) {
        super();
        this.mDevKey = devKey;
        this.mPackageName = packageName;
    }

    public static FillrAnalyticsService getInstance(String devKey, String packageName) {
        if (_instance == null) {
            // A null dev key becomes an empty string, but only when the instance is first created;
            // later calls ignore both arguments.
            if (devKey == null) {
                devKey = "";
            }
            _instance = new FillrAnalyticsService(devKey, packageName);
        }
        return _instance;
    }

    public void setFillrApi(FillrAPI fillrApi) {
        this.mFillrApi = fillrApi;
    }

    public void setClientID(String clientID) {
        mClientID = clientID;
    }

    public void setDevKey(String devKey) {
        this.mDevKey = devKey;
    }

    public void setPackageName(String packageName) {
        this.mPackageName = packageName;
    }

    /**
     * Sends the supplied event using FillrAPI
     *
     * @param ctx   is the application context
     * @param event is the event we want to send
     */
    public void sendEvent(Context ctx, AnalyticsEvent event) {
        if (ctx == null) {
            Log.d("FillrEvents", "FillrAnalyticsService.sendEvent requries a non null context");
            return;
        }

        if (event == null) {
            Log.d("FillrEvents", "FillrAnalyticsService.sendEvent requries a non null event");
            return;
        }

        if (isTrackingDisabled()) {
            Log.d("FillrEvents", "Tracking has been disabled");
            return;
        }

        // An API given through setFillrApi is used as is; otherwise one is fetched with the
        // current dev key and kept for later calls.
        if (mFillrApi == null) {
            mFillrApi = FillrAPI.getInstance(ctx, mDevKey);
        }

        // When no API could be obtained the event is dropped without a log message.
        if (mFillrApi != null) {
            event.setDevKey(mDevKey);
            event.setPackageName(mPackageName);

            // The comparison ignores case, so a client ID of "Abc" against a distinct ID of "abc"
            // is neither aliased nor set on the event.
            if (mClientID != null && !mClientID.equalsIgnoreCase(mFillrApi.getDistinctId())) {
                mFillrApi.alias(mClientID, mFillrApi.getDistinctId());
                event.setClientId(mClientID);
            }

            // The listener runs after the dev key, package name and any client ID are set and
            // before serialisation, so changes it makes to the event reach the tracked properties.
            if (fillrAnalyticsServiceSendEventListener != null) {
                fillrAnalyticsServiceSendEventListener.sendEventCalled(event);
            }

            Gson gson = new Gson();
            String props = gson.toJson(event);

            try {
                if (!isTrackingDisabled) {
                    JSONObject propsObj = new JSONObject(props);
                    mFillrApi.track(event.getAction(), propsObj);
                } else {
                    Log.d("FillrEvents", "Tracking Disabled");
                }
            } catch (JSONException ex) {
                Log.e("FillrEvents", "Could not create props for event: " + ex.getMessage());
                Log.e("FillrEvents", "The props json: " + props);
            } catch (Exception e) {
                Log.e("FillrEvents", e.getMessage());
            }
        }
    }

    /**
     * Timer Event
     *
     * @param ctx       is the application context
     * @param eventName is the event we want to time
     */
    public void timeEvent(Context ctx, String eventName) {
        // Unlike sendEvent, this fetches an API on every call, ignores one given to setFillrApi
        // and does not check the disabled flag.
        FillrAPI fa = FillrAPI.getInstance(ctx, mDevKey);
        if (fa != null) {
            fa.timeEvent(eventName);
        }
    }

    public void flushEvents(Context ctx) {
        // Flushes the API fetched for the current dev key, not one given to setFillrApi.
        FillrAPI fa = FillrAPI.getInstance(ctx, mDevKey);
        fa.flush();
    }


    /**
     * Only one listener is kept; registering another replaces it, and passing null removes it.
     */
    public void registerSubscriber(FillrAnalyticsServiceSendEventListener fillrAnalyticsServiceSendEventListener) {
        this.fillrAnalyticsServiceSendEventListener = fillrAnalyticsServiceSendEventListener;
    }

    public interface FillrAnalyticsServiceSendEventListener {
        void sendEventCalled(AnalyticsEvent event);
    }

    public boolean isTrackingDisabled() {
        return this.isTrackingDisabled;
    }

    public void setTrackingDisabled(boolean status) {
        this.isTrackingDisabled = status;
    }

}
