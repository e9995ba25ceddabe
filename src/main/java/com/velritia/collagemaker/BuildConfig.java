package com.velritia.collagemaker;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.velritia.collagemaker";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "google";
  public static final int VERSION_CODE = 99;
  public static final String VERSION_NAME = "1.9.9";
  public static final boolean ENABLE_PRIMARY = true;
  public static final boolean ENABLE_SECONDARY = false;
  public static final String INSTALLER_PACKAGE = "com.android.vending";
}
