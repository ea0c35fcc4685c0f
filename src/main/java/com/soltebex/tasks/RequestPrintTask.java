package com.soltebex.tasks;

import android.content.Context;
import android.content.Intent;

import com.soltebex.service.MNGAnalyticsService;
import com.soltebex.util.MNGDebugLog;
import com.soltebex.util.MNGRequestAnalyticsManager;
import com.soltebex.util.MNGSharedPreferences;
import com.soltebex.util.MNGUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class counts a request for the placement received as parameter in the requests stored in json format
 *
 */
public class RequestPrintTask extends Thread {

    private static final String TAG = RequestPrintTask.class.getSimpleName();

    private Context mContext;
    private String mPlacementId;
    private long mSendDelay;
    private MNGRequestAnalyticsManager mMNGRequestManager;

    /**
     * The constructor instantiate the private fields
     * @param mngRequestManager requests manager
     * @param placmentId placement id of the request
     * @param context application context
     */
    public RequestPrintTask(MNGRequestAnalyticsManager mngRequestManager, String placmentId, Context context) {
        mMNGRequestManager = mngRequestManager;
        mPlacementId = placmentId;
        mContext = context;
    }

    /**
     * This method runs the task in background on a Thread
     * It stores the request in Json format in the shared preferences, then either starts the
     * analytics service or sends the requests on the fly, depending on the send interval.
     */
    @Override
    public void run() {
        super.run();
        // This locks the same singleton as sendAdRequestsFromThread and the getters, so counting
        // cannot interleave with a send that clears the store.
        synchronized (mMNGRequestManager) {
            // Load data from shared pref
            try {

                MNGSharedPreferences mngSharedPreferences = new MNGSharedPreferences(mContext);
                mSendDelay = mngSharedPreferences.getTrackingRequestsInterval();

                // An interval of 0 stops counting, and the request is not recorded.
                if (mSendDelay == 0) {
                    MNGDebugLog.d(TAG, "This operation has been cancelled");
                    return;
                }

                // Get the JSon requests
                String tracking = mngSharedPreferences.getTrackingRequests();

                // A cleared store holds "[]", which is not empty, so it takes the update path.
                if (!tracking.isEmpty()) {
                    // Update data
                    updateData( tracking, mngSharedPreferences);
                } else {
                    // Create data
                    createData(mPlacementId, mngSharedPreferences);
                }


                if (!MNGUtils.isMyServiceRunning(mContext) && mSendDelay > 0) {
                    // Start to send device data at intervals defined by the server
                    mContext.startService(new Intent(mContext, MNGAnalyticsService.class));
                } else if (mSendDelay == -1){

                    if (MNGUtils.isOnline(mContext)) {
                        // send data on the fly
                        mMNGRequestManager.sendAdRequests(mContext);
                    }
                }

            } catch (JSONException jsonException) {
                MNGDebugLog.e(TAG, jsonException.toString());
            } catch (Exception e) {
                MNGDebugLog.e(TAG, e.toString());
            }
        }
    }

    /**
     * This method is used to create a placement object of a request
     * @param placmentId the placement id of the request
     * @return the placement object with a count of 1
     * @throws JSONException
     */
    private JSONObject createPlacement(String placmentId) throws JSONException {
        // Update data
        JSONObject jsonRequestData = new JSONObject();
        // One entry per placement holds the id under "p" and the request count under "n". For
        // example, two requests for A and one for B are stored as
        // [{"p":"A","n":2},{"p":"B","n":1}].
        jsonRequestData.put("p", placmentId);
        jsonRequestData.put("n", 1);
        return jsonRequestData;
    }

    /**
     * This method creates the JSONArray while adding a request to it in the necessary format
     * It then saves the JSONArray as a String to the shared preferences
     *
     * @param placmentId      the placement id of the request
     * @param mSharedPref    application shared preferences
     * @throws JSONException
     */
    private void createData(String placmentId, MNGSharedPreferences mSharedPref) throws JSONException {


        // Create a json array
        JSONArray jsonData = new JSONArray();

        JSONObject jsonRequestData = createPlacement(mPlacementId);

        // Update data
        jsonData.put(jsonRequestData);

        // Save data
        mSharedPref.setTrackingRequests(jsonData.toString());
    }

    /**
     * This method updates the JSONArray with a new request in it in the necessary format
     * It then saves the JSONArray as a String to the shared preferences
     * @param data         the stored requests
     * @param sharedPref   application shared preferences
     * @throws JSONException
     */
    private void updateData(String data, MNGSharedPreferences sharedPref) throws JSONException {
        // Create a json array
        JSONArray jsonData = new JSONArray(data);

        boolean isFound = false;
        // The loop stops at the first match. Entries stay unique because a new one is appended
        // only when no match exists.
        for (int i = 0; !isFound && i < jsonData.length(); i++) {
            // An element that is not an object, or its JSON text, throws here, and the whole
            // update is abandoned.
            JSONObject jsonRequestData = new JSONObject(jsonData.getString(i));
            // If an entry has no "p", get throws. A non-string "p" never equals the id.
            if (mPlacementId.equals(jsonRequestData.get("p"))) {
                isFound = true;
                // This adds one to the existing count; for example, n=4 becomes 5.
                long number =  jsonRequestData.getLong("n") + 1;

                jsonRequestData.put("p", mPlacementId);
                jsonRequestData.put("n", number);
                // The entry is written back at the same index, so the order of the array is kept.
                jsonData.put(i, jsonRequestData);
            }
        }
        if (!isFound) {

            // A placement not seen before is appended at the end with a count of 1.
            JSONObject jsonObject = createPlacement(mPlacementId);
            // Update data
            jsonData.put(jsonObject);
        }

        // Save data
        sharedPref.setTrackingRequests(jsonData.toString());
    }
}
