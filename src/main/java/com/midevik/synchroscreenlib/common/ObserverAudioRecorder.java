package com.midevik.synchroscreenlib.common;

/** Gets each buffer of captured audio. */
public interface ObserverAudioRecorder {
    void update(byte[] buffer);
}
