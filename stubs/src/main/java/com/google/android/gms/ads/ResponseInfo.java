// Stand-in for ResponseInfo of Google Mobile Ads (com.google.android.gms:play-services-ads): what served a
// loaded ad. The stand-in loads no ad, so none is ever handed out.
package com.google.android.gms.ads;

public final class ResponseInfo {

    private final String mediationAdapterClassName;
    private final AdapterResponseInfo loadedAdapterResponseInfo;

    private ResponseInfo(String mediationAdapterClassName, AdapterResponseInfo loadedAdapterResponseInfo) {
        this.mediationAdapterClassName = mediationAdapterClassName;
        this.loadedAdapterResponseInfo = loadedAdapterResponseInfo;
    }

    public String getMediationAdapterClassName() {
        return mediationAdapterClassName;
    }

    public AdapterResponseInfo getLoadedAdapterResponseInfo() {
        return loadedAdapterResponseInfo;
    }

    @Override
    public String toString() {
        return "{ MediationAdapterClassName: " + mediationAdapterClassName + ", LoadedAdapterResponseInfo: "
                + loadedAdapterResponseInfo + " }";
    }
}
