package com.norvinex.adUnitJAR.adUnit;

/** Outcome of an ad's image downloads. */
public interface AFImageRequestEvents {
    void onImageRequestSuccess(AFImageRequest request);

    void onImageRequestFailure(AFImageRequest request);
}
