package com.quatalor.core.apiclientv2;

import com.quatalor.core.model.ModelBase;

/**
 * Interface for listening to callbacks from Consumer API
 *
 */
public interface ConsumerAPIClientListener {

    // Notify of progress start for data request
    void onConsumerAPICallProgressStart(int tag, String url);

    // On success, send response data to external listener
    void onConsumerAPIData(int tag, APIEndpoint endpoint, ModelBase data);

    // On failure, report error to external listener
    void onConsumerAPIError(int tag, APIEndpoint endpoint, ConsumerClientException error);

    // Notify of progress end with result
    void onConsumerAPICallProgressEnd(int tag, ConsumerAPIResponse response);

    // Log output from an API call
    void onConsumerAPILog(int tag, String text);

    // Called before the API callback is delivered
    boolean onBeforeAPICallback();
}
