package com.belnovel.mobile;

public final class BuildConfig {
  @Deprecated
  public static final String APPLICATION_ID = "com.belnovel.mobile";
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "com.belnovel.mobile";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "full";
  public static final int VERSION_CODE = 1120699;
  public static final String VERSION_NAME = "1.12.6-1c620e7-1717";
  public static final String belnovel_api_url = "https://mobile.belnovel.com/v1/";
}
