/*
 * Holds the targeting a caller sets before an ad request and turns it into a JSONObject for
 * tracking. Age starts as MNGConstants.VARIABLE_NOT_SET and gender as unknown, so getJson always
 * writes both. Location and keyword appear only when they are set.
 */
package com.soltebex.util;

import android.location.Location;

import com.soltebex.global.MNGConstants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Targeting of an ad request: location, age, gender and "key=value;key=value" keywords.
 */
public class MNGPreference {

    public enum MNGGender {
        MNGGenderMale, MNGGenderFemale, MNGGenderUnknown
    }

    private Location mLocation;
    private String mKeyword;
    private int mAge = MNGConstants.VARIABLE_NOT_SET;
    private MNGGender mGender = MNGGender.MNGGenderUnknown;

    public Location getLocation() {
        return mLocation;
    }

    public void setLocation(Location location) {
        mLocation = location;
    }

    public String getKeyword() {
        return mKeyword;
    }

    public void setKeyword(String keyword) {
        mKeyword = keyword;
    }

    public int getAge() {
        return mAge;
    }

    public void setAge(int age) {
        mAge = age;
    }

    public MNGGender getGender() {
        return mGender;
    }

    public void setGender(MNGGender gender) {
        mGender = gender;
    }

    /** The targeting as the event records carry it. */
    public JSONObject getJson() {
        JSONObject json = new JSONObject();
        try {
            // Any gender other than male or female, including null, maps to the unknown value.
            json.put(MNGConstants.Tracking.GENDER, mGender == MNGGender.MNGGenderMale ? MNGConstants.Tracking.GENDER_MALE
                    : mGender == MNGGender.MNGGenderFemale ? MNGConstants.Tracking.GENDER_FEMALE
                    : MNGConstants.Tracking.GENDER_UNKONOWN);
            json.put(MNGConstants.Tracking.AGE, mAge);
            if (mLocation != null) {
                JSONObject location = new JSONObject();
                // Latitude and longitude are nested in a separate object under the location key.
                location.put(MNGConstants.Tracking.LAT, mLocation.getLatitude());
                location.put(MNGConstants.Tracking.LON, mLocation.getLongitude());
                json.put(MNGConstants.Tracking.LOCATION, location);
            }
            if (mKeyword != null)
                json.put(MNGConstants.Tracking.KEYWORD, mKeyword);
        } catch (JSONException e) {
            // After a JSON error the returned object keeps the fields put so far, and the caller
            // never sees an exception.
            MNGDebugLog.e("MNGPreference", e.toString());
        }
        return json;
    }
}
