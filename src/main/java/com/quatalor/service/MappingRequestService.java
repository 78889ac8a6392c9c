/*
 * Maps a page's fields through the API for a browser and sends the answer back to the
 * ResultReceiver the sender passed in. processMappingRequest builds the request and keeps the
 * receiver under the start id, which is also the request tag. The data or error callback takes
 * that receiver back out, replies and stops the start id. A request that cannot be built gets a
 * cancelled reply with an error body at once.
 */
package com.quatalor.service;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.util.SparseArray;

import com.quatalor.browsersdk.model.FillrMappedFields;
import com.quatalor.browsersdk.model.FillrMappings;
import com.quatalor.core.apiclientv2.APIEndpoint;
import com.quatalor.core.apiclientv2.ConsumerClientException;
import com.quatalor.core.model.ModelBase;

import net.nordedex.helper.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers a browser's question whether a page has fields the profile can fill: it maps the page's
 * fields through the API and replies to the sender's receiver with the mapping, under "mappings"
 * and "raw_response". A refused request is answered with its errors and no fields.
 */
public class MappingRequestService extends BaseMappingService {

    /**
     * Receivers of pending requests keyed by start id, the same value used as the API tag.
     */
    private final SparseArray<ResultReceiver> mReceivers = new SparseArray<>();

    @Override
    protected void processMappingRequest(Intent intent, int startId) {
        ResultReceiver receiver = intent == null ? null : (ResultReceiver) intent.getParcelableExtra(EXTRA_RECEIVER);
        try {
            JSONObject request = new FillrMappings(this).buildRequest(this, getFields(intent), Utils.getSchemaVersion(this),
                    getSDKVersion(intent), getDevKey(intent), getSecretKey(intent));
            // A missing request is turned into a JSONException so that it takes the same error
            // reply path as a malformed one.
            if (request == null) {
                throw new JSONException("no fields");
            }
            request.put("flow", FillrMappedFields.MappingsFlow.FILL.getDesc());
            mReceivers.put(startId, receiver);
            mConsumerApiClient.getMappingFields(TAG, startId, request, this);
        } catch (JSONException e) {
            // reply ignores a null receiver, so a sender without one gets no answer.
            reply(receiver, Activity.RESULT_CANCELED, errorResponse(e.getMessage()));
            stopSelf(startId);
        }
    }

    @Override
    public void onConsumerAPIData(int startId, APIEndpoint endpoint, ModelBase data) {
        // The receiver is read and removed before replying, so a repeated callback finds none.
        ResultReceiver receiver = mReceivers.get(startId);
        mReceivers.remove(startId);
        // Data of any other type sends no reply, but the start id is still stopped.
        if (data instanceof FillrMappedFields) {
            reply(receiver, Activity.RESULT_OK, ((FillrMappedFields) data).getRawResponse());
        }
        stopSelf(startId);
    }

    @Override
    public void onConsumerAPIError(int startId, APIEndpoint endpoint, ConsumerClientException exception) {
        ResultReceiver receiver = mReceivers.get(startId);
        mReceivers.remove(startId);
        reply(receiver, Activity.RESULT_CANCELED, errorResponse(exception.getMessage()));
        stopSelf(startId);
    }

    @Override
    public boolean onBeforeAPICallback() {
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private static String errorResponse(String error) {
        try {
            // Builds an error body such as {"fields":[],"errors":["no fields"]}. String.valueOf
            // turns a null message into "null" rather than omitting it.
            return new JSONObject().put("fields", new JSONArray()).put("errors", new JSONArray().put(String.valueOf(error))).toString();
        } catch (JSONException e) {
            // Falls back to an empty field list with no errors if even this body cannot be built.
            return "{\"fields\":[]}";
        }
    }

    private static void reply(ResultReceiver receiver, int resultCode, String mapping) {
        if (receiver != null) {
            Bundle result = new Bundle();
            // The same string is sent under both keys, so readers of either key get the mapping or
            // the error body.
            result.putString("mappings", mapping);
            result.putString("raw_response", mapping);
            receiver.send(resultCode, result);
        }
    }
}
