/*
 * Persists SDK settings and tracking state as key-value pairs in one private SharedPreferences
 * file, opened in the constructor. Each setter opens an editor, puts a single key and commits it
 * synchronously, so the write reaches disk before the setter returns. Each getter reads one key
 * with a fixed fallback: null or an empty string for text, -1 for the two intervals and false for
 * the service flag. Callers must tell these fallbacks apart from stored data.
 */
package com.soltebex.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Silences the lint check for editors that are never committed; each setter below does call commit
 * itself.
 */
@SuppressLint("CommitPrefEdits")
public class MNGSharedPreferences {

    public static final String  TAG = MNGSharedPreferences.class.getSimpleName();

    /**
     * Keys inside the preference file; changing any of these strings leaves values saved under the
     * old key unreadable to the getters.
     */
    private final String MNG_Dispatcher_FLAG = "mng_dispatcher";
    private final String MNG_Expires_Date_FLAG = "mng_expire_date";
    private final String MNG_APP_ID_FLAG = "mng_app_id";
    private final String MNG_APP_NAME_FLAG = "mng_app_name";
    private final String MNG_TRACKING_REQUESTS_FLAG = "mng_tracking_requests";
    private final String MNG_TRACKING_EVENTS_FLAG = "mng_tracking_events";
    private final String MNG_TRACKING_USER_AGENT_FLAG = "mng_ua";
	private final String MNG_ADVERTISING_ID_FLAG = "mng_advertisingId";

    private final String MNG_EVENT_INTERVAL_FLAG = "mng_event_interval";
    private final String MNG_REQUEST_INTERVAL_FLAG = "mng_request_interval";

    private final String MNG_SERVICE_FLAG = "mng_service";


    /**
     * Name of the preference file; with MODE_PRIVATE only this app's user id can open it.
     */
    private static final String PREF_FILE_NAME_FLAG = "mng_pref_file";

    private SharedPreferences mSharedPreferences;

    public MNGSharedPreferences(Context context){
        mSharedPreferences = context.getSharedPreferences(PREF_FILE_NAME_FLAG, Context.MODE_PRIVATE);
    }

    public String getDispatcher(){
        // Returns null until setDispatcher has stored a value.
        return mSharedPreferences.getString(MNG_Dispatcher_FLAG, null);
    }
    public void setDispatcher(String dispatcher){
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(MNG_Dispatcher_FLAG, dispatcher);
        // commit writes synchronously on the calling thread and returns a success flag that this
        // setter does not read.
        editor.commit();
    }
    public String getExpiresDate(){
        return mSharedPreferences.getString(MNG_Expires_Date_FLAG, null);
    }
    public void setExpiresDate(String expiresdate){
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(MNG_Expires_Date_FLAG, expiresdate);
        editor.commit();
    }
    public String getAppId(){
        return mSharedPreferences.getString(MNG_APP_ID_FLAG, null);
    }
    public void setAppId(String appId){
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(MNG_APP_ID_FLAG, appId);
        editor.commit();
    }
    public String getAppName(){
        return mSharedPreferences.getString(MNG_APP_NAME_FLAG, null);
    }
    public void setAppName(String appId){
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(MNG_APP_NAME_FLAG, appId);
        editor.commit();
    }
    public String getTrackingRequests(){
        // Unlike the dispatcher and app fields, an unset value here reads as an empty string
        // rather than null.
        String data = mSharedPreferences.getString(MNG_TRACKING_REQUESTS_FLAG, "");
        return data;
    }
    public void setTrackingRequests(String data){
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(MNG_TRACKING_REQUESTS_FLAG, data);
        editor.commit();
    }
    public String getTrackingEvents(){
        String data = mSharedPreferences.getString(MNG_TRACKING_EVENTS_FLAG, "");
        return data;
    }
    public void setTrackingEvents(String data){
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(MNG_TRACKING_EVENTS_FLAG, data);
        editor.commit();
    }
    public String getUserAgent(){
        return mSharedPreferences.getString(MNG_TRACKING_USER_AGENT_FLAG, null);
    }
    public void setUserAgent(String ua){
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(MNG_TRACKING_USER_AGENT_FLAG, ua);
        editor.commit();
    }
	/**
	 * An unset advertising id also reads as an empty string.
	 */
	public String getAdvertisingId(){
        return mSharedPreferences.getString(MNG_ADVERTISING_ID_FLAG, "");
    }
    public void setAdvertisingId(String advertisingId){
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(MNG_ADVERTISING_ID_FLAG, advertisingId);
        editor.commit();
    }
    /**
     * Intervals are stored as long; nothing in this class fixes their unit.
     */
    public void setTrackingRequestsInterval(long interval){
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putLong(MNG_REQUEST_INTERVAL_FLAG, interval);
        editor.commit();
    }
    public Long getTrackingRequestsInterval(){
        // Returns -1 when no interval was stored; the primitive result is boxed into a Long,
        // unlike getTrackingEventsInterval.
        return mSharedPreferences.getLong(MNG_REQUEST_INTERVAL_FLAG, -1);
    }
    public void setTrackingEventsInterval(long interval){
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putLong(MNG_EVENT_INTERVAL_FLAG, interval);
        editor.commit();
    }
    public long getTrackingEventsInterval(){
        return mSharedPreferences.getLong(MNG_EVENT_INTERVAL_FLAG, -1);
    }

    /**
     * Stores a flag only, without checking whether any service is running; the value survives
     * process restarts until it is overwritten.
     */
    public void setMNGServiceRuning(boolean isRuning){
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(MNG_SERVICE_FLAG, isRuning);
        editor.commit();
    }

    public boolean isMNGServiceRuning(){
        // Defaults to false when the flag was never written.
        return mSharedPreferences.getBoolean(MNG_SERVICE_FLAG, false);
    }
}
