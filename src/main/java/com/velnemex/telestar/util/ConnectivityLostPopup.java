/*
 * Shows a no-connectivity screen. It closes itself when launched or relaunched with a true "Close"
 * extra, and also as soon as it is paused.
 */
package com.velnemex.telestar.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.velnemex.telestar.R;
import com.velnemex.telestar.ui.core.FontManager;

public class ConnectivityLostPopup extends Activity
{
	// Data Members
	private ConnectivityUtility connectivityUtility;
	
	// onCreate
	@Override
    protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_popup_no_connectivity);
        
        // Create Connectivity Utility Helper
        connectivityUtility = new ConnectivityUtility(getApplicationContext());
        
        Bundle b = getIntent().getExtras();
        // finish() only schedules the close, so the font setup below still runs.
        if (b != null && b.getBoolean("Close") == true)
        {
        	this.finish();
        	System.out.println(">>> onCreate() ConnectivityLostPopup : finish() Popup");
        }
        FontManager.getInstance().setFont(this, R.id.textViewMessage, 2);
    }
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
    protected void onPause()
	{
		super.onPause();
		// Finishing on every pause means leaving the screen for any reason dismisses it; only a
		// new launch shows it again.
		this.finish();
		System.out.println(">>> onPause() ConnectivityLostPopup : finish() Popup");
	}
	
	// onNewIntent
	@Override
	protected void onNewIntent(Intent intent)
	{
		// Reached when the popup is already on top and launched again, since ConnectivityUtility
		// starts it with FLAG_ACTIVITY_SINGLE_TOP.
		super.onNewIntent(intent);
		// Defaults to false, so a repeat launch without the extra keeps the popup open.
		if(intent.getBooleanExtra("Close", false) == true)
		{
			this.finish();
			System.out.println(">>> onNewIntent() ConnectivityLostPopup : finish() Popup");
		}
	}
	
	// onBackPressed
	@Override
	public void onBackPressed()
	{
	    // Back sends the whole task to the background instead of closing only the popup.
	    moveTaskToBack(true);
	}
}
