/*
 * Holds the fields of one promoted app and moves them across a Parcel. The private constructor
 * reads the fields in exactly the order writeToParcel writes them, so adding or reordering a field
 * means changing both together. The package-private fields are filled directly by code in this
 * package.
 */
package com.norvinex.adUnitJAR.adUnit;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/** The app an ad promotes, as the ad unit lists it. */
public class App implements Parcelable {

    /**
     * Lets Android rebuild App objects and arrays from a Parcel, as the Parcelable contract
     * requires.
     */
    public static final Parcelable.Creator<App> CREATOR = new Parcelable.Creator<App>() {
        public App createFromParcel(Parcel in) { return new App(in); }
        public App[] newArray(int size) { return new App[size]; }
    };

    long id;
    String pkgName;
    String price;
    String rating;
    String averageUserRating;
    String category;
    String displayableTitle;
    String iconURL;
    String tagline;
    List<String> screenShotURLs = new ArrayList<String>();

    public App() {
    }

    private App(Parcel in) {
        id = in.readLong();
        pkgName = in.readString();
        price = in.readString();
        rating = in.readString();
        averageUserRating = in.readString();
        category = in.readString();
        displayableTitle = in.readString();
        iconURL = in.readString();
        tagline = in.readString();
        // Appends to the list the field initializer already created, so the list is not null after
        // unparceling.
        in.readStringList(screenShotURLs);
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(id);
        out.writeString(pkgName);
        out.writeString(price);
        out.writeString(rating);
        out.writeString(averageUserRating);
        out.writeString(category);
        out.writeString(displayableTitle);
        out.writeString(iconURL);
        out.writeString(tagline);
        out.writeStringList(screenShotURLs);
    }

    public long getId() {
        return id;
    }

    public String getPkgName() {
        return pkgName;
    }

    public String getPrice() {
        return price;
    }

    public String getRating() {
        return rating;
    }

    public String getAverageUserRating() {
        return averageUserRating;
    }

    public String getCategory() {
        return category;
    }

    public String getDisplayableTitle() {
        return displayableTitle;
    }

    public String getIconURL() {
        return iconURL;
    }

    public String getTagline() {
        return tagline;
    }

    /**
     * Returns the live list, so a caller that adds to it changes this app.
     */
    public List<String> getScreenShotURLs() {
        return screenShotURLs;
    }
}
