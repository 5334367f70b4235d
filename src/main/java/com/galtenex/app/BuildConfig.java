package com.galtenex.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.galtenex.app";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 41;
  public static final String VERSION_NAME = "0.2.39";
  public static final String MAPTILER_API_KEY = "YOUR_MAPTILER_API_KEY";
  public static final String MAPTILER_STYLE_URL = "https://api.maptiler.com/maps/streets-v2/style.json?key={key}";
}
