/*
 * Saves the values a user typed into a form by first asking the API to map the form's fields to
 * profile namespaces. processMappingRequest keeps the typed values, flags and receiver in a
 * Capture under the start id, and that start id is also the request tag. The API callback removes
 * the Capture, pairs each mapped namespace with the value typed into its field and passes the
 * result through the sensitive-data processor. It then writes the values in writeToProfile and
 * replies to the receiver. List namespaces are grouped per list and written as one new entry
 * unless an existing entry already holds the same values. Each callback stops its start id.
 */
package com.quatalor.service;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;

import com.quatalor.browsersdk.model.FillrMappedFields;
import com.quatalor.browsersdk.model.FillrMappings;
import com.quatalor.browsersdk.utilities.CaptureSensitiveDataPostProcessor;
import com.quatalor.core.ErrorReportHandler;
import com.quatalor.core.apiclientv2.APIEndpoint;
import com.quatalor.core.apiclientv2.ConsumerClientException;
import com.quatalor.core.model.ModelBase;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;
import net.nordedex.helper.Utils;
import net.nordedex.schema.Element;
import net.nordedex.schema.ProfileManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Saves what the user typed into a form to the profile. The form's fields are mapped by the API;
 * each value then goes to the namespace its field maps to. Values of a list (an address, an
 * e-mail, a card) become a new entry of that list unless an entry holds them already. Passwords
 * and card details are saved only as the user agrees (CaptureSensitiveDataPostProcessor), unless
 * the sender asks to save at once.
 */
public class CaptureFieldsMappingService extends BaseMappingService {

    private static final String EXTRA_DISABLE_PROMPT = "com.quatalor.disable.prompt";

    /**
     * Pending captures keyed by start id, which is also the API request tag.
     */
    private final Map<Integer, Capture> mCaptures = new HashMap<>();
    private CaptureSensitiveDataPostProcessor mPostProcessor;
    private ProfileStore mProfileStore;

    @Override
    public void onCreate() {
        super.onCreate();
        mProfileStore = ProfileStore_.getInstance_(this);
        mPostProcessor = new CaptureSensitiveDataPostProcessor(this);
        // Set in onCreate so the listener is in place before any request. Values the user agrees
        // to later are written through the same writeToProfile path.
        mPostProcessor.saveSensitiveDataListener = new CaptureSensitiveDataPostProcessor.SaveSensitiveDataListener() {
            @Override
            public void onUserAgreeToSaveSensitiveData(Map<String, String> values) {
                writeToProfile(new LinkedHashMap<>(values));
            }
        };
    }

    @Override
    protected void processMappingRequest(Intent intent, int startId) {
        String fields = getFields(intent);
        String values = intent == null ? null : intent.getStringExtra(EXTRA_KEY_VALUES);
        ResultReceiver receiver = intent == null ? null : (ResultReceiver) intent.getParcelableExtra(EXTRA_RECEIVER);
        try {
            // values is null whenever intent is null, so this throw also keeps the intent reads
            // below from running on a null intent.
            if (fields == null || values == null) {
                throw new JSONException("no fields or values");
            }
            Capture capture = new Capture(new JSONObject(values).optJSONObject("values"),
                    intent.getBooleanExtra(EXTRA_DISABLE_PROMPT, false), intent.getBooleanExtra(EXTRA_NEW_PAGE, false), receiver);
            JSONObject request = new FillrMappings(this).buildRequest(this, fields, Utils.getSchemaVersion(this),
                    getSDKVersion(intent), getDevKey(intent), getSecretKey(intent));
            request.put("flow", FillrMappedFields.MappingsFlow.FILL.getDesc());
            mCaptures.put(startId, capture);
            // The start id is the tag, so onConsumerAPIData and onConsumerAPIError find the
            // Capture with it.
            mConsumerApiClient.getMappingFields(TAG, startId, request, this);
        } catch (JSONException e) {
            // A null raw response makes reply send RESULT_CANCELED with no bundle.
            reply(receiver, null);
            stopSelf(startId);
        }
    }

    @Override
    public void onConsumerAPIData(int startId, APIEndpoint endpoint, ModelBase data) {
        // Removing the Capture here means a second callback for the same start id finds nothing
        // and only stops.
        Capture capture = mCaptures.remove(startId);
        if (capture != null && data instanceof FillrMappedFields) {
            FillrMappedFields mappedFields = (FillrMappedFields) data;
            try {
                Map<String, String> captured = new LinkedHashMap<>();
                Map<String, Integer> mappings = FillrMappings.getMappings(this, mappedFields.getResponse(), true,
                        FillrMappedFields.MappingsFlow.FILL);
                for (Map.Entry<String, Integer> mapping : mappings.entrySet()) {
                    // mappings maps a namespace to a field index. The typed values are keyed by
                    // that index as a string, and optString gives "" for a missing index, which
                    // the check below skips.
                    String value = capture.values == null ? "" : capture.values.optString(String.valueOf(mapping.getValue()));
                    // A field that takes several parts (a full name, an address line) is left
                    // out, so that no part gets the whole value.
                    if (!value.isEmpty() && Collections.frequency(mappings.values(), mapping.getValue()) == 1) {
                        captured.put(mapping.getKey(), value);
                    }
                }
                // On a new page the processor's status is reset before this capture is checked.
                if (capture.newPage) {
                    mPostProcessor.resetStatus();
                }
                // Runs before writeToProfile so that what is written is what the sensitive-data
                // check leaves; with saveNow set, the sender has asked to save at once.
                mPostProcessor.checkAndFilterMappingResultForSensitiveData(captured, capture.saveNow);
                writeToProfile(captured);
                reply(capture.receiver, mappedFields.getRawResponse());
            } catch (JSONException e) {
                ErrorReportHandler.reportException(e);
                reply(capture.receiver, null);
            }
        }
        // Runs on every callback, including one whose Capture is gone or whose data is not a
        // mapping.
        stopSelf(startId);
    }

