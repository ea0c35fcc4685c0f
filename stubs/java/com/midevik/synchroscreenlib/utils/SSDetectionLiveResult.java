package com.midevik.synchroscreenlib.utils;

/** Stand-in for the audio-sync SDK: the live channel heard. */
public class SSDetectionLiveResult {
    private final String mServiceName;
    private final String mServiceId;

    public SSDetectionLiveResult(String serviceName, String serviceId) {
        mServiceName = serviceName;
        mServiceId = serviceId;
    }

    public String getServiceName() {
        return mServiceName;
    }

    public String getServiceId() {
        return mServiceId;
    }
}
