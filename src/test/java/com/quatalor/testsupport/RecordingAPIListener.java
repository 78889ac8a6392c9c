/*
 * Collects what a consumer API client reports to its listener into public fields, so a test can
 * make a call and then inspect the result. The start, log and before-callback hooks record
 * nothing.
 */
package com.quatalor.testsupport;

import com.quatalor.core.apiclientv2.APIEndpoint;
import com.quatalor.core.apiclientv2.ConsumerAPIClientListener;
import com.quatalor.core.apiclientv2.ConsumerAPIResponse;
import com.quatalor.core.apiclientv2.ConsumerClientException;
import com.quatalor.core.model.ModelBase;

/**
 * Keeps what an API call reported: its model or its error.
 */
public class RecordingAPIListener implements ConsumerAPIClientListener {

    /**
     * Stays null until a data callback arrives; each later callback overwrites it.
     */
    public ModelBase data;
    public ConsumerClientException error;
    public boolean ended;

    @Override
    public void onConsumerAPICallProgressStart(int tag, String url) {
    }

    @Override
    public void onConsumerAPIData(int tag, APIEndpoint endpoint, ModelBase data) {
        this.data = data;
    }

    @Override
    public void onConsumerAPIError(int tag, APIEndpoint endpoint, ConsumerClientException error) {
        this.error = error;
    }

    @Override
    public void onConsumerAPICallProgressEnd(int tag, ConsumerAPIResponse response) {
        // Never reset here, so one listener records one call.
        ended = true;
    }

    @Override
    public void onConsumerAPILog(int tag, String text) {
    }

    @Override
    public boolean onBeforeAPICallback() {
        return true;
    }
}
