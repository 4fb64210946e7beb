package com.game.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.yldh.dnzjjh.mi";
  public static final String BUILD_TYPE = "rls";
  public static final String FLAVOR = "leMi01";
  public static final int VERSION_CODE = 101;
  public static final String VERSION_NAME = "1.0.1";
}
