/*
 * Top-level model of a downloaded ad unit, built from JSON by Gson, that holds a time-to-live,
 * capping rules, client data and a list of ads. The query methods walk the ad list and collect
 * matches into new concurrent queues. The modal, in-stream and native queries match by format
 * string, while findMatchingAds matches by the app ids that capping links to the request's flat
 * type. findMatchingAds needs capping to be set, and each ad whose app id is read needs an app.
 */
package com.norvinex.adUnitJAR.adUnit;

import android.util.Log;

import com.norvinex.adUnitJAR.utils.AFUtils;
import com.norvinex.appbooster.jar.af_Log;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class AdUnit {
    public static String THISCLASSNAME = "AdUnit";
	int ttl;

	Capping capping;
	Client client;

	List<Ad> ads;

	public AdUnit(){
		ads=new ArrayList<Ad>();
		client = new Client();
	}
	
	public static AdUnit parseFromJSon(String jSonStr) {
		// Empty JSON arrays for client and campaigns are turned into empty objects so that Gson
		// can bind them to object and map fields; for example, "client":[], becomes "client":{},.
		// Because the client pattern includes the trailing comma, a client key that is last in its
		// object is not rewritten.
		String s=jSonStr.replace("\"client\":[],", "\"client\":{},");
		s=s.replace("\"campaigns\":[]", "\"campaigns\":{}");
		
		AFUtils.prettyPrintUglyJSonStr(s);
		
	
	    Gson gson = new Gson();
	    AdUnit adUnit=null;
	    // Gson throws on malformed JSON, and a null input fails earlier, at replace.
	    adUnit = gson.fromJson(s, AdUnit.class);
        
		return adUnit;
	}

	public int getTtl() {
		return ttl;
	}

	public void setTtl(int ttl) {
		this.ttl = ttl;
	}

	public Capping getCapping() {
		return capping;
	}

	public void setCapping(Capping capping) {
		this.capping = capping;
	}

	public Client getClient() {
		return client;
	}

	public void setClient(Client client) {
		this.client = client;
	}

	public List<Ad> getAds() {
		return ads;
	}

	public void setAds(List<Ad> ads) {
		this.ads = ads;
	}
	
	public Queue<Ad> getModalAds () {
	    Queue<Ad> matchingAds = new ConcurrentLinkedQueue<Ad>();
        //Looping through available ads to determine which ones support the ad type being searched for
        for (Ad ad : ads) {
            // An ad with either modal format is added once; its app id is narrowed to int, and ads
            // whose app id is 100020181 are left out.
            if (ad.getSupportedformats().contains("modal") || ad.getSupportedformats().contains("modal_um")) {
                int adAppID = (int)ad.getApp().getId();
                if (adAppID != 100020181) {
                    af_Log.d(THISCLASSNAME, "Adding ad with appID = " + adAppID + " to matching ads queue");
                    matchingAds.add(ad);
                }
            }
        }
        return matchingAds;
	}
	
	public Queue<Ad> getInStreamAds () {
        Queue<Ad> matchingAds = new ConcurrentLinkedQueue<Ad>();
        //Looping through available in-stream ads 
        for (Ad ad : ads) {
            // Any of the three sashimi formats qualifies, and the same app id exclusion as the
            // modal query applies.
            if (ad.getSupportedformats().contains("ssm_c") || ad.getSupportedformats().contains("ssm_gm")
                    || ad.getSupportedformats().contains("ssm_ge")) {
                int adAppID = (int)ad.getApp().getId();
                if (adAppID != 100020181) {
                    af_Log.d(THISCLASSNAME, "Adding ad with appID = " + adAppID + " to matching ads queue");
                    matchingAds.add(ad);
                }
            }
        }
        return matchingAds;
	}
	
	public Queue<Ad> getNativeAds () {
	    Queue<Ad> matchingAds = new ConcurrentLinkedQueue<Ad>();
        //Looping through available ads to determine which ones support the native ad type
        for (Ad ad : ads) {
            // Native ads, unlike modal and in-stream ones, are not filtered by app id.
            if (ad.getSupportedformats().contains("native")) {
                int adAppID = (int)ad.getApp().getId();
                af_Log.d(THISCLASSNAME, "Adding ad with appID = " + adAppID + " to matching ads queue");
                matchingAds.add(ad);
            }
        }
        return matchingAds;
    }
	
	public boolean isAdOfTypeAvailable(Ad.AFFlatAdType adType) {
		boolean returnValue = false;
		// The loop stops at the first matching ad, and an empty ad list gives false.
		for( Ad ad : ads) {
			if (ad.isAdFormatOfType(adType)) {
				returnValue = true;
				break;
			}		
		}
		return returnValue;
	}
	
	public Queue<Ad> findMatchingAds (AFAdRequest adRequest) {
	    Queue<Ad> matchingAds = null;
	    Ad.AFFlatAdType adReqFlatType = adRequest.getFlatType();
	    //this will tell me all the app IDs that will support this ad
	    LinkedHashSet<Integer> appIDs = capping.getAppIDFromFlatType(adReqFlatType);
        af_Log.d(THISCLASSNAME, "number of elements in appIDs is " + appIDs.size() + " and they are = " + appIDs.toString());  

        // If there are no app ids, or ads is null, the method returns null rather than an empty
        // queue; an empty queue only comes back when ads exist but none match.
        if (appIDs.size() > 0) {
            if (ads != null) {
                matchingAds = new ConcurrentLinkedQueue<Ad>();
                //Looping through available ads to determine which ones support the ad type being searched for
                for (Ad ad : ads) {
                    // The app id is narrowed to int to compare with capping's Integer keys. For
                    // example, capping apps {7: Sushi, 9: UraMaki} with a Sushi request give {7},
                    // so only ads of app 7 are queued.
                    int adAppID = (int)ad.getApp().getId();
                    af_Log.d(THISCLASSNAME, "Seeing if ad.getApp().getId()=" + adAppID + " is contained in list of appIDs");
                    if (appIDs.contains(adAppID)) {
                        af_Log.d(THISCLASSNAME, "Adding ad to matching ads queue");
                        matchingAds.add(ad);
                    }
                }
            }
            else {
                Log.w(THISCLASSNAME, "This adunit download contains no ads. Returning null");
            }
        }
        return matchingAds;
	}
	
}
