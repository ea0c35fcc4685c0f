package com.soltebex.tasks;

import android.content.Context;
import android.content.Intent;

import com.soltebex.service.MNGAnalyticsService;
import com.soltebex.util.MNGDebugLog;
import com.soltebex.util.MNGEvent;
import com.soltebex.util.MNGEventAnalyticsManager;
import com.soltebex.util.MNGSharedPreferences;
import com.soltebex.util.MNGUtils;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * This class adds the event received as parameter, in json format, to the events stored in the shared preferences
 *
 */
public class EventPrintTask extends Thread {
    private static final String TAG = EventPrintTask.class.getSimpleName();

    private Context mContext;
    private MNGEvent mMNGEvent;
    private long mSendDelay;
    private MNGEventAnalyticsManager mMNGEventManager;

    /**
     * The constructor instantiate the private fields
     * @param mngEventManager event manager
     * @param mngEvent event to store
     * @param context application context
     */
    public EventPrintTask(MNGEventAnalyticsManager mngEventManager, MNGEvent mngEvent, Context context) {
        mMNGEventManager = mngEventManager;
        mMNGEvent = mngEvent;
        mContext = context;
    }

    /**
     * This method runs the task in background on a Thread
     * It stores the new event in Json format in the shared preferences, then either starts the
     * analytics service or sends the events on the fly, depending on the send interval.
     */
    @Override
    public void run() {
        super.run();

        // The print tasks and the senders all lock the same manager singleton, so this read,
        // append and write of the stored events cannot interleave with a send that clears them.
        synchronized (mMNGEventManager) {
            // Load data from shared pref
            try {

                MNGSharedPreferences mngSharedPreferences = new MNGSharedPreferences(mContext);
                // The interval decides what happens to the event: 0 drops it, a positive value
                // leaves it for the analytics service, and -1 sends it immediately after storing.
                mSendDelay = mngSharedPreferences.getTrackingEventsInterval();
                if (mSendDelay == 0) {
                    MNGDebugLog.d(TAG, "This operation has been cancelled");
                    return;
                }

                // Get the JSon events
                String tracking = mngSharedPreferences.getTrackingEvents();

                // After a successful send the store holds "[]", not an empty string, so a drained
                // store still goes through updateData.
                if (!tracking.isEmpty()) {
                    // Update data
                    updateData(tracking, mngSharedPreferences, mMNGEvent);
                } else {
                    // Create data
                    createData(mMNGEvent, mngSharedPreferences);
                }

                // If the interval is positive and the service is already running, the event is
                // only stored.
                if (!MNGUtils.isMyServiceRunning(mContext) && (mSendDelay > 0)) {
                    // Start to send device data at intervals defined by the server
                    mContext.startService(new Intent(mContext, MNGAnalyticsService.class));
                } else if (mSendDelay == -1){

                    // When offline, the event stays stored and goes out with the next send of the
                    // whole array.
                    if (MNGUtils.isOnline(mContext)) {
                        // send data on the fly
                        mMNGEventManager.sendAdEvents(mContext);
                    }

                }
            } catch (JSONException jsonException) {
                // A stored value that does not parse as a JSON array ends up here, and the new
                // event is not saved.
                MNGDebugLog.e(TAG, jsonException.toString());
            } catch (Exception e) {
                MNGDebugLog.e(TAG, e.toString());
            }
        }
    }

    /**
     * This method creates the JSONArray while adding an event to it in the necessary format
     * It then saves the JSONArray as a String to the shared preferences
     *
     * @param mEvent         event to store
     * @param mSharedPref    application shared preferences
     * @throws JSONException
     */
    private void createData(MNGEvent mEvent, MNGSharedPreferences mSharedPref) throws JSONException {

        // Create a json array
        JSONArray jsonData = new JSONArray();

        // Update data
        jsonData.put(mEvent.getJson());

        // Save data
        mSharedPref.setTrackingEvents(jsonData.toString());
    }

    /**
     * This method updates the JSONArray with a new event in it in the necessary format
     * It then saves the JSONArray as a String to the shared preferences
     * @param data          stored events
     * @param mSharedPref   application shared preferences
     * @param mEvent        event to store
     * @throws JSONException
     */
    private void updateData(String data, MNGSharedPreferences mSharedPref, MNGEvent mEvent) throws JSONException {

        // Create a json array
        JSONArray jsonData = new JSONArray(data);

        // Update data
        jsonData.put(mEvent.getJson());

        // Save data
        mSharedPref.setTrackingEvents(jsonData.toString());
    }

}
