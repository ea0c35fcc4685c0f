/*
 * Mutable width and height pair used for ad sizes. The setters change the object in place,
 * including the shared constants of MNGAdSize.
 */
package com.soltebex.util;

/**
 * Size of an ad in dp.
 */
public class MNGFrame {

    private int mWidth;
    private int mHeight;

    public MNGFrame(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public int getWidth() {
        return mWidth;
    }

    public void setWidth(int width) {
        mWidth = width;
    }

    public int getHeight() {
        return mHeight;
    }

    public void setHeight(int height) {
        mHeight = height;
    }
}
