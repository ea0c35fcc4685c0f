package com.misavo.adapters;

import android.content.Context;
import android.widget.VideoView;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

/** The video view the IMA ads play in; it keeps its position across a pause. */
public class GoogleAdPlayer extends VideoView implements VideoAdPlayer {

    private int mSavedPosition;

    public GoogleAdPlayer(Context context) {
        super(context);
    }

    public void savePosition() {
        mSavedPosition = getCurrentPosition();
    }

    public void pauseAd() {
        savePosition();
        pause();
    }

    public void resumeAd() {
        seekTo(mSavedPosition);
        start();
    }

    /** Position and length in seconds. */
    public VideoProgressUpdate getProgress() {
        return new VideoProgressUpdate(getCurrentPosition() / 1000f, getDuration() / 1000f);
    }
}
