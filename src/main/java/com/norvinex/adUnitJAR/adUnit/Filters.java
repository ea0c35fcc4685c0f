package com.norvinex.adUnitJAR.adUnit;

import android.os.Parcel;
import android.os.Parcelable;

/** Part of an ad the SDK keeps but does not read. */
public class Filters implements Parcelable {

    public static final Parcelable.Creator<Filters> CREATOR = new Parcelable.Creator<Filters>() {
        public Filters createFromParcel(Parcel in) { return new Filters(); }
        public Filters[] newArray(int size) { return new Filters[size]; }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
    }
}
