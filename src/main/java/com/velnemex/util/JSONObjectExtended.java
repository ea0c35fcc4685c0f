/*
 * Wraps an org.json object so its lookups never throw. A failed lookup is logged at info level and
 * replaced by null for URLs, an empty string for strings and 0 for ints.
 */
package com.velnemex.util;

import android.util.Log;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONObjectExtended {
	private final static String TAG = "JSONObjectExtended";
	
	private JSONObject object;
	
    public JSONObjectExtended(JSONObject object) {
        this.object = object;
    }
    
    public URL getURL(String key){
    	try{
    		// Any exception, whether from a missing key or from text that is not a valid URL,
    		// leads to null.
    		return new URL(this.object.getString(key));
    	} catch(Exception e){
    		Log.i(TAG,"::getURL:URL is Empty for key:" + key);
    	}
    	return null;
    }
    
    public String getString(String key){
    	try{
    		return object.getString(key);
    	} catch(JSONException e){
    		Log.i(TAG,"::getString:no string found for key:" + key);
    	}
    	return "";
    }

    public int getInt(String key){
    	try{
    		return object.getInt(key);
    	} catch(JSONException e){
    		Log.i(TAG,"::getInt:no int found for key:" + key);
    	}
    	return 0;
    }

    public List<String> valueAsListOfStrings(String key){
    	List<String> list = new ArrayList<String>();
    	try{
	    	// A JSON array gives its elements in order. If the key is missing or not an array, a
	    	// single string value becomes a one-element list, and if that also fails the list
	    	// stays empty.
	    	JSONArray array = object.getJSONArray(key);
	    	for(int i=0;i<array.length();i++){
	    		list.add((String) array.get(i));
			}
    	} catch (JSONException e){
    		try{
    			list.add(object.getString(key));
    		} catch (JSONException e2){
    			Log.i(TAG, "No field "+ key);
    		}
    	}
    	return list;
    }
    
}
