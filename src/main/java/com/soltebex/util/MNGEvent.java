package com.soltebex.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used to create an event and format it in json
 *
 */
public class MNGEvent {

    /*
     * Used for debugging purposes
     */
    private static final String TAG = MNGEvent.class.getSimpleName();

    private String mPlacmentId;
    private String mMethod;
    private Date mStart;
    private Date mEnd;
    private String mError;
    private String mConnexion;
    private String mCarrierName;
    private String mIp;
    private MNGPreference mPreferences;
    private String mCurrentCapping;
    private String mMaxCapping;

    private ArrayList<MNGStack> mngStackList;

    /**
     * The constructor initialize the mStart date at the new Date and instantiate the different fields of the event
     * @param context application context
     * @param placmentId
     * @param methode
     * @param cCapping
     * @param mCapping
     * @param mPreferences
     */
    public MNGEvent(Context context, String placmentId, String methode, int cCapping, int mCapping, MNGPreference mPreferences) {
        // The start time is taken at construction. The end date and the status stay null until
        // onEnd is called.
        this.mStart = new Date();
        this.mPlacmentId = placmentId;
        this.mMethod = methode;
        this.mConnexion = MNGUtils.getNetworkClass(context);
        // Get the carrier name
        TelephonyManager manager = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);;
        mCarrierName = manager.getNetworkOperatorName();
        mIp = MNGUtils.getLocalIpAddress();

        // The reported maximum is one more than the value received. For example, 2 becomes "3" and
        // the unlimited value -1 becomes "0".
        this.mMaxCapping = "" + (mCapping + 1);

        // a negative capping index is reported as 0
        if (cCapping < 0) {
            this.mCurrentCapping = "0";
        } else {
            this.mCurrentCapping = "" + cCapping;
        }

        this.mPreferences = mPreferences;
        mngStackList = new ArrayList<>();
    }

    /**
     * This method adds the element mngStack to the List
     * @param mngStack
     */
    public void addStack(MNGStack mngStack) {
        this.mngStackList.add(mngStack);
    }


    /**
     * This method sets the End Date of the event and its status
     * @param status
     */
    public void onEnd(String status) {
        this.mEnd = new Date();
        this.mError = status;
    }

    /**
     * This method creates the event in json format
     * @return the json format of the event
     */
    public JSONObject getJson(){

        JSONObject json = new JSONObject();
        try {
            json.put("start", MNGUtils.getStringTimeStamp("yyyy-MM-dd'T'HH:mm:ss.SSSSSSZ", this.mStart));
            // If getJson runs before onEnd, a null end date is passed here.
            json.put("end", MNGUtils.getStringTimeStamp("yyyy-MM-dd'T'HH:mm:ss.SSSSSSZ", this.mEnd));
            json.put("placementId", this.mPlacmentId);
            json.put("method", this.mMethod);
            json.put("connexion", this.mConnexion);
            json.put("carrier_name", this.mCarrierName);
            json.put("ip_v4", this.mIp);
            json.put("currentCapping", this.mCurrentCapping);
            json.put("maxCapping", this.mMaxCapping);
            json.put("status", this.mError);
            // The "preferences" key is always present and is an empty object when there are none.
            if (this.mPreferences != null) {
                json.put("preferences", this.mPreferences.getJson());
            } else {
                json.put("preferences", new JSONObject());
            }

            JSONArray jsonStackList = new JSONArray();

            // Stacks are written in the order they were added.
            for(MNGStack mngStack : this.mngStackList) {

                jsonStackList.put(mngStack.getJson());

            }

            json.put("stack", jsonStackList);

        } catch (JSONException e) {
            // On error the partly filled object is still returned, never null.
            MNGDebugLog.e(TAG, e.toString());
        }


        return json;
    }
}
