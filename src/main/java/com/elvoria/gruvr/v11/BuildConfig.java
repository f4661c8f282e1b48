package com.elvoria.gruvr.v11;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.radiobrand.station";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1114370;
  public static final String VERSION_NAME = "11.14.37";
  public static final boolean enableAirship = false;
  public static final String apiBase = "https://api.radioservice.example/v3/";
  public static final String apiKey = "YOUR_API_KEY";
}
