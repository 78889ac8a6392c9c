package com.quatalor.browsersdk.apiclient;

import android.app.Activity;
import android.content.Intent;
import android.os.ResultReceiver;

import com.quatalor.browsersdk.Fillr;
import com.quatalor.browsersdk.model.FillrIntentBuilder;
import com.quatalor.service.BaseMappingService;

/**
 * Hands page data from the host browser to the app's mapping services: the page's fields, to learn
 * whether it has fields to fill, and the values the user typed, to keep them in the profile.
 */
public class FillrMappingServiceClient {

    static final String ACTION_MAPPING_REQUEST = "com.quatalor.service.MappingRequestService";
    static final String CAPTURE_SERVICE = "com.quatalor.service.CaptureFieldsMappingService";

    private final Fillr mFillr;

    public FillrMappingServiceClient(Fillr fillr) {
        mFillr = fillr;
    }

    /**
     * True when the capture service took the request.
     */
    public boolean sendValuesToProfile(String fieldsJson, String valuesJson, boolean isNewPage) {
        Activity activity = mFillr.getParentActivity();
        FillrIntentBuilder builder = mFillr.getIntentBuilder();
        if (activity == null || builder == null || fieldsJson == null || valuesJson == null) {
            return false;
        }
        Intent intent = new Intent().setClassName(builder.getFillrCorePackageName(), CAPTURE_SERVICE);
        builder.setIntentExtras(intent);
        intent.putExtra(BaseMappingService.EXTRA_KEY_FIELDS, fieldsJson);
        intent.putExtra(BaseMappingService.EXTRA_KEY_VALUES, valuesJson);
        intent.putExtra(BaseMappingService.EXTRA_NEW_PAGE, isNewPage);
        try {
            return activity.startService(intent) != null;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * The mapping service answers the receiver with the API's mapping as "raw_response".
     */
    public void getMappingsForToolBarDisplay(String fieldsJson, ResultReceiver receiver) {
        Activity activity = mFillr.getParentActivity();
        FillrIntentBuilder builder = mFillr.getIntentBuilder();
        if (activity == null || builder == null) {
            return;
        }
        Intent intent = new Intent(ACTION_MAPPING_REQUEST).setPackage(builder.getFillrCorePackageName());
        intent.putExtra(BaseMappingService.EXTRA_RECEIVER, receiver);
        builder.setIntentExtras(intent);
        intent.putExtra(BaseMappingService.EXTRA_KEY_FIELDS, fieldsJson);
        intent.putExtra(BaseMappingService.EXTRA_NEW_PAGE, false);
        activity.startService(intent);
    }
}
