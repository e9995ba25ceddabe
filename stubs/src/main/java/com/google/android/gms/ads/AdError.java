// Stand-in for AdError of Google Mobile Ads (com.google.android.gms:play-services-ads), which the
// registry does not serve in a version matching the code: an error code, message and domain.
package com.google.android.gms.ads;

public class AdError {

    private final int code;
    private final String message;
    private final String domain;

    public AdError(int code, String message, String domain) {
        this.code = code;
        this.message = message;
        this.domain = domain;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
