package com.quatalor.core.model;

import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base of the parcelable models built from API responses and of the history rows.
 */
public abstract class ModelBase implements Parcelable {

    protected abstract boolean onValidate();

    public abstract String getDisplayName();

    public boolean isValid() {
        return onValidate();
    }

    /**
     * The JSONObject elements of the array under key, in order; null when json is null or key
     * does not hold an array.
     */
    protected static JSONArray getFilteredJSONArray(JSONObject json, String key) {
        JSONArray source = json != null ? json.optJSONArray(key) : null;
        if (source == null) {
            return null;
        }
        JSONArray filtered = new JSONArray();
        for (int i = 0; i < source.length(); i++) {
            JSONObject item = source.optJSONObject(i);
            if (item != null) {
                filtered.put(item);
            }
        }
        return filtered;
    }
}
