package com.elvalio.rhombus;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.elvalio.rhombus";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prod";
  public static final int VERSION_CODE = 39;
  public static final String VERSION_NAME = "1.6.1";
  // Fields from build type: release
  public static final String GitHash = "c6d4d186c";
  public static final String BuildTime = "Thu Nov  7 13:38:56 PST 2019";
}
