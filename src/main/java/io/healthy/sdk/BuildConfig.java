package io.healthy.sdk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "io.healthy.sdk";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "telvevan";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0.0";
  public static final String URI_SCHEME = "iohealthydipclalit://start";
  public static final String PACKAGE_NAME = "io.healthy.dip.telvevan";
}
