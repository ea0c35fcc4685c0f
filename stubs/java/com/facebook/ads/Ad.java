package com.facebook.ads;

/** Stand-in for Facebook Audience Network: an ad of any kind. */
public interface Ad {
}
