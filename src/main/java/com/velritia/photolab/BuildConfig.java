package com.velritia.photolab;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.velritia.photolab";
  public static final String BUILD_TYPE = "release";
}
