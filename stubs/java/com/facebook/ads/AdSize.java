package com.facebook.ads;

/** Stand-in for Facebook Audience Network: banner heights. */
public enum AdSize {
    BANNER_HEIGHT_50, BANNER_HEIGHT_90, RECTANGLE_HEIGHT_250
}
