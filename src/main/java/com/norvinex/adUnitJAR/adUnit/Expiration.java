package com.norvinex.adUnitJAR.adUnit;

import android.os.Parcel;
import android.os.Parcelable;

/** Part of an ad the SDK keeps but does not read. */
public class Expiration implements Parcelable {

    public static final Parcelable.Creator<Expiration> CREATOR = new Parcelable.Creator<Expiration>() {
        public Expiration createFromParcel(Parcel in) { return new Expiration(); }
        public Expiration[] newArray(int size) { return new Expiration[size]; }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
    }
}
