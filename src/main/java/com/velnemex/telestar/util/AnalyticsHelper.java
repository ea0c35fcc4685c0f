/*
 * Reports app usage to Google Analytics and XitiTag through one lazily created instance. Creating
 * that instance builds a tracker from the global_tracker XML config and starts a background HTTP
 * request whose response is ignored. trackPage derives a screen name from the tracked object's
 * class and sends it to both services. trackAction and its two variants send categorised events to
 * Google Analytics only.
 */
package com.velnemex.telestar.util;

import android.content.Context;
import android.content.res.Resources;

import com.awl.android.xiti.XitiTag;
import com.velnemex.telestar.R;
import com.velnemex.telestar.TelestarApplication;
import com.velnemex.telestar.model.TVHttpClient;
import com.velnemex.util.Singleton;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.net.URLEncoder;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;

public class AnalyticsHelper implements Singleton
{
	private Tracker mTracker;
	private Context mContext;

	// Singleton--------------------------------------------------------------
	private static AnalyticsHelper _sTHIS = null;

	private AnalyticsHelper()
	{
		super();

		mContext = TelestarApplication.getAppContext();

		GoogleAnalytics analytics = GoogleAnalytics.getInstance(mContext);
		mTracker = analytics.newTracker(R.xml.global_tracker);

		sendMediametrie();
	}

	public static AnalyticsHelper getInstance()
	{
		// The constructor, and with it the background request, runs only when no instance exists
		// yet.
		if (_sTHIS == null) _sTHIS = new AnalyticsHelper();
		return _sTHIS;
	}

	// Aux
	private String getTrackedViewName(Object object)
	{
		// Looks up a string resource named after the canonical class name and uses its text if
		// found; otherwise the class name itself becomes the screen name.
		String trackedViewName = object.getClass().getCanonicalName();
		Resources resources = mContext.getResources();
		int trackedViewNameId = resources.getIdentifier("com.velnemex.telestar:string/" + trackedViewName, null, null);
		if (trackedViewNameId > 0) return mContext.getString(trackedViewNameId);
		else return trackedViewName;
	}

	// Accessors--------------------------------------------------------------
	synchronized Tracker getTracker()
	{
		return this.mTracker;
	}

	// sendMediametrie -------------------------------------------------------------
	private void sendMediametrie()
	{
		// Runs on its own thread to keep the network call off the caller. The user agent is set
		// only when TVHttpClient provides one, and the endpoint depends on the is_tablet resource.
		Thread tracking = new Thread()
		{
			public void run()
			{
				HttpClient httpclient = new DefaultHttpClient();
				if (TVHttpClient.USER_AGENT != null) httpclient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, TVHttpClient.USER_AGENT);

				HttpGet myHttpGet;
				boolean isTablet = mContext.getResources().getBoolean(R.bool.is_tablet);
				if (isTablet) myHttpGet = new HttpGet("http://www.tvguide.example/mediametrie_android_tablette.php");
				else myHttpGet = new HttpGet("http://www.tvguide.example/mediametrie_android.php");

				// Failures are only printed, and the response is never read.
				try
				{
					httpclient.execute(myHttpGet);
				} catch (ClientProtocolException e)
				{
					e.printStackTrace();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		};

		tracking.start();
	}

	// Public
	public void trackPage(Object object)
	{
		String trackedViewName = getTrackedViewName(object);
		mTracker.setScreenName(trackedViewName);
		mTracker.send(new HitBuilders.AppViewBuilder().build());

		// Xiti
		try
		{
			// Any failure here, including from an uninitialised XitiTag, leads to one init with
			// the subdomain and site id resources and one retry. A second failure is only printed.
			XitiTag.tagPage(URLEncoder.encode(trackedViewName, "UTF-8"));
		} catch (Throwable t)
		{
			t.printStackTrace();
			try
			{
				XitiTag.init(mContext, R.string.xiti_subdomain, R.string.xiti_siteid);
				XitiTag.tagPage(URLEncoder.encode(trackedViewName, "UTF-8"));
			} catch (Throwable tt)
			{
				tt.printStackTrace();
			}
		}
	}

	public void trackAction(String category, String action, String label)
	{
		// Sends an event with all three fields as given; the two methods below fix the category to
		// Settings or Video.
		mTracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
	}

	public void trackSettingsAction(String action, String label)
	{
		mTracker.send(new HitBuilders.EventBuilder().setCategory("Settings").setAction(action).setLabel(label).build());
	}

	public void trackVideoAction(String action, String label)
	{
		mTracker.send(new HitBuilders.EventBuilder().setCategory("Video").setAction(action).setLabel(label).build());
	}

}
