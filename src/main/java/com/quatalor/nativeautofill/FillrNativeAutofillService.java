/*
 * Answers Android autofill requests by parsing the latest screen structure into field metadata,
 * sending it to a remote mapping endpoint, and answering the stored FillCallback only when the
 * mapping result comes back through the ConsumerAPIClientListener callbacks. The request and
 * callback are kept in fields, so only the most recent fill request can be answered, and results
 * carrying another request id are dropped. On a save request it parses both field metadata and
 * current values and hands them to CaptureFieldsMappingService by intent. Connection changes, chip
 * display and save confirmations or cancellations are reported as analytics events, each gated on
 * a developer key resource.
 */
package com.quatalor.nativeautofill;

import android.app.PendingIntent;
import android.app.assist.AssistStructure;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.ResultReceiver;
import android.service.autofill.AutofillService;
import android.service.autofill.Dataset;
import android.service.autofill.FillCallback;
import android.service.autofill.FillContext;
import android.service.autofill.FillRequest;
import android.service.autofill.FillResponse;
import android.service.autofill.SaveCallback;
import android.service.autofill.SaveInfo;
import android.service.autofill.SaveRequest;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.autofill.AutofillId;
import android.view.autofill.AutofillManager;
import android.widget.RemoteViews;

import com.quatalor.analytics.AnalyticsEvent;
import com.quatalor.analytics.eventparams.FillrAnalyticsAction;
import com.quatalor.analytics.eventparams.FillrAnalyticsCategory;
import com.quatalor.analytics.eventparams.FillrAnalyticsScreen;
import com.quatalor.browsersdk.model.FillrMappedFields;
import com.quatalor.browsersdk.model.FillrMappingProcessor;
import com.quatalor.browsersdk.model.FillrMappings;
import com.quatalor.browsersdk.utilities.FillrUtils;
import com.quatalor.core.BuildConfig;
import com.quatalor.core.ErrorReportHandler;
import com.quatalor.core.R;
import com.quatalor.core.analytics.FillrAnalyticsServiceBuilder;
import com.quatalor.core.apiclientv2.APIEndpoint;
import com.quatalor.core.apiclientv2.ConsumerAPIClient;
import com.quatalor.core.apiclientv2.ConsumerAPIClientListener;
import com.quatalor.core.apiclientv2.ConsumerAPIResponse;
import com.quatalor.core.apiclientv2.ConsumerClientException;
import com.quatalor.core.model.ModelBase;
import com.quatalor.core.utilities.AppPreferenceStore;
import com.quatalor.embedded.browsersdk.activity.FESDKMainActivity;
import com.quatalor.nativeautofill.model.FilledAutofillFieldCollection;
import com.quatalor.service.CaptureFieldsMappingService;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import net.nordedex.helper.Utils;
import net.nordedex.schema.Element;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ConsumerAPIClientListener so that consumerAPIClient delivers mapping results and
 * errors back to this same instance, where they are matched against the stored fill request.
 */
@RequiresApi(api = Build.VERSION_CODES.O)
public class FillrNativeAutofillService extends AutofillService implements ConsumerAPIClientListener {

    private static final String LOGTAG = "FillrSDK";

    /**
     * Sent as the "com.quatalor.secretkey" extra on every intent built by setIntentExtras and
     * passed to FillrMappings.buildRequest with each mapping call.
     */
    public static final String SECRET_KEY = "YOUR_SECRET_KEY";

    /**
     * Action of the pending intent behind the save dialog's cancel button; this service receives
     * it in onStartCommand and handleStart turns it into an INAPP_SAVE_CANCELED event.
     */
    public static final String NATIVE_SAVE_CANCELED_ACTION = "com.quatalor.action.save.canceled";

    private ConsumerAPIClient consumerAPIClient;

    /**
     * Overwritten by every onFillRequest before its mapping call is sent, then read by
     * onConsumerAPIData and onConsumerAPIError to check the response's request id, so a newer
     * request replaces an older one and the older callback is never answered here.
     */
    private FillRequest mRequest;
    private FillCallback mCallback;

