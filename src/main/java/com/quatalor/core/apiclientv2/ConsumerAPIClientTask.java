/*
 * Runs one API call for a params object: progress start is posted to the main thread, then a
 * pooled worker answers it from the in-memory cache or over HTTP, turns every outcome into a
 * ConsumerAPIResponse and posts delivery back to the main thread. Failures never escape the
 * worker: each caught exception becomes an error response, so the listener always gets a log line
 * and a progress end. The executor and main handler are static and shared by every task.
 * setContext should precede performAPICall, because the worker parses with mContext, and delivery
 * clears it, so a reused task needs it set again.
 */
package com.quatalor.core.apiclientv2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.quatalor.core.ErrorReportHandler;
import com.quatalor.core.model.ModelBase;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs one API call off the main thread and reports to the listener on the main thread, with the
 * request id as tag: progress start, then data or error (only if onBeforeAPICallback() agrees),
 * then progress end.
 */
public class ConsumerAPIClientTask {

    /**
     * A cached pool makes threads on demand and reuses idle ones, so calls from different tasks
     * run in parallel with no order between them.
     */
    private static final ExecutorService sExecutor = Executors.newCachedThreadPool();
    /**
     * Posts run on the main thread in the order they were posted, which keeps each task's start
     * callback ahead of its delivery.
     */
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    private final ConsumerAPIClientListener mListener;
    private final String mTag;
    private final int mRequestID;
    /**
     * Not final: it is set before the call, read by the worker and set to null on the main thread
     * after delivery.
     */
    private Context mContext;

    public ConsumerAPIClientTask(ConsumerAPIClientListener listener, String tag, int requestID) {
        mListener = listener;
        mTag = tag;
        mRequestID = requestID;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public void performAPICall(final ConsumerAPIClientParams params) {
        final String url = params.getUrl();
        // Posted rather than called directly, so the listener runs on the main thread even when
        // performAPICall is invoked elsewhere. It is queued before the worker starts, so it always
        // precedes this task's delivery post.
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onConsumerAPICallProgressStart(mRequestID, url);
            }
        });
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                long start = SystemClock.elapsedRealtime();
                // Stays "cache" on a cache hit and also when an exception is thrown before an HTTP
                // code is known.
                String status = "cache";
                ConsumerAPIResponse response;
                try {
                    // Without a cache key the cache is never read, and toResponse never writes to
                    // it either.
                    String cached = params.getCacheKey() == null ? null
                            : ConsumerAPIConnectionHelper.getCachedResponse(params.getCacheKey());
                    if (cached != null) {
                        // The flag is set before parsing, since the parser receives the same
                        // params.
                        params.setResponseFromCache(true);
                        response = new ConsumerAPIResponse(
                                ConsumerAPIResultProcessor.getModelObjectFromJSON(mContext, cached, params), params);
                        response.setFromCache(true);
                    } else {
                        ConsumerAPIConnectionHelper.HttpResult result = ConsumerAPIConnectionHelper.execute(params);
                        // The log shows the numeric HTTP status, e.g. "200" or "404".
                        status = String.valueOf(result.code);
                        response = toResponse(result, params);
                    }
                } catch (ConsumerClientException e) {
                    response = new ConsumerAPIResponse(e, params);
                } catch (IOException e) {
                    // String.valueOf turns a null exception message into the text "null" rather
                    // than a null message.
                    response = new ConsumerAPIResponse(new ConsumerClientException(String.valueOf(e.getMessage())), params);
                } catch (RuntimeException e) {
                    // Unexpected runtime failures are also reported before they are turned into an
                    // error response, so they are not silently swallowed.
                    ErrorReportHandler.reportException(e);
                    response = new ConsumerAPIResponse(new ConsumerClientException(String.valueOf(e.getMessage())), params);
                }
                // For example "Tag: POST desc -> 200 (153 ms)". The time covers the cache lookup,
                // the network call and the parsing.
                final String log = mTag + ": " + params.getEndpoint().getMethod() + " " + params.getEndpoint().getDesc()
                        + " -> " + status + " (" + (SystemClock.elapsedRealtime() - start) + " ms)";
                deliver(response, params.getEndpoint(), log);
            }
        });
    }

    private ConsumerAPIResponse toResponse(ConsumerAPIConnectionHelper.HttpResult result, ConsumerAPIClientParams params)
            throws ConsumerClientException {
        // Any 2xx counts as success. For an endpoint without a response model the data is null and
        // nothing is cached. Otherwise the raw body is cached only after parsing succeeds, because
        // a parse failure throws before putCachedResponse.
        if (result.code >= 200 && result.code < 300) {
            if (!params.getEndpoint().hasResponseModel()) {
                return new ConsumerAPIResponse((ModelBase) null, params);
            }
            ModelBase model = ConsumerAPIResultProcessor.getModelObjectFromJSON(mContext, result.body, params);
            if (params.getCacheKey() != null) {
                ConsumerAPIConnectionHelper.putCachedResponse(params.getCacheKey(), result.body);
            }
            return new ConsumerAPIResponse(model, params);
        }
        // A 500 with a blank body gets the reason phrase, e.g. "Internal Server Error"; otherwise
        // the trimmed body is the message.
        String message = result.body == null || result.body.trim().isEmpty() ? result.message : result.body.trim();
        // For this code the message built above is replaced entirely by the error code from the
        // body.
        if (result.code == ConsumerClientException.NO_FIELDS_ERROR_CODE) {
            message = firstErrorCode(result.body);
        }
        throw new ConsumerClientException(result.code, message);
    }

    /**
     * A refused mapping names its reason as the first entry of "errors"; callers pass the
     * message on as that code.
     */
    private static String firstErrorCode(String body) {
        if (body == null || body.trim().isEmpty()) {
            return "NO_FIELDS";
        }
        try {
            // {"errors":["A","B"]} gives "A". A missing or empty array gives "NO_FIELDS", and a
            // body that is not a JSON object comes back trimmed.
            JSONArray errors = new JSONObject(body).optJSONArray("errors");
            return errors != null && errors.length() > 0 ? errors.getString(0) : "NO_FIELDS";
        } catch (JSONException e) {
            return body.trim();
        }
    }

    private void deliver(final ConsumerAPIResponse response, final APIEndpoint endpoint, final String log) {
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The log is delivered even when onBeforeAPICallback() refuses the data.
                mListener.onConsumerAPILog(mRequestID, log);
                if (mListener.onBeforeAPICallback()) {
                    try {
                        // A ConsumerClientException thrown by getData() is routed to
                        // onConsumerAPIError instead of onConsumerAPIData.
                        mListener.onConsumerAPIData(mRequestID, endpoint, response.getData());
                    } catch (ConsumerClientException e) {
                        mListener.onConsumerAPIError(mRequestID, endpoint, e);
                    }
                }
                // Runs whether or not the gate agreed, so every start is paired with an end.
                mListener.onConsumerAPICallProgressEnd(mRequestID, response);
                // Drops the context only after every callback has run on the main thread.
                mContext = null;
            }
        });
    }
}
