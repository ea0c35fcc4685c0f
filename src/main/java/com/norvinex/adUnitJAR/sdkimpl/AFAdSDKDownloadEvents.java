/*
 * Ad-unit download callbacks: success, failure or exception, each followed by onDownloadTaskEnd;
 * cancellation comes alone.
 */
package com.norvinex.adUnitJAR.sdkimpl;

/** Outcome of an ad-unit download. */
public interface AFAdSDKDownloadEvents {
    void onDownloadSuccess(String json);

    void onDownloadFailure(int httpErrorCode);

    void onDownloadException(Exception exception);

    void onDownloadCancelled();

    void onDownloadTaskEnd(int httpRetCode);
}
