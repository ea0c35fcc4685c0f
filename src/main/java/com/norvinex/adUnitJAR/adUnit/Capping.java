package com.norvinex.adUnitJAR.adUnit;

import com.norvinex.adUnitJAR.adUnit.adFormats.AdFormat;
import com.norvinex.adUnitJAR.adUnit.adFormats.modal;
import com.norvinex.appbooster.jar.af_Log;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

public class Capping {
    public static final String CLASS_TAG = "AFAdSDK.Capping";
	Map<String, AdFormat> adformats;
	Map<Integer, modal> apps;
	Map<Integer, Campaigns> campaigns;

	/**
	 * Empty maps by default, so a lookup on a Capping with no data iterates nothing. The setters
	 * can still store null.
	 */
	public Capping(){
		adformats=new HashMap<String, AdFormat>();
		apps=new HashMap<Integer, modal>();
		campaigns=new HashMap<Integer, Campaigns>();
	}
	public Map<String, AdFormat> getAdFormats() {
		return adformats;
	}
	public void setAdFormats(Map<String, AdFormat> adFormats) {
		this.adformats = adFormats;
	}
	public Map<Integer, modal> getApps() {
		return apps;
	}
	public void setApps(Map<Integer, modal> apps) {
		this.apps = apps;
	}
	public Map<Integer, Campaigns> getCampaigns() {
		return campaigns;
	}
	public void setCampaigns(Map<Integer, Campaigns> campaigns) {
		this.campaigns = campaigns;
	}
	
	//TODO: Do I really need to return a LinkedHashSet?  Might be better to return a List
	public LinkedHashSet<Integer> getAppIDFromFlatType(Ad.AFFlatAdType flatType){
	    LinkedHashSet<Integer> appIDs = new LinkedHashSet<Integer>();

	    af_Log.d(CLASS_TAG, "Starting to get adAppIDs that support ad type being searched for: " + flatType);
	    
	    //Iterate over the map/set of apps at the capping level
        for(Map.Entry<Integer, modal> entry : apps.entrySet()) {
            modal mTypeInAppsEntry = entry.getValue();
            //compare ad type in current entry with the ad type being searched for
            if(flatType == mTypeInAppsEntry.getFlatType()) {
                int appId = entry.getKey();
                //this is another app id that supports the ad type
                appIDs.add(appId);
            }
        }

        return appIDs;
	}
}
