/*
 * Builds request parameters for each supported endpoint and hands them to a new
 * ConsumerAPIClientTask, which performs the call and reports back to the listener given at
 * construction. Each public method picks an APIEndpoint, gets its base URL through getHost, then
 * adds body data, query parameters, headers or special parameters before calling performAPICall.
 * The listener is the only state the methods share, and parameters are built only when it is
 * non-null.
 */
package com.quatalor.core.apiclientv2;

import android.content.Context;

import com.quatalor.browsersdk.utilities.FillrUtils;
import com.quatalor.core.ErrorReportHandler;
import com.quatalor.core.FillrEnv;

import net.nordedex.schema.Element;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ConsumerAPIClient is the client handler for interfacing with Fillr Cloud API
 * Once initialized, send an external listener for API event callback
 *
 * Calls are sent to ConsumerAPIClientTask for processing
 *
 */
public class ConsumerAPIClient {

    private ConsumerAPIClientListener mListener = null;

    public ConsumerAPIClient(ConsumerAPIClientListener listener) {
        mListener = listener;
    }

    /**
     * Returns null when no listener is set; otherwise pairs the endpoint with the host chosen by
     * getHost.
     */
    private ConsumerAPIClientParams getConsumerAPIClientParams(APIEndpoint specificEndpoint) {
        ConsumerAPIClientParams resultParams = null;
        if (mListener != null) {
            String hostAddress = getHost(specificEndpoint);
            resultParams = new ConsumerAPIClientParams(specificEndpoint,
                    hostAddress);
        }
        return resultParams;
    }

    /**
     * Campaign monitor uses its own configured base URL, the two place endpoints use the fixed
     * Google Maps API root, and every other endpoint falls back to the FillrEnv base URL.
     */
    private String getHost(APIEndpoint specificEndpoint) {
        if (specificEndpoint == APIEndpoint.CAMPAIGN_MONITOR_DETAILS)
            return FillrEnv.env.getCampaignMonitorBaseUrl();

        if ((specificEndpoint == APIEndpoint.GET_PLACE_DETAILS)
                || (specificEndpoint == APIEndpoint.GET_PLACE_QUERY))
            return "https://maps.googleapis.com/maps/api";

        return FillrEnv.env.getBaseUrl();
    }

    /**
     * Delegates with a null view ID, so no view_id special param is added to the request.
     */
    public void getMappingFields(String tag, int requestID, final JSONObject params, final Context context) {
        this.getMappingFields(tag, requestID, params, context, null);
    }

    public void getMappingFields(String tag, int requestID, final JSONObject params, final Context context, String viewID) {
        // When FillrUtils.noFieldInForm reports no fields, no task is created and the listener
        // instead gets onConsumerAPIError with NO_FIELDS_ERROR_CODE, passing requestID as the tag.
        if (!FillrUtils.noFieldInForm(params)) {
            ConsumerAPIClientParams taskParams = getConsumerAPIClientParams(APIEndpoint.GET_MAPPED_FIELDS);
            taskParams.setEndpointData(params);
            if (viewID != null) {
                taskParams.putSpecialParam("view_id", viewID);
            }
            addMappingCacheKey(params, taskParams);

            ConsumerAPIClientTask getMappedFieldsTask = new ConsumerAPIClientTask(mListener, tag, requestID);
            // This is the only request here whose task is given a Context; the other tasks run
            // without one.
            getMappedFieldsTask.setContext(context);
            getMappedFieldsTask.performAPICall(taskParams);
        } else {
            mListener.onConsumerAPIError(requestID, APIEndpoint.GET_MAPPED_FIELDS,
                    new ConsumerClientException(ConsumerClientException.NO_FIELDS_ERROR_CODE,
                            "NO_FIELDS"));
        }
    }

    /**
     * A cache key is set only when params has both "fields" and "flow". It is the helper's key for
     * params with the flow string appended, so the same fields under two different flows get two
     * different keys. On JSONException the error is reported and printed, and the task proceeds
     * without a cache key.
     */
    private void addMappingCacheKey(JSONObject params, ConsumerAPIClientParams taskParams) {
        if (params != null && params.has("fields") && params.has("flow")) {
            String newCacheKey;
            try {
                newCacheKey = ConsumerAPIConnectionHelper.getCacheKey(params);
                newCacheKey += params.getString("flow");
                taskParams.setCacheKey(newCacheKey);
            } catch (JSONException anException) {
                ErrorReportHandler.reportException(anException);
                anException.printStackTrace();
            }
        }
    }

    public void sendFillPerformanceStat(String tag, int requestID, JSONObject params) {
        // Sends the stats JSON as the request body to the default base URL.
        ConsumerAPIClientParams taskParams = getConsumerAPIClientParams(APIEndpoint.FILL_PERFORMANCE_STAT);
        taskParams.setEndpointData(params);

        ConsumerAPIClientTask statsTask = new ConsumerAPIClientTask(mListener, tag, requestID);
        statsTask.performAPICall(taskParams);
    }

    public void sendUserDetailsCampaignMonitor(String tag, int requestID, JSONObject params,
            String authToken) {
        ConsumerAPIClientParams taskParams = getConsumerAPIClientParams(APIEndpoint.CAMPAIGN_MONITOR_DETAILS);
        // The token is placed in the Authorization header exactly as given; nothing is prefixed to
        // it here.
        taskParams.putCustomHeader("Authorization", authToken);
        taskParams.setEndpointData(params);

        ConsumerAPIClientTask monitorTask = new ConsumerAPIClientTask(mListener, tag, requestID);
        monitorTask.performAPICall(taskParams);
    }

    public void getPlaceDetails(String tag, int requestID, String placeId, Element profileElement) {
        ConsumerAPIClientParams taskParams = getConsumerAPIClientParams(APIEndpoint.GET_PLACE_DETAILS);
        // The place is identified only by the "placeid" query parameter; no body data is set.
        taskParams.putQueryParam("placeid", placeId);
        if (profileElement != null) {
            // The profile element is attached only when non-null, as a special param alongside the
            // query.
            taskParams.putSpecialParam("profile_element", profileElement);
        }

        ConsumerAPIClientTask getPlaceDetailsTask = new ConsumerAPIClientTask(mListener, tag, requestID);
        getPlaceDetailsTask.performAPICall(taskParams);
    }

    public void searchForPlaceByQuery(String tag, int requestID, String searchString, Element profileElement) {
        ConsumerAPIClientParams taskParams = getConsumerAPIClientParams(APIEndpoint.GET_PLACE_QUERY);
        // Same shape as getPlaceDetails, but the free text goes under "query" to the
        // GET_PLACE_QUERY endpoint.
        taskParams.putQueryParam("query", searchString);
        if (profileElement != null) {
            taskParams.putSpecialParam("profile_element", profileElement);
        }

        ConsumerAPIClientTask getPlaceDetailsTask = new ConsumerAPIClientTask(mListener, tag, requestID);
        getPlaceDetailsTask.performAPICall(taskParams);
    }

    public void parseAddressToParams(String tag, int requestID, JSONObject params,
            Element profileElement) {
        ConsumerAPIClientParams taskParams = getConsumerAPIClientParams(APIEndpoint.GET_PARSED_ADDRESS);
        // The address JSON is sent as endpoint data to the default base URL, with the optional
        // profile element as a special param.
        taskParams.setEndpointData(params);
        if (profileElement != null) {
            taskParams.putSpecialParam("profile_element", profileElement);
        }

        ConsumerAPIClientTask parseAddressTask = new ConsumerAPIClientTask(mListener, tag, requestID);
        parseAddressTask.performAPICall(taskParams);
    }
}
