package com.norvinex.adUnitJAR.exceptions;

/** Unchecked: thrown by the ad SDK when a call cannot be served. */
public class AFAdDownloadCancelledException extends RuntimeException {
}
