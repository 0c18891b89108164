package com.elmetia.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.elmetia.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 157;
  public static final String VERSION_NAME = "2.0.6";

  public static final boolean FLICKER_LOG = false;

  public static final boolean TEST_UNLOCK_ALL = false;

  public static final boolean WEATHER_DIAG = true;
}
