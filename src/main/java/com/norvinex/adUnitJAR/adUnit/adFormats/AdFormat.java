package com.norvinex.adUnitJAR.adUnit.adFormats;

/** Daily capping of an ad format. */
public class AdFormat {
    int daily = -1;

    public int getDaily() {
        return daily;
    }
}
