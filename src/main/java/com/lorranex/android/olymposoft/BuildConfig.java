package com.lorranex.android.olymposoft;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lorranex.android.olymposoft";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2140;
  public static final String VERSION_NAME = "2021.1.1";
}