    /**
     * Handed to CaptureFieldsMappingService as the "receiver" extra; its handler body is empty, so
     * any result that service sends back has no effect in this class.
     */
    ResultReceiver profileFeedResultReceiver = new ResultReceiver(new Handler()) {
        protected void onReceiveResult(int resultCode, Bundle resultData) {}
    };

    public FillrNativeAutofillService() {
        consumerAPIClient = new ConsumerAPIClient(this);
    }

    @Override
    public void onFillRequest(@NonNull FillRequest request, @NonNull CancellationSignal cancellationSignal, @NonNull final FillCallback callback) {
        // With no developer key resource the request is only logged and the callback is never
        // invoked.
        if(FillrUtils.getResourceDevKey(this) != null){

            try {
                // Stored before any early return so the listener callbacks can later match this
                // request's id and answer this callback.
                mRequest = request;
                mCallback = callback;

                // Find autofillable fields
                List<FillContext> fillContexts = request.getFillContexts();
                // grab the latest context to find the active window
                AssistStructure structure = fillContexts.get(fillContexts.size() - 1).getStructure();
                Log.d("Autofill", "onFillRequest(): data=" + CommonUtil.bundleToString(request.getClientState()));

                // Cancellation signal
                cancellationSignal.setOnCancelListener(new CancellationSignal.OnCancelListener() {
                    @Override
                    public void onCancel() {
                        Log.w("Autofill", "Cancel autofill not implemented in this sample.");
                    }
                });
                ComponentName componentName = structure.getActivityComponent();
                // Screens whose package or class is on an ignore list cancel the current autofill
                // session instead of being parsed, and the request is answered with no data.
                if (isNotValid(componentName.getPackageName(), componentName.getClassName())) {
                    AutofillManager mgr = getSystemService(AutofillManager.class);
                    if (mgr != null) {
                        mgr.cancel();
                    }
                    callback.onSuccess(null);
                    return;
                }

                // parseForFill fills the metadata collection, and constructFillrMappingRequestData
                // turns it into the JSON field list that the mapping endpoint receives.
                StructureParser helper = new StructureParser(structure);
                helper.parseForFill(this);
                String fieldsJson = helper.getAutofillFields().constructFillrMappingRequestData(helper);

                // The FillCallback is not answered here. It is answered in onConsumerAPIData once
                // the mapping response arrives with this request's id, or in onConsumerAPIError.
                sendMappingRequest(fieldsJson, request);

            } catch (Exception e) {
                // Any exception, including an empty fill context list making get(size - 1) throw,
                // is only reported; the callback is then left unanswered.
                e.printStackTrace();
                ErrorReportHandler.reportException(new Exception("Autofill Service Failed " + e.getMessage()));
            }
        }
        else {
            Log.w(LOGTAG, "In order for Android O native autofill to work; you need to override the String resource <string name='fillr_dev_key' /> or provide a build parameter FILLR_SDK_DEV_KEY");
        }
    }

    /**
     * Builds at most one dataset: it parses current values, names the collection "fillr data",
     * sets every hint's value to the literal "mock data", and adds the dataset to the response.
     * The chip-shown event is sent only if fillrDataset returned a dataset.
     */
    private void createMockData(StructureParser helper,
                                                   AutofillFieldMetadataCollection allFields,
                                                   String fieldsJson,
                                                   FillResponse.Builder response) {


        // Simple sanity check: make sure there is at least one dataset
        boolean added = false;

        // The caller has already run parseForFill on this helper; parseForSave fills a separate
        // collection, so allFields is left intact.
        helper.parseForSave(this);
        FilledAutofillFieldCollection filledAutofillFieldCollection = helper.getClientFormData();
        String dataSetName = "fillr data";
        filledAutofillFieldCollection.setDatasetName(dataSetName);

        for(String hint : allFields.getAllHints()){
            filledAutofillFieldCollection.populateValues(hint,"mock data");
        }

        // The map holds exactly one entry, so the loop below runs once.
        HashMap<String, FilledAutofillFieldCollection> datasets = new HashMap<>();
        datasets.put(dataSetName, filledAutofillFieldCollection);

        // Create the dataset
        for(String datasetName : datasets.keySet()) {
            FilledAutofillFieldCollection clientData = datasets.get(datasetName);
            if(clientData != null){
                final Dataset dataset = fillrDataset(fieldsJson, allFields, clientData);
                if (dataset != null) {
                    response.addDataset(dataset);
                    added = true;
                }
            }
        }

        if (added) {
            dispatchAnalyticsEvent(FillrAnalyticsScreen.NATIVE_APP, FillrAnalyticsCategory.INFIELD_CHIP, FillrAnalyticsAction.INFIELD_SHOWN);
        }
    }

