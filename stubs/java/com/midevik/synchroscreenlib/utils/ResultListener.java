package com.midevik.synchroscreenlib.utils;

/** Stand-in for the audio-sync SDK: told of detections and errors. */
public interface ResultListener {
    void synchroScreenDidSendLiveResult(SSDetectionLiveResult result);

    void synchroScreenDidSendFileResult(SSDetectionFileResult result);

    void synchroScreenDidSendError(int code, String message);
}
