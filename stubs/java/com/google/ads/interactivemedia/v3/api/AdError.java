package com.google.ads.interactivemedia.v3.api;

/** Stand-in for Google IMA: why ads failed. */
public class AdError {
    private final String mMessage;

    AdError(String message) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }
}