    /**
     * Returns null when the collection has no dataset name, or when applyToFields matched no
     * field. Tapping the chip launches the activity with action "com.quatalor.action.chip.tapped"
     * before any values are applied.
     */
    private Dataset fillrDataset(String fieldsJson, AutofillFieldMetadataCollection allFields, FilledAutofillFieldCollection clientData) {

        if(clientData.getDatasetName() != null){
            String promptText = getString(R.string.autofill_prompt);
            // The presentation is the chip shown under the field, built from the autofill_prompt
            // string and the native autofill icon.
            RemoteViews presentation = AutofillHelper.newRemoteViews(getPackageName(), promptText, R.drawable.native_autofill_icon);
            Dataset.Builder datasetBuilder = new Dataset.Builder(presentation);
            PendingIntent pendingIntent = getFillPendingIntentForResponse(this, fieldsJson, "com.quatalor.action.chip.tapped");
            datasetBuilder.setAuthentication(pendingIntent.getIntentSender());

            // applyToFields reports whether it set a value on any field in allFields; with none,
            // the dataset is discarded.
            boolean datasetAdded = clientData.applyToFields(allFields, datasetBuilder);
            if (datasetAdded) {
                return datasetBuilder.build();
            }
        }
        return null;
    }

    @Override
    public void onSaveRequest(@NonNull SaveRequest request, @NonNull SaveCallback callback) {
        if(FillrUtils.getResourceDevKey(this) != null){

            // Values are read from the last fill context, which holds the screen at the moment the
            // user confirmed the save.
            List<FillContext> fillContexts = request.getFillContexts();
            // A save request with no contexts is refused without sending analytics.
            if (null == fillContexts || fillContexts.size() <= 0) {
                callback.onFailure(null);
                return;
            }

            try{
                // Sent before parsing, so a save that later fails with a JSONException is still
                // counted as confirmed.
                dispatchAnalyticsEvent(FillrAnalyticsScreen.NATIVE_APP, FillrAnalyticsCategory.INAPP_SAVE, FillrAnalyticsAction.INAPP_SAVE_CONFIRMED);
                AssistStructure structure = fillContexts.get(fillContexts.size() - 1).getStructure();
                StructureParser helper = new StructureParser(structure);
                createPayload(helper);
                // Success is reported as soon as the capture service has been started, not when
                // its upload finishes.
                callback.onSuccess();

            } catch (JSONException e) {
                ErrorReportHandler.reportException(e);
                e.printStackTrace();
                // Only JSONException is caught here; any other exception from parsing or
                // startService propagates to the caller.
                callback.onFailure(e.getMessage());
            }
        }
        else{
            Log.w(LOGTAG, "In order for Android O native autofill to work; you need to override the String resource <string name='fillr_dev_key' /> or provide a build parameter FILLR_SDK_DEV_KEY");
            callback.onFailure(null);
        }
    }

    /**
     * Both parses are needed: the fill pass gives the field JSON and the save pass gives the
     * values. The resulting payload looks like
     * {"is_initial_page_getvalues":true,"values":{...},"perf":{"w_getValues":0}} and is sent
     * alongside the field JSON.
     */
    private void createPayload(StructureParser helper) throws JSONException {
        helper.parseForFill(this);
        String fields = helper.getAutofillFields().constructFillrMappingRequestData(helper);

        helper.parseForSave(this);
        FilledAutofillFieldCollection clientValue = helper.getClientFormData();
        JSONObject values = clientValue.getValuesWithIds();
        JSONObject json = new JSONObject();
        json.put("is_initial_page_getvalues", true);
        json.put("values", values);

        JSONObject perf = new JSONObject();
        perf.put("w_getValues", 0);
        json.put("perf", perf);

        sendServiceRequest(fields, json);
    }

