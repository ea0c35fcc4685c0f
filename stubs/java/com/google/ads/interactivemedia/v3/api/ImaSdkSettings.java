package com.google.ads.interactivemedia.v3.api;

/** Stand-in for Google IMA: settings of the SDK. */
public class ImaSdkSettings {
    public void setLanguage(String language) {}
}
