/*
 * Stores favourite channel ids as one comma-separated string in the default shared preferences,
 * next to a separate "1"/"0" flag for whether favourites are active. Readers split the string into
 * a list and writers join a list back. refreshFavorite toggles one id through that read, edit,
 * write cycle.
 */
package com.velnemex.telestar.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.velnemex.telestar.model.TVChannel;
import com.velnemex.telestar.model.TVChannelLineup;

import java.util.ArrayList;
import java.util.List;

public class FavoritesHelper
{
	public static List<String> getFavoritesIDs(Context con)
	{
		List<String> ret = new ArrayList<String>();
		String data = getPreference("favoritesIDs", con);
		
		// Split
	    if ((data != null) && (!"".equalsIgnoreCase(data)))
	    {
	    	// "3,17,42" gives three entries and "3" gives one; an empty preference yields an empty
	    	// list.
	    	if(data.contains(","))
	    	{
	    		String[] items = data.split(",");
	    	    for(int j=0; j<items.length ;j++)
		        {
		        	ret.add(items[j]);
		        }
	    	}
	    	else
	    	{
		        ret.add(data);
	    	}
	    }
 		
 		return ret;
	}
	
	public static int getFavoritesChannelsSizeForActualBouquet(Context con)
	{
		int ret = 0;
		
	    // Counts channels of the active lineup whose id is stored, re-reading the preference once
	    // per channel.
	    for (TVChannel channel : TVChannelLineup.activeInstance().channels)
	    {
	    	if(getFavoritesIDs(con).contains(String.valueOf(channel.channelId)))
	    		ret++;
	    }
	    
	    return ret;
	}
	
	public static void setFavoritesIDs(Context con, List<String> favoritesIDs)
	{
		String favIDs = "";
		// Joins without a trailing comma; an empty list stores the empty string, which reads back
		// as no favourites.
		for(int i=0; i<favoritesIDs.size() ;i++)
        {
			favIDs+=favoritesIDs.get(i);
			if(i<favoritesIDs.size()-1)
				favIDs+=",";
        }		
  
        recordPreference("favoritesIDs", favIDs, con);
	}
	
	// PREFERENCES-------------------------------------------------------------
	public static void recordPreference(String name, String value, Context con)
	{
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(con);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString(name, value);
		editor.commit();
	}

	public static String getPreference(String name, Context con)
	{
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(con);
		return sharedPref.getString(name, "");
	}
	
	public static boolean isFavoritesEnabled(Context context)
	{
		return "1".equalsIgnoreCase(getPreference("isFavoritesActive", context));
	}
	
	public static boolean isChannelFavorite(Context context, String cid)
	{
		List<String> favoritesIDs = getFavoritesIDs(context);
		return favoritesIDs.contains(cid);
	}
	
	/**
	 * Toggles cid: if it is present, entries equal to it ignoring case are removed; otherwise it
	 * is appended. Emptying the list switches the active flag off, but adding an id does not
	 * switch it on.
	 */
	public static void refreshFavorite(Context context, String cid)
	{
		List<String> favoritesIDs = getFavoritesIDs(context);
		if(favoritesIDs.contains(cid))
		{
			for(int i=0; i<favoritesIDs.size() ;i++)
	        {
				if(favoritesIDs.get(i).equalsIgnoreCase(cid))
					favoritesIDs.remove(i);
	        }		
		}
		else
		{
	        favoritesIDs.add(cid);
		}
		
		if(favoritesIDs==null || favoritesIDs.size() < 1)
			FavoritesHelper.desableFavorites(context);
		
		setFavoritesIDs(context, favoritesIDs);
	}
	
	public static void reset(Context context)
	{
		// Clears the stored ids but leaves the active flag as it was.
		List<String> fav = FavoritesHelper.getFavoritesIDs(context);
		fav.clear();
		FavoritesHelper.setFavoritesIDs(context, fav);
	}

	public static void enableFavorites(Context context)
	{
		recordPreference("isFavoritesActive", "1", context);
	}
	
	public static void desableFavorites(Context context)
	{
		recordPreference("isFavoritesActive", "0", context);
	}
}
