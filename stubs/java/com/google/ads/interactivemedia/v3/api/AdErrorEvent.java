package com.google.ads.interactivemedia.v3.api;

/** Stand-in for Google IMA: an error of the loader or of the ads. */
public class AdErrorEvent {
    public interface AdErrorListener {
        void onAdError(AdErrorEvent event);
    }

    private final AdError mError;

    AdErrorEvent(AdError error) {
        mError = error;
    }

    public AdError getError() {
        return mError;
    }
}
