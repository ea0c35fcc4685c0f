package com.soltebex.util;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import com.soltebex.global.MNGConstants;
import com.soltebex.service.MNGAnalyticsService;
import com.soltebex.tasks.EventPrintTask;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class handles high level concepts for posting events.
 * Determining when and how often posts should occur.
 *
 */
public class MNGEventAnalyticsManager {

    /*
     * An instance of the event manager
     */
    private static MNGEventAnalyticsManager mInstance;

    /*
     * Used for debugging purposes
     */
    public static final String TAG = MNGEventAnalyticsManager.class.getSimpleName();

    /**
     * This method returns the instance of the current event manager or create a new one.
     * @return The instance of the event manager
     */
    public static MNGEventAnalyticsManager getInstance(){

        if (mInstance == null){
            mInstance = new MNGEventAnalyticsManager();
        }
        return mInstance;
    }

    /**
     * This method is used to print out an event
     * @param event mngEvent
     * @param context application context
     */
    public void printEvent(MNGEvent event, Context context) {
        // The singleton is passed so the task locks the same object as the send and the getter
        // methods.
        new EventPrintTask(getInstance(), event, context).start();
    }

    /**
     * This method sends the stored events on a background thread.
     * @param context application context
     */
    public void sendAdEventsFromThread(final Context context) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                // This serialises the send with the print tasks. sendAdEvents itself takes no
                // lock, and EventPrintTask calls it while already holding the lock.
                synchronized (mInstance) {
                    sendAdEvents(context);
                }
            }
        }).start();
    }

    /**
     * This method sends the stored events, in json format, to the server.
     * @param context application context
     */
    public void sendAdEvents(Context context) {

        try {

            // Load data from shared pref
            MNGSharedPreferences mngSharedPreferences = new MNGSharedPreferences(context);

            // Get the JSon request
            String tracking = mngSharedPreferences.getTrackingEvents();

            // An empty string means nothing was ever stored. A cleared store holds "[]", which
            // passes this check and is sent as an empty event list.
            if (tracking.isEmpty()){
                MNGDebugLog.e(TAG, "Data not found");
                return;
            }

            // Get app id
            String appId = mngSharedPreferences.getAppId();

            // Create a header with an advertising id information
            HashMap<String, String> header = new HashMap<String, String>();
            // The "android-id" header carries the advertising id.
            header.put("android-id", MNGUtils.getAdvertisingId(context));

            // Send the request through the web client
            String fullTracking = getTracking(tracking, mngSharedPreferences, context);

            MNGDebugLog.d(TAG, "Sending data to server " + fullTracking);
            // The last argument names the response header the server uses for the next interval.
            MNGWebClient.ResponseObject responseObject = MNGWebClient.executeHttpPost(MNGConstants.WebService.eventUrl(appId), header, fullTracking, "Event-Rsync-Interval");
            if (responseObject.getResponseCode() == 200) {

                // The events are cleared before the interval is parsed. A non-numeric interval
                // therefore still leaves them cleared, and the send is reported as failed.
                mngSharedPreferences.setTrackingEvents(new JSONArray().toString());

                // Get the advertise interval value from the response
                long sendInterval = Long.parseLong(responseObject.getExpires());

                if ((sendInterval > 0) && !MNGUtils.isMyServiceRunning(context)) {
                    // Start again to send data on a regular basis
                    context.startService(new Intent(context, MNGAnalyticsService.class));

                } else if ((sendInterval > 0) && (mngSharedPreferences.getTrackingEventsInterval() == -1)) {
                    // Stop to send events on the fly
                    Intent BrodcastIntent = new Intent("mng_local_msg");
                    BrodcastIntent.putExtra("mng_local_brodcast_msg", "mng_local_msg_event");
                    BrodcastIntent.putExtra("mng_local_brodcast_msg_time", sendInterval);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(BrodcastIntent);
                } else if (sendInterval == 0) {
                    // The server's 0 is stored as -1, so EventPrintTask sends each event
                    // immediately instead of dropping it.
                    sendInterval  = -1;
                }

                // Update interval
                mngSharedPreferences.setTrackingEventsInterval(sendInterval);

                // Handles the success of the event
                onSendEventsSucceed();

            } else {
                // Handles the failure of the event
                onSendEventsFailed();
            }
        }catch (JSONException | IOException ex) {
            // Handles the failure of the event
            onSendEventsFailed();
        }catch (Exception e) {
            onSendEventsFailed();
        }

    }

    /**
     * This method handles the event of a send data failure
     */
    private void onSendEventsFailed(){
        MNGDebugLog.e(TAG, "Send data did fail");
    }

    /**
     * This method handles the event of a send data success.
     */
    private void onSendEventsSucceed() {
        MNGDebugLog.d(TAG, "Successfully delivered device data to server");
    }

    /**
     * This method gets the interval of sending.
     * @param context application context
     * @return the interval
     */
    public long getSendInterval(Context context){
        // This uses the same lock as the print tasks, so the value read is never in the middle of
        // an update.
        synchronized (mInstance) {
            MNGSharedPreferences mngSharedPreferences = new MNGSharedPreferences(context);
            return mngSharedPreferences.getTrackingEventsInterval();
        }
    }

    /**
     * This method gets the tracking length.
     * @param context application context
     * @return the length of the tracking value
     */
    public int getTrackingLength(Context context){
        synchronized (mInstance) {

            int lenth = 0;

            // Load data from shared pref
            MNGSharedPreferences mngSharedPreferences = new MNGSharedPreferences(context);

            // Get the JSon events
            String tracking = mngSharedPreferences.getTrackingEvents();

            if (!tracking.isEmpty()) {
                try {
                    // Get the tracking events
                    JSONArray jsonEvents = new JSONArray(tracking);

                    // Get the tracking events length
                    lenth = jsonEvents.length();

                } catch (JSONException e) {
                    // Corrupt stored data counts as length 0.
                    e.printStackTrace();
                }
            }

            return lenth;

        }
    }

    /**
     * This method gets the full tracking and format it in json
     * @param tracking stored events
     * @param mSharedPref application preferences
     * @param context application context
     * @return the full tracking
     * @throws JSONException
     */
    private String getTracking(String tracking, MNGSharedPreferences mSharedPref, Context context) throws JSONException {

        // Create a json object
        JSONObject jsonData = new JSONObject();

        jsonData.put("appid", mSharedPref.getAppId());
        // The leading "v" is stripped, so "v1.3.1" is sent as "1.3.1".
        jsonData.put("version", "v1.3.1".substring(1, "v1.3.1".length()));
        jsonData.put("appName", mSharedPref.getAppName());
        jsonData.put("bundleId", context.getPackageName());
        jsonData.put("os", "Android");
        jsonData.put("osVersion", Build.VERSION.RELEASE);
        jsonData.put("ua", mSharedPref.getUserAgent());
        jsonData.put("deviceId", MNGUtils.getAdvertisingId(context));

        Locale currentLocal = context.getResources().getConfiguration().locale;
        // The Locale is serialised through its toString, for example "en_US".
        jsonData.put("locale", currentLocal);

        // Get the tracking events
        JSONArray jsonEvents = new JSONArray(tracking);
        jsonData.put("event", jsonEvents);

        return jsonData.toString();
    }
}
