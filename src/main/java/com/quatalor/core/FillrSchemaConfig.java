package com.quatalor.core;

import android.util.Log;

/**
 * An enum that define all the schemas.
 */
public enum FillrSchemaConfig {
    SCHEMA_V1(1, "/fillr-schema", "version 1 of the schema", "fillr-schema.xsd"),
    SCHEMA_V2(2, "/fillr-schema", "version 2 of the schema", "fillr-schema.xsd"),
    SCHEMA_V3(3, "/fillr-schema", "version 3 of the schema", "fillr-schema.xsd"),
    SCHEMA_V4(4, "/fillr-schema", "version 3 of the schema", "fillr-schema.xsd");
    private static final String TAG = FillrSchemaConfig.class.getSimpleName();
    /**
     * The schema the app uses; getEndPoint on it resolves against the https host.
     */
    public static final FillrSchemaConfig schema = SCHEMA_V4;

    public static final int TIME_OUT = 10000;

    private int version = 1;
    private String mEndpoint = null;
    private String mDescription = null;
    private String mFileName = null;

    private static final String BASE_URL = "http://ds2tttggd6zy8.cloudfront.net";
    private static final String BASE_URL2 = "https://schema.quatalor.com";
    private static final String POST_FIX = ".xsd.gz";

    /**
     * Constructor for the schema enum.
     * @param version The version.
     * @param endpoint The endpoint for schema.
     * @param desciption The description for schema.
     * @param filename The filename for schema.
     */
    FillrSchemaConfig(int version, String endpoint, String desciption, String filename) {
        this.version = version;
        this.mEndpoint = endpoint;
        this.mDescription = desciption;
        this.mFileName = filename;
    }

    /**
     * Get the endpoint of schema.
     * @return the endpoint of the schema.
     */
    public String getEndPoint() {
        return getEndPoint(null);
    }

    /**
     * Get the endpoint of schema.
     * @param subName the sub name of the schema.
     * @return the endpoint of the schema.
     */
    public String getEndPoint(String subName) {
        // Only version 1 uses the older plain-http host; version 2 and later use the https schema
        // host.
        String host = version >= 2 ? BASE_URL2 : BASE_URL;
        String fullPath = host + "/v" + version + mEndpoint + ((subName != null) ? "-" + subName : "") + POST_FIX;

        Log.d(TAG, "getEndPoint: " + fullPath);
        return fullPath;
    }

    /**
     * Get the schema description.
     * @return the schema description.
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * Get the schema filename.
     * @return the schema filename.
     */
    public String getFileName() {
        // This is the uncompressed .xsd name, while the endpoint serves a .xsd.gz file.
        return mFileName;
    }
}