    private void sendServiceRequest(String fieldsJson, JSONObject json) {
        // start the service to save data
        Intent intent = new Intent(FillrNativeAutofillService.this, CaptureFieldsMappingService.class);
        // Besides the explicit component, the package is pinned to this app so the intent cannot
        // resolve elsewhere.
        intent.setPackage(getPackageName());
        intent.putExtra("receiver", profileFeedResultReceiver);

        setIntentExtras(this, intent, fieldsJson);

        intent.putExtra("com.quatalor.jsonvalues", json.toString());
        // force values upload, even if disabled
        intent.putExtra("com.quatalor.disable.prompt", true);
        // indicate page has changed
        intent.putExtra("com.quatalor.isnewpage", true);

        startService(intent);
    }

    /**
     * Sends an analytics event only when the system's enabled state differs from the stored one,
     * then stores the new state. Example: stored false and system true sends
     * ANDROID_SETTINGS_ENABLE and stores true; on the next connect both are true and nothing is
     * sent.
     */
    private void checkEnablementStatus() {
        if (FillrUtils.getResourceDevKey(this) != null) {
            AppPreferenceStore preferenceStore = new AppPreferenceStore(this);
            AutofillManager autofillManager = getSystemService(AutofillManager.class);
            if (autofillManager != null) {
                boolean isPreviouslyEnabled = preferenceStore.isAutofillServiceEnabled();
                boolean isCurrentlyEnabled = autofillManager.hasEnabledAutofillServices();

                if (isCurrentlyEnabled != isPreviouslyEnabled) {
                    FillrAnalyticsAction action = isCurrentlyEnabled
                            ? FillrAnalyticsAction.ANDROID_SETTINGS_ENABLE
                            : FillrAnalyticsAction.ANDROID_SETTINGS_DISABLE;
                    dispatchAnalyticsEvent(FillrAnalyticsScreen.ANDROID_SETTINGS, FillrAnalyticsCategory.OS_SETTINGS, action);
                    preferenceStore.setAutofillServiceEnabled(isCurrentlyEnabled);
                }
            }
        }
    }

    @Override
    public void onConnected() {
        checkEnablementStatus();
        Log.d("Autofill", "onConnected");
    }

    @Override
    public void onDisconnected() {
        checkEnablementStatus();
        Log.d("Autofill", "onDisconnected");
    }

