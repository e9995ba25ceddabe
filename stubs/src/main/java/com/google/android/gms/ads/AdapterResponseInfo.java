// Stand-in for AdapterResponseInfo of Google Mobile Ads (com.google.android.gms:play-services-ads): the ad
// source behind a response. Never handed out, as the stand-in loads no ad.
package com.google.android.gms.ads;

import android.os.Bundle;

public final class AdapterResponseInfo {

    private final String adSourceName;
    private final Bundle credentials;

    private AdapterResponseInfo(String adSourceName, Bundle credentials) {
        this.adSourceName = adSourceName;
        this.credentials = credentials;
    }

    public String getAdSourceName() {
        return adSourceName;
    }

    public Bundle getCredentials() {
        return credentials;
    }

    @Override
    public String toString() {
        return "{ AdSourceName: " + adSourceName + ", Credentials: " + credentials + " }";
    }
}