    @Override
    public void onConsumerAPIError(int startId, APIEndpoint endpoint, ConsumerClientException exception) {
        Capture capture = mCaptures.remove(startId);
        if (capture != null) {
            reply(capture.receiver, null);
        }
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

    private static void reply(ResultReceiver receiver, String rawResponse) {
        if (receiver != null) {
            Bundle result = null;
            if (rawResponse != null) {
                result = new Bundle();
                result.putString("raw_response", rawResponse);
            }
            // RESULT_OK is sent only when there is a raw response to hand back.
            receiver.send(rawResponse != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, result);
        }
    }

    /**
     * Namespaces of a list are written to one new entry of that list, unless an entry already
     * holds the same values.
     */
    private void writeToProfile(Map<String, String> values) {
        if (values.isEmpty()) {
            return;
        }
        // The profile is reloaded before writing, because this also runs later from the agreement
        // listener.
        mProfileStore.loadStoredPin();
        mProfileStore.load();
        ProfileManager profileManager = new ProfileManager(mProfileStore);
        Map<String, Map<String, String>> listValues = new LinkedHashMap<>();
        for (Map.Entry<String, String> value : values.entrySet()) {
            String namespace = ProfileManager.getFormattedPathKey(value.getKey());
            // Finds the list that encloses the namespace; values of the same list are collected so
            // that they end up in one entry.
            Element list = profileManager.findEnclosingArrayElement(mProfileStore.getSchema(), namespace);
            if (list != null && list.isArrayElement() && list.getFirstChildElement() != null) {
                String entryPath = list.getFirstChildElement().getPathKey();
                if (!listValues.containsKey(list.getPathKey())) {
                    listValues.put(list.getPathKey(), new LinkedHashMap<String, String>());
                }
                // Keys the value by the part of the namespace after the entry path, which relies
                // on the namespace starting with that path. With entry path "a.b" and namespace
                // "a.b.c" the key is ".c".
                listValues.get(list.getPathKey()).put(namespace.substring(entryPath.length()), value.getValue());
            } else if (mProfileStore.isValidProfileElement(namespace)) {
                mProfileStore.setData(namespace, value.getValue());
            }
        }
        for (Map.Entry<String, Map<String, String>> list : listValues.entrySet()) {
            Element listElement = mProfileStore.getSchema().getElement(list.getKey());
            Element entry = listElement.getFirstChildElement();
            // Each list gets at most one new entry per call, and none if an existing entry matches
            // every collected value.
            if (!hasEntryWith(profileManager, entry, list.getValue())) {
                // Treats the returned value as the new number of entries, so a return of 3 gives
                // index 2.
                int index = profileManager.addNamespaceToProfile(listElement, false) - 1;
                for (Map.Entry<String, String> value : list.getValue().entrySet()) {
                    // Builds the indexed path; with entry path "a.b", index 2 and key ".c" this is
                    // "a.b[2].c".
                    mProfileStore.setData(entry.getPathKey() + "[" + index + "]" + value.getKey(), value.getValue());
                }
            }
        }
        // Stores once, after both the plain values and the list entries are set.
        mProfileStore.store();
    }

    private boolean hasEntryWith(ProfileManager profileManager, Element entry, Map<String, String> values) {
        for (Element existing : profileManager.readAllArrayElemetsForNameSpace(entry)) {
            boolean same = true;
            for (Map.Entry<String, String> value : values.entrySet()) {
                // Every value must match case-insensitively. A missing stored value makes
                // equalsIgnoreCase false, so that entry does not count as a match.
                same &= value.getValue().equalsIgnoreCase(mProfileStore.getData(existing.getPathKey() + value.getKey()));
            }
            if (same) {
                return true;
            }
        }
        return false;
    }

    /**
     * Holds one request's typed values, flags and receiver between sending the mapping request and
     * its callback.
     */
    private static final class Capture {
        final JSONObject values;
        final boolean saveNow;
        final boolean newPage;
        final ResultReceiver receiver;

        Capture(JSONObject values, boolean saveNow, boolean newPage, ResultReceiver receiver) {
            this.values = values;
            this.saveNow = saveNow;
            this.newPage = newPage;
            this.receiver = receiver;
        }
    }
}
