/*
 * Build constants for the billing module, set for a release build with debugging off.
 */
package app.purchase.billing;

public final class BillingBuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.purchase.billinglib";
  public static final String BUILD_TYPE = "release";
}
