package net.nordedex.db;

import android.content.Context;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A database row that can be written into the profile export, with its encrypted values in clear.
 */
public interface FillrFormData {
    JSONObject toJSONObject(Context context) throws JSONException, UnsupportedEncodingException;
}
