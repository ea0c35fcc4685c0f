package com.soltebex.util;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.soltebex.global.MNGConstants;
import com.soltebex.service.MNGAnalyticsService;
import com.soltebex.tasks.RequestPrintTask;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * This class handles high level concepts for posting requests (printing out Ad requests).
 * Determining when and how often the post should occur.
 *
 */
public class MNGRequestAnalyticsManager {

    /*
     * An instance of manager
     */
    private static MNGRequestAnalyticsManager mInstance = null;
    private static final String TAG = MNGRequestAnalyticsManager.class.getSimpleName();

    /**
     * This method returns the instance of the current analytics manager or creates a new one.
     *
     * @return The instance of the analytics manager
     */
    public static MNGRequestAnalyticsManager getInstance() {
        if (mInstance == null) {
            mInstance = new MNGRequestAnalyticsManager();
        }

        return mInstance;
    }

    /**
     * This method saves an ad request to the shared preferences.
     *
     * @param placmentId placmentId
     * @param context application context
     */
    public void printRequest(String placmentId, Context context) {
        // The singleton is passed so the task locks the same object as sendAdRequestsFromThread
        // and the getters.
        new RequestPrintTask(getInstance(), placmentId, context).start();
    }

    /**
     * This method sends ad requests on a background thread instead from the UI thread.
     *
     * @param context application context
     */
    public void sendAdRequestsFromThread(final Context context) {

        // Create request on a background thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                // This serialises the send with the print tasks. sendAdRequests takes no lock
                // itself, and RequestPrintTask calls it while already holding the lock.
                synchronized (mInstance) {
                    sendAdRequests(context);
                }
            }
        }).start();
    }

    /**
     * This message is used to send the stored ad requests to the server.
     *
     * @param context application context
     */
    public void sendAdRequests(Context context) {

        try {

            // Load data from shared pref
            MNGSharedPreferences mngSharedPreferences = new MNGSharedPreferences(context);

            // Get the JSon request
            String tracking = mngSharedPreferences.getTrackingRequests();

            // A cleared store holds "[]", which passes this check and is posted as an empty array.
            if (tracking.isEmpty()) {
                MNGDebugLog.e(TAG, "Data not found");
                return;
            }

            // Get app id
            String appId = mngSharedPreferences.getAppId();

            // Create a header with an advertising id information
            HashMap<String, String> header = new HashMap<String, String>();
            header.put("android-id", MNGUtils.getAdvertisingId(context));
            // Unlike events, the stored array is posted as it is, with no app or device wrapper.
            MNGDebugLog.d(TAG, "Sending data to server " + tracking);
            // Send the request through the web client
            MNGWebClient.ResponseObject responseObject = MNGWebClient.executeHttpPost(MNGConstants.WebService.adrequestUrl(appId), header, tracking, "Adrequest-Rsync-Interval");
            if (responseObject.getResponseCode() == 200) {

                // The requests are cleared before the interval is parsed. A non-numeric interval
                // therefore still leaves them cleared, and the send is reported as failed.
                mngSharedPreferences.setTrackingRequests(new JSONArray().toString());

                // Get the advertise interval value from the response
                long sendInterval = Long.parseLong(responseObject.getExpires());

                // Unlike the event manager, an interval of 0 is stored unchanged here, after which
                // RequestPrintTask stops counting requests.
                if (sendInterval > 0 && !MNGUtils.isMyServiceRunning(context)) {
                    // Start again to send data on a regular basis
                    context.startService(new Intent(context, MNGAnalyticsService.class));

                } else if ((sendInterval > 0) && (mngSharedPreferences.getTrackingRequestsInterval() == -1)) {
                    // Stop to send requests on the fly
                    Intent BrodcastIntent = new Intent("mng_local_msg");
                    // This uses the same action as the event broadcast; the type extra
                    // "mng_local_msg_request" tells the two apart.
                    BrodcastIntent.putExtra("mng_local_brodcast_msg_time", sendInterval);
                    BrodcastIntent.putExtra("mng_local_brodcast_msg", "mng_local_msg_request");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(BrodcastIntent);
                }

                // Update interval
                mngSharedPreferences.setTrackingRequestsInterval(sendInterval);

                // Handles the success of the request
                onSendRequestsSucceed();

            } else {
                // Handles the failure of the request
                onSendRequestsFailed();
            }

        } catch (JSONException | IOException ex) {
            // Handles the failure of the request
            onSendRequestsFailed();
        } catch (Exception e){
            onSendRequestsFailed();
        }
    }

    /**
     * This method handles the event of a send data failure.
     */
    private void onSendRequestsFailed() {
        MNGDebugLog.e(TAG, "Send data did fail");
    }

    /**
     * This method handles the event of a send data success.
     */
    private void onSendRequestsSucceed() {
        MNGDebugLog.d(TAG, "Successfully delivered device data to server");
    }

    /**
     * This method gets the interval of sending.
     *
     * @param context application context
     * @return the interval
     */
    public long getSendInterval(Context context) {
        // This uses the same lock as the print tasks, so the value read is never in the middle of
        // an update.
        synchronized (mInstance) {
            MNGSharedPreferences mngSharedPreferences = new MNGSharedPreferences(context);
            return mngSharedPreferences.getTrackingRequestsInterval();
        }
    }

    /**
     * This method gets the tracking length.
     * @param context application context
     * @return the length of the tracking value
     */
    public int getTrackingLength(Context context){
        synchronized (mInstance) {

            int length = 0;

            // Load data from shared pref
            MNGSharedPreferences mngSharedPreferences = new MNGSharedPreferences(context);

            // Get the JSon request
            String tracking = mngSharedPreferences.getTrackingRequests();

            if (!tracking.isEmpty()) {
                try {
                    JSONArray jsonData = new JSONArray(tracking);

                    length = jsonData.length();

                } catch (JSONException e) {
                    // Corrupt stored data counts as length 0.
                    e.printStackTrace();
                }
            }

            return length;

        }
    }
}