    /**
     * The target activity depends on the host app: package "com.quatalor" opens the profile
     * approval activity, any other package opens FESDKMainActivity. If Class.forName cannot find
     * the class, FESDKMainActivity is used as well.
     */
    public static PendingIntent getFillPendingIntentForResponse(Context context, String fieldsJson, String action) {

        String currentPackageName = context.getApplicationInfo().packageName;
        String className = null;

        if(currentPackageName.equals("com.quatalor"))
            className = "com.quatalor.browsersdk.activities.FillrBSDKProfileDataApproveActivity";
        else
            className = "com.quatalor.embedded.browsersdk.activity.FESDKMainActivity";

        Class<?> clazz = null;
        try {
            clazz = Class.forName(className);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        Intent intent = new Intent(context, clazz != null ? clazz : FESDKMainActivity.class);

        if (action != null) {
            intent.setAction(action);
        }

        setIntentExtras(context, intent, fieldsJson);

        // Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier matching PendingIntent and
        // replaces it, so only the most recently built chip intent stays valid.
        return PendingIntent.getActivity(context,0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Shared by the chip intent and the capture service intent so that both receivers get the same
     * keys, SDK identity and field JSON.
     */
    public static void setIntentExtras(Context context, Intent intent, String fieldsJson) {
        String fillrDevKey = FillrUtils.getResourceDevKey(context);
        intent.putExtra("com.quatalor.devkey", fillrDevKey);
        intent.putExtra("com.quatalor.secretkey", SECRET_KEY);
        intent.putExtra("com.quatalor.sdkpackage", "com.quatalor.core");
        intent.putExtra("com.quatalor.integratorpackage", analyticsPackageName(context));
        intent.putExtra("com.quatalor.sdkversion", BuildConfig.VERSION_NAME);
        intent.putExtra("com.quatalor.jsonfields", fieldsJson);
        intent.putExtra("com.quatalor.native.autofill", true);
        String additionalInfo = getAdditionalInfo(fillrDevKey);
        if (additionalInfo != null) {
            intent.putExtra("com.quatalor.additionalinfo", additionalInfo);
        }
    }

    /**
     * Returns a JSON string holding the SDK package, the developer key and the SDK version, or
     * null if building the JSON throws, in which case setIntentExtras omits the extra.
     */
    private static String getAdditionalInfo(String fillrDevKey) {
        String additionalInfo = null;
        try {
            JSONObject fillrObject = new JSONObject();
            fillrObject.put("app_package", "com.quatalor.core");
            fillrObject.put("developer_key", fillrDevKey);
            fillrObject.put("version", BuildConfig.VERSION_NAME);
            additionalInfo = fillrObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return additionalInfo;
    }

    /**
     * The request id is passed through so the listener callbacks can match the reply to mRequest.
     * If buildRequest returns null, no call is made and the fill callback is never answered.
     */
    private void sendMappingRequest(String fieldsJson, FillRequest request) throws JSONException {

        FillrMappings mappings = new FillrMappings(this);

        JSONObject jsonObject = mappings.buildRequest(this, fieldsJson, Utils.getSchemaVersion(this), BuildConfig.VERSION_NAME, FillrUtils.getResourceDevKey(this), SECRET_KEY);
        if(jsonObject != null){

            jsonObject.put("flow", "fill");
            consumerAPIClient.getMappingFields("getting mapping data", request.getId(), jsonObject, this);
        }
    }

    @Override
    public boolean onBeforeAPICallback() {
        return true;
    }

    @Override
    public void onConsumerAPILog(int i, String s) {

    }

    @Override
    public void onConsumerAPIError(int requestId, APIEndpoint endPoint, ConsumerClientException ex) {
        // A failed mapping call for the latest fill request answers it with no data.
        if (mRequest != null && mRequest.getId() == requestId) {
            mCallback.onSuccess(null);
        }
    }

    @Override
    public void onConsumerAPICallProgressStart(int i, String s) {

    }

    @Override
    public void onConsumerAPICallProgressEnd(int i, ConsumerAPIResponse consumerAPIResponse) {

    }

    /**
     * Results whose model is not FillrMappedFields are ignored. mappingElements serves only as a
     * non-empty check; the response is built by re-parsing the stored request's structure rather
     * than by using the mapped elements.
     */
    @Override
    public void onConsumerAPIData(int requestId, APIEndpoint endPoint, ModelBase model) {
        if(model instanceof FillrMappedFields){
            FillrMappedFields fillrMappedFields = (FillrMappedFields)model;
            FillrMappingProcessor processor = new FillrMappingProcessor(this, fillrMappedFields);

            LinkedHashMap<String, Element> mappingElements = processor.groupFieldsIntoElements(false);
            // A result for an older request id, or one with no mapped elements, leaves mCallback
            // unanswered.
            if(mRequest != null && mRequest.getId() == requestId && mappingElements.size() > 0){

                try {
                    FillResponse.Builder response = new FillResponse.Builder();

                    // Find autofillable fields
                    List<FillContext> fillContexts = mRequest.getFillContexts();
                    // grab the latest context to find the active window
                    AssistStructure structure = fillContexts.get(fillContexts.size() - 1).getStructure();
                    StructureParser helper = new StructureParser(structure);
                    helper.parseForFill(this);

                    AutofillFieldMetadataCollection allFields = helper.getAutofillFields();
                    AutofillId ids[] = allFields.getAutofillIds(); // could be null
                    String fieldsJson = allFields.constructFillrMappingRequestData(helper);

                    // Returning here without calling mCallback leaves the fill request unanswered,
                    // as does a JSONException below, which is only printed.
                    if(ids == null || ids.length <= 0 || fieldsJson == null){
                        return;
                    }

                    createMockData(helper, allFields, fieldsJson, response);

                    // Pressing the cancel button starts this service with
                    // NATIVE_SAVE_CANCELED_ACTION, which handleStart reports.
                    response.setSaveInfo(new SaveInfo.Builder(allFields.getSaveType(), ids)
                            .setNegativeAction(SaveInfo.NEGATIVE_BUTTON_STYLE_CANCEL, saveCanceledIntentSender()).build());

                    mCallback.onSuccess(response.build());

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Intents are ignored when no developer key is configured; only the save-canceled action
     * produces an event.
     */
    private void handleStart(Intent intent) {
        if (FillrUtils.getResourceDevKey(this) == null) {
            return;
        }
        if (intent != null && NATIVE_SAVE_CANCELED_ACTION.equals(intent.getAction())) {
            dispatchAnalyticsEvent(FillrAnalyticsScreen.NATIVE_APP, FillrAnalyticsCategory.INAPP_SAVE, FillrAnalyticsAction.INAPP_SAVE_CANCELED);
        }
    }

    @Override
    public void onStart(Intent intent, int stateId) {
        handleStart(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleStart(intent);
        // START_STICKY asks the system to recreate the service after it is killed, redelivering a
        // null intent, which handleStart tolerates.
        return FillrNativeAutofillService.START_STICKY;
    }

    /**
     * FLAG_ONE_SHOT makes the cancel intent usable once; a later save dialog gets a fresh one from
     * this method.
     */
    private IntentSender saveCanceledIntentSender() {

        Intent intent = new Intent(NATIVE_SAVE_CANCELED_ACTION);
        intent.setClass(this, FillrNativeAutofillService.class);
        PendingIntent saveCanceledIntent = PendingIntent
                .getService(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        return saveCanceledIntent.getIntentSender();
    }

    /**
     * Returns true when the package matches any entry in the package ignore array or the class
     * matches any entry in the class ignore array. If either name is null it returns false without
     * checking. Example: a package listed in native_autofill_packages_ignore returns true whatever
     * the class is.
     */
    private boolean isNotValid(String packageName, String className) {
        Resources resources = getResources();
        String [] packageBlackList = resources.getStringArray(R.array.native_autofill_packages_ignore);
        String [] classBlackList = resources.getStringArray(R.array.native_autofill_classes_ignore);

        if (null != className && null != packageName) {
            for (String next : packageBlackList) {
                if (next.equals(packageName)) {
                    return true;
                }
            }
            for (String next : classBlackList) {
                if (className.equals(next)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Falls back to "com.quatalor.core" when there is no context or it reports no package name.
     */
    private static String analyticsPackageName(Context context) {
        String packageName = context == null ? null : context.getPackageName();
        return packageName == null ? "com.quatalor.core" : packageName;
    }

    /**
     * Unlike the null-only checks elsewhere, this also rejects an empty key, so such events are
     * logged and dropped. Events are sent through the application context.
     */
    private void dispatchAnalyticsEvent(FillrAnalyticsScreen screen, FillrAnalyticsCategory category, FillrAnalyticsAction action) {
        String resourceDevKey = FillrUtils.getResourceDevKey(this);
        if (resourceDevKey == null || "".equals(resourceDevKey)) {
            Log.w(LOGTAG, "In order for Android O native autofill to work; you need to override the String resource <string name='fillr_dev_key' /> or provide a build parameter FILLR_SDK_DEV_KEY");
            return;
        }
        AnalyticsEvent event = new AnalyticsEvent(screen, category, action);
        event.setEmbeddedSdkVersion(BuildConfig.VERSION_NAME);
        Context context = getApplicationContext();
        FillrAnalyticsServiceBuilder.build(resourceDevKey, analyticsPackageName(context))
                .sendEvent(context, event);
    }
}
