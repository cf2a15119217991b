package com.fenverel.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.fenverel.app";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "6.3.1";
  public static final int VERSION_CODE = 10307;
}
