package com.midevik.synchroscreenlib.utils;

/** Stand-in for the audio-sync SDK: a recorded program heard. */
public class SSDetectionFileResult {
}
