package com.google.android.gms.common.api;

/** Stand-in for Google Play services: an API a client connects to. */
public final class Api {
    private final String mName;

    public Api(String name) {
        mName = name;
    }
}
