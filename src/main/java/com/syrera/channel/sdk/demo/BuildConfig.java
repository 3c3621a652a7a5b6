package com.syrera.channel.sdk.demo;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.jlzdy.yinghun.aligames";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "uc";
  public static final int VERSION_CODE = 8000005;
  public static final String VERSION_NAME = "8.0.5";
}
