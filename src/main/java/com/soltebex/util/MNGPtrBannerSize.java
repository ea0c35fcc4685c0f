/*
 * Enumerates three fixed banner size choices, named 50, 90 and 250.
 */
package com.soltebex.util;

public enum MNGPtrBannerSize {
    BANNER_SIZE_50,
    BANNER_SIZE_90,
    BANNER_SIZE_250
}
