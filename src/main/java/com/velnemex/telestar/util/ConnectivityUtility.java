/*
 * Checks the active network, toggles the ConnectivityBroadcastReceiver component, and opens
 * ConnectivityLostPopup when there is no connection.
 */
package com.velnemex.telestar.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Telestar Connectivity Manager
 *
 */
public class ConnectivityUtility
{
	Context context;
	
	public ConnectivityUtility(Context con)
	{
		this.context = con;
	}
		
	// isNetworkAvailable
	public boolean isNetworkAvailable()
	{
	    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    // A network that is still connecting counts as available; having no active network gives
	    // false.
	    return netInfo != null && netInfo.isConnectedOrConnecting();
	}
	
	// enableBoardcastReceiver
	public void enableBoardcastReceiver(boolean enable)
	{
		int ENABLED = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
		int DISABLED = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
	    PackageManager pm = context.getPackageManager();
	    int newState = enable? ENABLED : DISABLED;
	    
	    ComponentName name = new ComponentName(context, ConnectivityBroadcastReceiver.class);

	    // Changes the component's enabled state persistently without killing the app.
	    pm.setComponentEnabledSetting(name, newState, PackageManager.DONT_KILL_APP);
	}
	
	// displayPopup
	public void displayPopup()
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    // Repeats the isNetworkAvailable test, so the popup opens only when that method would
	    // return false.
	    if (netInfo == null || !netInfo.isConnectedOrConnecting())
	    {
	        // Display Popup
	    	Intent intent = new Intent(context, ConnectivityLostPopup.class);
	    	// NEW_TASK allows the start from a non-Activity context such as the application
	    	// context. SINGLE_TOP sends a repeat launch to the open popup's onNewIntent instead of
	    	// stacking another copy.
	    	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    	context.startActivity(intent);
	    }
	}
}
