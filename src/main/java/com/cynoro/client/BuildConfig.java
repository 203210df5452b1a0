package com.cynoro.client;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.cynoro.client";
  public static final String BUILD_TYPE = "release";
  /** The task server; the setting cynoro.apiBaseUrl (a system property) points it elsewhere, e.g. at a local server. */
  public static final String API_BASE_URL = System.getProperty("cynoro.apiBaseUrl", "https://tasks-server.example");
  public static final int VERSION_CODE = 10000;
  public static final String VERSION_NAME = "1.0.0";
}
