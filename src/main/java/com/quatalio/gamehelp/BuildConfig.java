package com.quatalio.gamehelp;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final boolean LOG_DEBUG = false;
  public static final String APPLICATION_ID = "com.quatalio.gamebox";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "wanyx";
  public static final int VERSION_CODE = 556;
  public static final String VERSION_NAME = "2.2.3.556";
  public static final String API_URL_BASE = "http://api.appcenter.example/";
  public static final String DOWNLOLAD_FOLDER = "downloads";
  public static final int CHANNEL = 2;
}
