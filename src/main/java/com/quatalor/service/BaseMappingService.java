/*
 * Base for a started service that passes each start intent to a subclass's processMappingRequest,
 * giving it a consumer API client that has this service as its listener. Every client callback is
 * empty unless a subclass overrides it. The getters read the request's string extras and return
 * null for a null intent, which is what a sticky restart can deliver.
 */
package com.quatalor.service;

import android.app.Service;
import android.content.Intent;

import com.quatalor.browsersdk.model.FillrMappedFields;
import com.quatalor.core.apiclientv2.APIEndpoint;
import com.quatalor.core.apiclientv2.ConsumerAPIClient;
import com.quatalor.core.apiclientv2.ConsumerAPIClientListener;
import com.quatalor.core.apiclientv2.ConsumerAPIResponse;
import com.quatalor.core.apiclientv2.ConsumerClientException;

/**
 * An abstract class for creating a Mapping Service that handles the mapping requests passed
 * to it in the start intent. The ConsumerAPIClientListener callbacks are left empty.
 */
public abstract class BaseMappingService extends Service implements ConsumerAPIClientListener {

    /**
     * These extra keys must match the strings used by whoever builds the start intent, or the
     * getters below return null.
     */
    public static final String EXTRA_RECEIVER = "receiver";
    public static final String EXTRA_KEY_SDK_PACKAGE = "com.quatalor.sdkpackage";
    public static final String EXTRA_KEY_INTEGRATOR_PACKAGE = "com.quatalor.integratorpackage";
    public static final String EXTRA_KEY_FIELDS = "com.quatalor.jsonfields";
    public static final String EXTRA_KEY_VERSION = "com.quatalor.sdkversion";
    public static final String EXTRA_KEY_VALUES = "com.quatalor.jsonvalues";
    public static final String EXTRA_NEW_PAGE = "com.quatalor.isnewpage";
    public static final String EXTRA_KEY_DEV_KEY = "com.quatalor.devkey";
    public static final String EXTRA_KEY_SECRET_KEY = "com.quatalor.secretkey";
    public static final String TAG = "Mapping Request";

    /**
     * Android calls onCreate before onStartCommand, so this client already exists when
     * processMappingRequest runs.
     */
    protected ConsumerAPIClient mConsumerApiClient;

    @Override
    public void onCreate() {
        super.onCreate();

        mConsumerApiClient = new ConsumerAPIClient(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The startId is passed on so the subclass can tie its work to this particular start
        // request.
        processMappingRequest(intent, startId);
        // START_STICKY asks the system to recreate the service after it is killed, possibly with a
        // null intent.
        return START_STICKY;
    }

    /**
     * Log output from the client is dropped unless a subclass overrides this.
     */
    @Override
    public void onConsumerAPILog(final int tag, String text) {
    }

    @Override
    public void onConsumerAPICallProgressStart(int apiCallId, String url) {
    }

    @Override
    public void onConsumerAPICallProgressEnd(final int apiCallId, ConsumerAPIResponse response) {
    }

    /**
     * Errors are swallowed here, so a subclass that must react to a failed call has to override
     * this.
     */
    @Override
    public void onConsumerAPIError(final int apiCallId, APIEndpoint endpoint, ConsumerClientException exception) {

    }

    /**
     * Called once per start command, on the main thread, with the intent possibly null.
     */
    protected abstract void processMappingRequest(Intent intent, int startId);

    /**
     * Returns null both when the intent is null and when the extra is absent.
     */
    public String getDevKey(Intent intent) {
        if (intent != null && intent.hasExtra(EXTRA_KEY_DEV_KEY)) {
            return intent.getStringExtra(EXTRA_KEY_DEV_KEY);
        }

        return null;
    }

    public String getFields(Intent intent) {
        if (intent != null && intent.hasExtra(EXTRA_KEY_FIELDS)) {
            return intent.getStringExtra(EXTRA_KEY_FIELDS);
        }

        return null;
    }

    public String getSecretKey(Intent intent) {
        if (intent != null && intent.hasExtra(EXTRA_KEY_SECRET_KEY)) {
            return intent.getStringExtra(EXTRA_KEY_SECRET_KEY);
        }

        return null;
    }

    public String getSDKVersion(Intent intent) {
        if (intent != null && intent.hasExtra(EXTRA_KEY_VERSION)) {
            return intent.getStringExtra(EXTRA_KEY_VERSION);
        }

        return null;
    }

    /**
     * Callback type through which mapping results can be handed back as FillrMappedFields.
     */
    public interface MappingRequestListener {
        void onMappingsReceived(FillrMappedFields mappings);
    }
}
