// Stand-in for InitializationStatus of Google Mobile Ads (com.google.android.gms:play-services-ads): the
// code only receives it.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
