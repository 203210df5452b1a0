package com.cynoro.client;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.cynoro.client";
  public static final String BUILD_TYPE = "release";
  public static final String API_BASE_URL = "https://tasks-server.example";
  public static final int VERSION_CODE = 10000;
  public static final String VERSION_NAME = "1.0.0";
}
