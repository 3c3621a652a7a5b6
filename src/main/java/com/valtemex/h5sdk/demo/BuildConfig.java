package com.valtemex.h5sdk.demo;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.valtemex.h5game.demo";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "h5_yh";
  public static final int VERSION_CODE = 1610;
  public static final String VERSION_NAME = "1.6.1";
}
