package com.retency.sdk.android;

/** Stand-in for the Retency SDK: a loaded ad. */
public class Ad {
}
