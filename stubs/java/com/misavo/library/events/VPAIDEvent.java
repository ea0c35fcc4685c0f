package com.misavo.library.events;

/** Stand-in for the misavo video-ad library: an event of the ad ("AdLoaded", "AdStopped", ...). */
public class VPAIDEvent {
    private final String mType;

    public VPAIDEvent(String type) {
        mType = type;
    }

    public String getType() {
        return mType;
    }
}
