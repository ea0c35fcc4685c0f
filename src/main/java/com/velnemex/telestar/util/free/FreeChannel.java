/*
 * Builds one channel from a JSON object, reading its id, name and the "service" array into
 * FreeChannelService entries in array order.
 */
package com.velnemex.telestar.util.free;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FreeChannel {
	
    int id;
    String name;
    List<FreeChannelService> services;
    
    FreeChannel(JSONObject json) {
    	try {
    		this.id = json.getInt("id");
    		this.name = json.getString("name");
    		
    		JSONArray jsonServices = json.getJSONArray("service");
    		int length = jsonServices.length();
    		this.services = new ArrayList<FreeChannelService>(length);
    		
    		for(int i = 0; i < length; i++) {
    			JSONObject jsonService = jsonServices.getJSONObject(i);
    			this.services.add(new FreeChannelService(jsonService));
    		}
    	}
    	catch (JSONException je) {
    		je.printStackTrace();
    	}
    }
}
