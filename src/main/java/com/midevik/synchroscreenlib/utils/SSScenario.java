package com.midevik.synchroscreenlib.utils;

/** A detection scenario of the configuration. */
public class SSScenario {
}
