package com.misavo.library.events;

/** Stand-in for the misavo video-ad library: told of one type of ad event. */
public interface VPAIDEventListener {
    void onEvent(VPAIDEvent event);
}
