/*
 * Parcelable model of one downloaded ad, with an id, a list of supported format strings and nested
 * expiration, filters and app objects. writeToParcel writes the fields in a fixed order, and the
 * private constructor reads them back in that same order, so the two must change together.
 * isAdFormatOfType matches a flat ad type enum against the format strings. Two static helpers turn
 * modal and in-stream SDK types into flat types.
 */
package com.norvinex.adUnitJAR.adUnit;

import android.os.Parcel;
import android.os.Parcelable;

import com.norvinex.adUnitJAR.sdk.AFAdSDK;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class Ad implements Parcelable {
	
	
    public static final Parcelable.Creator<Ad> CREATOR = new Parcelable.Creator<Ad>() {
        public Ad createFromParcel(Parcel in) { return new Ad(in); }
        public Ad[] newArray(int size) { return new Ad[size]; }
    };

	
	long uid;
	/**
	 * The list is created here because the parcel constructor uses readStringList, which fills an
	 * existing list rather than making one.
	 */
	List<String> supportedformats=new ArrayList<String>();
	
	Expiration expiration;
	Filters filters;
	App app;
	
	public Ad(){
		
	}
	
	//Used for unparcelling
	private Ad(Parcel in){
		// The read order must match writeToParcel: uid, formats, expiration, filters, app.
		uid=in.readLong();
		in.readStringList(supportedformats);
		expiration=in.readParcelable(Expiration.class.getClassLoader());
		filters=in.readParcelable(Filters.class.getClassLoader());
		app=in.readParcelable(App.class.getClassLoader());
	}
	
	public long getUid() {
		return uid;
	}

	public List<String> getSupportedformats() {
		return supportedformats;
	}

	public App getApp() {
		return app;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeLong(uid);
		
		out.writeStringList(supportedformats);
		out.writeParcelable(expiration, flags);
		out.writeParcelable(filters, flags);
		out.writeParcelable(app, flags);
	}
	
	public static enum AFFlatAdType {
		/**
		 * Every value except Invalid at 0 is a distinct power of two.
		 */
		AFFlatAdTypeInvalid(0), AFFlatAdTypeSushi(2), AFFlatAdTypeUraMaki(4), AFFlatAdTypeSashimi_c(8), AFFlatAdTypeSashimi_gm(16),
		AFFlatAdTypeSashimi_ge(32), AFFlatAdTypeNative(64);
		
		private int value;
		private AFFlatAdType(int value) {
			this.value=value;
		}
		
		public int value(){
			return value;
		}
	};
	
	public static AFFlatAdType getFlatAdTypeForModalAd(AFAdSDK.AFAdSDKModalType flatType){
		// Only Sushi and UraMaki map to a flat type; any other modal type, null included, yields
		// Invalid.
		return (flatType == AFAdSDK.AFAdSDKModalType.AFAdSDKModalTypeSushi ? Ad.AFFlatAdType.AFFlatAdTypeSushi:
			(flatType == AFAdSDK.AFAdSDKModalType.AFAdSDKModalTypeUraMaki ? Ad.AFFlatAdType.AFFlatAdTypeUraMaki :
				Ad.AFFlatAdType.AFFlatAdTypeInvalid));
	}
	
	public static AFFlatAdType getFlatAdTypeForInStreamAd(AFAdSDK.AFAdSDKSashimiFormat inStreamAdType){
		// Minimal maps to Sashimi_gm and Extended maps to Sashimi_ge; any other format gives
		// Invalid, so Sashimi_c is never produced here.
		return (inStreamAdType == AFAdSDK.AFAdSDKSashimiFormat.AFAdSDKSashimiFormatMinimal ? Ad.AFFlatAdType.AFFlatAdTypeSashimi_gm:
			(inStreamAdType == AFAdSDK.AFAdSDKSashimiFormat.AFAdSDKSashimiFormatExtended ? Ad.AFFlatAdType.AFFlatAdTypeSashimi_ge :
				Ad.AFFlatAdType.AFFlatAdTypeInvalid));
	}
	
	public boolean isAdFormatOfType(Ad.AFFlatAdType flatType){
		boolean returnValue = false;
		// The format list is copied into a set for lookup. For example, formats ["modal","native"]
		// make Sushi and Native true and UraMaki false.
		LinkedHashSet<String> sf=new LinkedHashSet<String>(supportedformats);
		switch (flatType) {
		case AFFlatAdTypeInvalid:
			returnValue=false;
			break;
		case AFFlatAdTypeSushi:
			returnValue=sf.contains("modal")?true:false;
			break;
		case AFFlatAdTypeUraMaki:
			returnValue=sf.contains("modal_um")?true:false;
			break;
		case AFFlatAdTypeSashimi_c:
			returnValue=sf.contains("ssm_c")?true:false;
			break;
		case AFFlatAdTypeSashimi_ge:
			returnValue=sf.contains("ssm_ge")?true:false;
			break;
		case AFFlatAdTypeSashimi_gm:
			returnValue=sf.contains("ssm_gm")?true:false;
			break;
		case AFFlatAdTypeNative:
			returnValue=sf.contains("native")?true:false;
			break;
		default:
			break;
		}
		return returnValue;
	}
}
