package com.zalraria.horsetrainer;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.zalraria.horsetrainer";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 399;
  public static final String VERSION_NAME = "1.4.34";
}
