/*
 * Imports one-line addresses into the profile by creating a new AddressDetails entry for each
 * non-blank string and sending the string to the address-parse API, keeping that entry until the
 * answer arrives. Each parse is tracked by its own request id, which maps to both the service
 * start id and the new entry. When an answer comes back, a parse result is assigned to the
 * profile; anything else, an error or a request that could not be built, removes the entry again
 * in finish. A start id is stopped only once none of its requests is pending.
 */
package com.quatalor.service;

import android.content.Intent;
import android.os.IBinder;

import com.quatalor.core.apiclientv2.APIEndpoint;
import com.quatalor.core.apiclientv2.ConsumerClientException;
import com.quatalor.core.model.FillrAddressParseComponentList;
import com.quatalor.core.model.ModelBase;
import com.quatalor.profile.AddressUtility;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;
import net.nordedex.schema.Element;
import net.nordedex.schema.ProfileManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Imports one-line addresses ("ADDRESSES", an Object[] of strings) into the profile: each gets a
 * new address entry, which the API's parse of the line then fills field by field. An entry whose
 * line could not be parsed is removed again.
 */
public class AddressArrayMappingService extends BaseMappingService {

    private static final String EXTRA_ADDRESSES = "ADDRESSES";

    /**
     * Several request ids can point at one start id: an intent with two addresses under start id 3
     * gives requests 1 and 2, both mapped to 3.
     */
    private final Map<Integer, Integer> mStartIds = new HashMap<>();
    /**
     * The entry created for each pending request, so a failed parse can remove it.
     */
    private final Map<Integer, Element> mEntries = new HashMap<>();
    private int mLastRequestId;
    private ProfileStore mProfileStore;

    @Override
    protected void processMappingRequest(Intent intent, int startId) {
        Serializable extra = intent == null ? null : intent.getSerializableExtra(EXTRA_ADDRESSES);
        mProfileStore = ProfileStore_.getInstance_(this);
        mProfileStore.loadStoredPin();
        mProfileStore.load();
        Element addresses = mProfileStore.getSchema().getElement("AddressDetails");
        if (extra instanceof Object[] && addresses != null) {
            ProfileManager profileManager = new ProfileManager(mProfileStore);
            for (Object address : (Object[]) extra) {
                if (address == null || String.valueOf(address).trim().isEmpty()) {
                    continue;
                }
                profileManager.addNamespaceToProfile(addresses, false);
                List<Element> entries = profileManager.readAllArrayElemetsForNameSpace(addresses.getFirstChildElement());
                // Takes the last entry of the list as the one just added.
                Element entry = entries.get(entries.size() - 1);
                try {
                    // Request ids keep growing for the service's lifetime, so they stay unique
                    // across start ids.
                    int requestId = ++mLastRequestId;
                    mStartIds.put(requestId, startId);
                    mEntries.put(requestId, entry);
                    mConsumerApiClient.parseAddressToParams(TAG, requestId,
                            new JSONObject().put("address", String.valueOf(address).trim()), entry);
                } catch (JSONException e) {
                    // mLastRequestId is the id just taken, so this undoes that request and removes
                    // its entry.
                    finish(mLastRequestId, false);
                }
            }
            // Stores the new entries once, after every request has been sent.
            mProfileStore.store();
        }
        // No request was registered for this start, for example with no extra or only blank
        // strings, so nothing will call finish for it.
        if (!mStartIds.containsValue(startId)) {
            stopSelf(startId);
        }
    }

    @Override
    public void onConsumerAPIData(int requestId, APIEndpoint endpoint, ModelBase data) {
        if (data instanceof FillrAddressParseComponentList) {
            new AddressUtility(this, mProfileStore).assignAddressDetails((FillrAddressParseComponentList) data);
        }
        // A reply that is not a parse list counts as unparsed and removes the entry.
        finish(requestId, data instanceof FillrAddressParseComponentList);
    }

    @Override
    public void onConsumerAPIError(int requestId, APIEndpoint endpoint, ConsumerClientException exception) {
        finish(requestId, false);
    }

    @Override
    public boolean onBeforeAPICallback() {
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void finish(int requestId, boolean parsed) {
        Integer startId = mStartIds.remove(requestId);
        Element entry = mEntries.remove(requestId);
        // A null entry means the request id is unknown or already finished, so nothing is removed
        // twice.
        if (!parsed && entry != null) {
            Element addresses = mProfileStore.getSchema().getElement("AddressDetails");
            new ProfileManager(mProfileStore).removeProfileData(addresses, entry, true, this);
        }
        // Stops the start id after its last pending request; in the example above, 3 stops only
        // after both 1 and 2 finish.
        if (startId != null && !mStartIds.containsValue(startId)) {
            stopSelf(startId);
        }
    }
}
