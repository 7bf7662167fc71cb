package com.beltatro.plantsync;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.beltatro.plantsync";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 9;
  public static final String VERSION_NAME = "0.3.1";
  public static final String DEFAULT_SERVER = "https://sync-server.example";
}
