package com.google.ads.interactivemedia.v3.api;

import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

/** Stand-in for Google IMA: where the ads show. */
public class AdDisplayContainer {
    ViewGroup mAdContainer;

    public void setPlayer(VideoAdPlayer player) {}

    public void setAdContainer(ViewGroup container) {
        mAdContainer = container;
    }
}
