package com.quatalor;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.quatalor";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "fillr";
  public static final int VERSION_CODE = 99;
  public static final String VERSION_NAME = "2.1.3";
  public static final boolean DOWNLOAD_SCHEMA = true;
  public static final boolean ENV_PROD = true;
}
