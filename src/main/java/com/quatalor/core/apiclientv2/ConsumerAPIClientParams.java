/*
 * Collects what one API call needs and builds its URL. The host and endpoint are fixed at
 * construction, and the body, query params and headers are added before the call. getUrl joins the
 * host, the endpoint's path and the URL-encoded query. The cache key and the from-cache flag ride
 * along, and FillrMappedFields reads that flag when built from these params.
 */
package com.quatalor.core.apiclientv2;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * What one API call sends: endpoint, host, body, query and headers. Special params travel with
 * the call to the model built from its answer and are never sent.
 */
public class ConsumerAPIClientParams {

    private final APIEndpoint mEndpoint;
    private final String mHostAddress;
    private JSONObject mEndpointData;
    /**
     * Insertion-ordered, so query params and headers come out in the order they were first put;
     * putting a key again replaces its value in place.
     */
    private final Map<String, String> mQueryParams = new LinkedHashMap<>();
    private final Map<String, String> mCustomHeaders = new LinkedHashMap<>();
    private final Map<String, Object> mSpecialParams = new HashMap<>();
    private String mCacheKey;
    private boolean mResponseFromCache;

    public ConsumerAPIClientParams(APIEndpoint endpoint, String hostAddress) {
        mEndpoint = endpoint;
        mHostAddress = hostAddress;
    }

    public APIEndpoint getEndpoint() {
        return mEndpoint;
    }

    public void setEndpointData(JSONObject data) {
        mEndpointData = data;
    }

    public JSONObject getEndpointData() {
        return mEndpointData;
    }

    public void putQueryParam(String key, String value) {
        // A null value is dropped rather than stored, so it never reaches the URL.
        if (value != null) {
            mQueryParams.put(key, value);
        }
    }

    public void putCustomHeader(String name, String value) {
        if (value != null) {
            mCustomHeaders.put(name, value);
        }
    }

    public Map<String, String> getCustomHeaders() {
        return mCustomHeaders;
    }

    public void putSpecialParam(String key, Object value) {
        mSpecialParams.put(key, value);
    }

    public Object getSpecialParamModelObj(String key) {
        return mSpecialParams.get(key);
    }

    public String getSpecialParam(String key) {
        Object value = mSpecialParams.get(key);
        // An absent key or a null value gives null; anything else goes through String.valueOf.
        return value == null ? null : String.valueOf(value);
    }

    public void setCacheKey(String key) {
        mCacheKey = key;
    }

    public String getCacheKey() {
        return mCacheKey;
    }

    public void setResponseFromCache(boolean fromCache) {
        mResponseFromCache = fromCache;
    }

    public boolean isResponseFromCache() {
        return mResponseFromCache;
    }

    public String getUrl() {
        StringBuilder url = new StringBuilder(mHostAddress).append(mEndpoint.getPath());
        char separator = '?';
        for (Map.Entry<String, String> param : mQueryParams.entrySet()) {
            try {
                // Only the value is encoded; the key is appended as given. E.g. host H,
                // GET_PLACE_QUERY and query q = "a b" yield H/place/textsearch/json?q=a+b.
                url.append(separator).append(param.getKey()).append('=')
                        .append(URLEncoder.encode(param.getValue(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                // The Java platform always supports UTF-8, so this is not expected to be reached.
                throw new IllegalStateException(e);
            }
            separator = '&';
        }
        return url.toString();
    }
}
