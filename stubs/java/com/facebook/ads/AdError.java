package com.facebook.ads;

/** Stand-in for Facebook Audience Network: why a load failed. */
public class AdError {
    public static final AdError NO_FILL = new AdError("No fill");

    private final String mMessage;

    public AdError(String message) {
        mMessage = message;
    }

    public String getErrorMessage() {
        return mMessage;
    }
}
