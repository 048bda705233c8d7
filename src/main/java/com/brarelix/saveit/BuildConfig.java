package com.brarelix.saveit;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.brarelix.saveit";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 42544;
  public static final String VERSION_NAME = "4.25.44";
}
