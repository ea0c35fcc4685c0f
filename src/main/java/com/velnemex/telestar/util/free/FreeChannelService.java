/*
 * Holds one channel service read from JSON: id, "pvr_mode" and "desc"; a missing key leaves the
 * later fields at 0 or null.
 */
package com.velnemex.telestar.util.free;

import org.json.JSONException;
import org.json.JSONObject;

public class FreeChannelService {
	
    int id;
    String pvrMode;
    String desc;
    
    FreeChannelService(JSONObject json) {
    	try {
    		this.id = json.getInt("id");
    		this.pvrMode = json.getString("pvr_mode");
    		this.desc = json.getString("desc");
    	}
    	catch (JSONException je) {
    		je.printStackTrace();
    	}
    }
}
