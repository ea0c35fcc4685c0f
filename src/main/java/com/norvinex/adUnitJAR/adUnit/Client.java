package com.norvinex.adUnitJAR.adUnit;

/** The ad unit's client section; the SDK reads nothing of it. */
public class Client {
}
