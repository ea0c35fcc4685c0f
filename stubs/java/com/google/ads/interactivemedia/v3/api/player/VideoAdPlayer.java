package com.google.ads.interactivemedia.v3.api.player;

/** Stand-in for Google IMA: the player the ads play in. */
public interface VideoAdPlayer {
    void pauseAd();

    void resumeAd();

    VideoProgressUpdate getProgress();
}
