/*
 * Build constants for the Rx utilities module, set for a release build.
 */
package app.rxutils;

public final class RxUtilsBuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.vellaria.rxutils";
  public static final String BUILD_TYPE = "release";
}
