package com.appnexus.opensdk;

/** Stand-in for the AppNexus SDK: why a load failed. */
public enum ResultCode {
    UNABLE_TO_FILL
}
