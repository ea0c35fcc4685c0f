/*
 * A receiver whose onReceive does nothing; ConnectivityUtility only switches this component on or
 * off in the package manager.
 */
package com.velnemex.telestar.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Telestar Connectivity Manager
 * Broadcast Receiver
 *
 */
public class ConnectivityBroadcastReceiver  extends BroadcastReceiver
{
	// Constants
	private static final String TAG = "ConnectivityActionReceiver";
	
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
}
