/*
 * Records one ad server attempt. Construction sets the adserver, the priority and status "2";
 * onStart stamps the start time, and onEnd stores the final status and the elapsed time. getJson
 * then serializes the whole record.
 */
package com.soltebex.util;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * this class model the stack for each ad server provenance
 */
public class MNGStack {

    private static final String TAG = MNGStack.class.getSimpleName();

    private String mAdserver;
    private String mPriority;
    private String mTimeout;
    private String mStatus;
    /**
     * Stays "-1" until onEnd computes a real duration.
     */
    private String mDuration = "-1";
    private Date mStart;
    private Date mEnd;


    public MNGStack(String adserver, String priority){
        mAdserver = adserver;
        mPriority = priority;
        mStatus = "2" ;
    }

    public void onStart(){
        mStart = new Date();
        // End is set equal to start, so a record serialized before onEnd reports a zero-length
        // span.
        mEnd= new Date();
    }

    public void onEnd(String status){
        mStatus = status;
        mEnd = new Date();
        // The duration is the difference that MNGUtils reports in milliseconds, stored as a
        // string.
        mDuration = ""+MNGUtils.getDateDifferance(mStart, mEnd, TimeUnit.MILLISECONDS);
    }

    public void setTimeOut(String timeout){
        mTimeout = timeout;
    }

    public JSONObject getJson(){
        JSONObject jsonStack = new JSONObject();
        try {
            jsonStack.put("adserver",mAdserver);
            jsonStack.put("priority", mPriority);
            // org.json's put drops the key when the value is null, so timeout is absent until
            // setTimeOut is called with a value.
            jsonStack.put("timeout", mTimeout);
            jsonStack.put("start", MNGUtils.getStringTimeStamp("yyyy-MM-dd'T'HH:mm:ss.SSSSSSZ", mStart));
            jsonStack.put("end", MNGUtils.getStringTimeStamp("yyyy-MM-dd'T'HH:mm:ss.SSSSSSZ", mEnd));
            jsonStack.put("duration", mDuration);
            jsonStack.put("status",mStatus);
        } catch (JSONException e) {
            MNGDebugLog.e(TAG, e.toString());
        }
        return jsonStack;
    }
}
