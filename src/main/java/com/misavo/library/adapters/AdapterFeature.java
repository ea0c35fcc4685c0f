package com.misavo.library.adapters;

/** Optional abilities of an ad adapter. */
public enum AdapterFeature {
    SKIP, VOLUME
}
