// Stand-in for AdError of Facebook Audience Network (com.facebook.android:audience-network-sdk): an error
// code and message. NO_FILL is the one every load of this stand-in reports.
package com.facebook.ads;

public class AdError {

    public static final AdError NO_FILL = new AdError(1001, "No Fill");

    private final int errorCode;
    private final String errorMessage;

    public AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
