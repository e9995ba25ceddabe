// Stand-in for LoadAdError of Google Mobile Ads (com.google.android.gms:play-services-ads): the error a
// load reports. The stand-in's loads all end with noFill(), the "No fill." error a real SDK gives when no
// ad is available.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {

    /** AdRequest.ERROR_CODE_NO_FILL of the real SDK. */
    static final int ERROR_CODE_NO_FILL = 3;

    /** The cause and the response info are not kept: the code reads neither. */
    public LoadAdError(int code, String message, String domain, AdError cause, ResponseInfo responseInfo) {
        super(code, message, domain);
    }

    /** The error every load of this stand-in reports. */
    public static LoadAdError noFill() {
        return new LoadAdError(ERROR_CODE_NO_FILL, "No fill.", "com.google.android.gms.ads", null, null);
    }
}
