package com.briravex.baronyport;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.briravex.baronyport";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "5.0.2-android-beta11";
  public static final int VERSION_CODE = 15000225;
  // Fields from build type: release
  public static final boolean BARONY_BUILD_GAME = true;
}
