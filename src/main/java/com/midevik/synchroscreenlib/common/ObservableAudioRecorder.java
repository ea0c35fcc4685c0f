package com.midevik.synchroscreenlib.common;

/** A recorder that hands each buffer of captured audio to one observer. */
public interface ObservableAudioRecorder {
    void setObserverAudioRecorder(ObserverAudioRecorder observer);

    void removeObserverAudioRecorder();

    void updateObserverAudioRecorder(byte[] buffer);
}
