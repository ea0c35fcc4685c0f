package com.google.ads.interactivemedia.v3.api.player;

/** Stand-in for Google IMA: position and length of the playing ad, in seconds. */
public class VideoProgressUpdate {
    private final float mCurrentTime;
    private final float mDuration;

    public VideoProgressUpdate(float currentTime, float duration) {
        mCurrentTime = currentTime;
        mDuration = duration;
    }

    public float getCurrentTime() {
        return mCurrentTime;
    }

    public float getDuration() {
        return mDuration;
    }
}
