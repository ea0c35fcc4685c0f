package com.google.ads.interactivemedia.v3.api;

/** Stand-in for Google IMA: a step of the ads' playback. */
public class AdEvent {
    /**
     * Only some of IMA's event types are listed here.
     */
    public enum AdEventType {
        ALL_ADS_COMPLETED, CLICKED, COMPLETED, CONTENT_PAUSE_REQUESTED, CONTENT_RESUME_REQUESTED, FIRST_QUARTILE,
        MIDPOINT, PAUSED, RESUMED, SKIPPED, STARTED, THIRD_QUARTILE, LOADED
    }

    public interface AdEventListener {
        void onAdEvent(AdEvent event);
    }

    private final AdEventType mType;

    AdEvent(AdEventType type) {
        mType = type;
    }

    public AdEventType getType() {
        return mType;
    }
}
