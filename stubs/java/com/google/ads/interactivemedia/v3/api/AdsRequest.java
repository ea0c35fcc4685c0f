package com.google.ads.interactivemedia.v3.api;

/** Stand-in for Google IMA: a request for the ads of an ad tag. */
public class AdsRequest {
    AdDisplayContainer mContainer;

    public void setAdTagUrl(String url) {}

    public void setAdDisplayContainer(AdDisplayContainer container) {
        mContainer = container;
    }
}
