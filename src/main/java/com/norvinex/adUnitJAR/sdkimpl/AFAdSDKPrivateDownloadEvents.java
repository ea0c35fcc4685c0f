package com.norvinex.adUnitJAR.sdkimpl;

/** Outcome of the library's start and changes of connectivity. */
public interface AFAdSDKPrivateDownloadEvents {
    void onLibInitTaskSuccess();

    void onLibInitTaskFailure(Exception exception);

    void onNetworkConnectivityChange(boolean connected);
}
