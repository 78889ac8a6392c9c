package com.quatalor.browsersdk.utilities;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers of the browser SDK.
 */
public final class FillrUtils {

    private FillrUtils() {
    }

    /**
     * True when a mapping request has no fields to map.
     */
    public static boolean noFieldInForm(JSONObject params) {
        JSONArray fields = params == null ? null : params.optJSONArray("fields");
        return fields == null || fields.length() == 0;
    }
}
