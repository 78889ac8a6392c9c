/*
 * Holds the JSON answer of a mapping call together with whether it was served from cache, and
 * carries both across a Parcel. writeToParcel writes the JSON as a string and then the flag as 1
 * or 0. CREATOR reads them back in that same order and rebuilds the object through the private
 * constructor.
 */
package com.quatalor.browsersdk.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.quatalor.core.apiclientv2.ConsumerAPIClientParams;
import com.quatalor.core.model.ModelBase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The API's answer to a mapping request: for each form field (pop_id) the profile namespaces it
 * takes, under "fields", and the reasons a form cannot be filled, under "errors".
 */
public class FillrMappedFields extends ModelBase {

    /**
     * Names the two flows a mapping is asked for; getDesc gives the lower-case string for each.
     */
    public enum MappingsFlow {
        FILL("fill"),
        HEADLESS("headless");

        private final String mDesc;

        MappingsFlow(String desc) {
            mDesc = desc;
        }

        public String getDesc() {
            return mDesc;
        }
    }

    private final JSONObject mResponse;
    private final boolean mCachedResponse;

    public static final Parcelable.Creator<FillrMappedFields> CREATOR = new Parcelable.Creator<FillrMappedFields>() {
        @Override
        public FillrMappedFields createFromParcel(Parcel in) {
            try {
                // The string must be read before the int to match the write order; a string that
                // no longer parses as JSON surfaces as an IllegalStateException.
                return new FillrMappedFields(new JSONObject(in.readString()), in.readInt() == 1);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public FillrMappedFields[] newArray(int size) {
            return new FillrMappedFields[size];
        }
    };

    public FillrMappedFields(JSONObject json, Context context, ConsumerAPIClientParams params) {
        // Only the cache flag is taken from the call's params.
        this(json, params.isResponseFromCache());
    }

    private FillrMappedFields(JSONObject json, boolean cachedResponse) {
        mResponse = json;
        mCachedResponse = cachedResponse;
    }

    public boolean isCachedResponse() {
        return mCachedResponse;
    }

    /**
     * Returns the held object itself, so changes made through it show in getRawResponse and in
     * what gets parcelled.
     */
    public JSONObject getResponse() {
        return mResponse;
    }

    public String getRawResponse() {
        return mResponse.toString();
    }

    @Override
    protected boolean onValidate() {
        return true;
    }

    @Override
    public String getDisplayName() {
        return "Mapped Fields";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getRawResponse());
        dest.writeInt(mCachedResponse ? 1 : 0);
    }
}
