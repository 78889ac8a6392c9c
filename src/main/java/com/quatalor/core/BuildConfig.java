package com.quatalor.core;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.quatalor.core";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "fillrEmbedded";
  public static final int VERSION_CODE = 42;
  public static final String VERSION_NAME = "4.6.14";
  public static final boolean ENV_PROD = true;
  public static final boolean FILLR_QA = false;
  public static final boolean FEATURE_DISABLE_SENSITIVE_FIELDS_PROMPT = false;
  public static final boolean FEATURE_FLAG_GOOGLE_AUTH = true;
  public static final boolean FEATURE_FLAG_DISABLE_DEMOGRAPHIC_STATS = false;
  public static final boolean FEATURE_FLAG_DISABLE_PIN = false;
  public static final boolean DOWNLOAD_SCHEMA = true;
  public static final String FILLR_API_HOST = "https://api.service.example";
  public static final String FLAVOUR = "fillrEmbedded";
}
