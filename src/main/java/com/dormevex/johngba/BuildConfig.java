package com.dormevex.johngba;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dormevex.johngba";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 4050;
  public static final String VERSION_NAME = "v4.05";
}
