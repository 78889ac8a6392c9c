package com.quatalor.core.apiclientv2;

/**
 * The calls the API client makes: how each is sent and whether its answer becomes a model.
 * Paths are appended to the host that ConsumerAPIClient picks for the endpoint.
 */
public enum APIEndpoint {
    GET_MAPPED_FIELDS("Mapped fields", "POST", "/mappings", true),
    GET_PARSED_ADDRESS("Parsed address", "POST", "/address/parse", true),
    GET_PLACE_DETAILS("Place details", "GET", "/place/details/json", true),
    GET_PLACE_QUERY("Place query", "GET", "/place/textsearch/json", true),
    FILL_PERFORMANCE_STAT("Fill performance stat", "POST", "/stats/fill", true),
    // FillrEnv keeps this path per environment but has no getter for it; this is the PROD one.
    CAMPAIGN_MONITOR_DETAILS("Campaign monitor details", "POST", "/subscribers/CAMPAIGN_MONITOR_PROD_LIST_ID.json", false);

    private final String mDesc;
    private final String mMethod;
    private final String mPath;
    private final boolean mHasResponseModel;

    APIEndpoint(String desc, String method, String path, boolean hasResponseModel) {
        mDesc = desc;
        mMethod = method;
        mPath = path;
        mHasResponseModel = hasResponseModel;
    }

    public String getDesc() {
        return mDesc;
    }

    public String getMethod() {
        return mMethod;
    }

    public String getPath() {
        return mPath;
    }

    public boolean hasResponseModel() {
        return mHasResponseModel;
    }
}
