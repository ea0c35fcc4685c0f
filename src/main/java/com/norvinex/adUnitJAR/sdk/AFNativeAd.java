/*
 * Wraps one loaded ad for a host app that draws its own native layout. The getters read the
 * advertised app's icon, screenshots, name, category, tagline, price and rating from the wrapped
 * Ad, turning failures into null or fallback values. setAppDetails must run first, because it
 * stores the IDs, ad type and display-events delegate that the report methods use to send tracked
 * events with target_app_id, campaign_id and ad_format parameters. registerViewForInteraction
 * attaches a click-reporting touch listener and starts a timer-driven visibility poll, and
 * onCheckForImpression calls reportImpression once the view is still mostly visible at an 800 ms
 * recheck.
 */
package com.norvinex.adUnitJAR.sdk;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.norvinex.adUnitJAR.adUnit.Ad;
import com.norvinex.adUnitJAR.sdkimpl.AFAdSDKPrivateAdDisplayEvents;
import com.norvinex.adUnitJAR.sdkimpl.AFSDKFactory;
import com.norvinex.adUnitJAR.sdkimpl.DefaultAFAdSDK;
import com.norvinex.adUnitJAR.utils.AFUtils;
import com.norvinex.appbooster.jar.af_Log;

import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AFNativeAd {

	/* Constants */

    /**
     *   Log ID for the class
     */
    static final String CLASS_TAG = "AFAdSDK.AFNativeAd";

	/* Context */

	Context m_context;

	/* Ad reference */

	Ad m_ad;

	/* Ad details */

	long m_nAdAppId;
	long m_nCampaignId;
	String m_strAdAppPackageName;
	/**
	 * Stays empty until setPriceText is called; it is separate from the Ad's own price, which only
	 * isFree reads.
	 */
	String m_strAdAppPrice = "";
	Ad.AFFlatAdType m_nFlatAdType;

    /* Internal AF SDK events delegate */

    AFAdSDKPrivateAdDisplayEvents m_adDisplayEvents;

    /* Impression management */

    int m_nImpressionCheckState = 0;
    /**
     * At most one visibility check is pending: each check and each re-registration cancels this
     * timer before scheduling another.
     */
    Timer m_impressionCheckTimer = null;
    View m_monitoredView;

    /*
     * 	Constructor
     */

    public AFNativeAd(Context c, Ad ad)
    {
    	m_context = c;
    	m_ad = ad;
    }

    /*
     * 	Set ad app details
     */

     public void setAppDetails(long appId, long campaignId,
    		 String strAdAppPackageName, Ad.AFFlatAdType nFlatType,
    		 AFAdSDKPrivateAdDisplayEvents adDisplayEvents)
     {
    	 // Must run before reportImpression, reportClick or reportDismissal, since they all call
    	 // m_adDisplayEvents; it also sends event 106 straight away.
    	 m_nAdAppId = appId;
    	 m_nCampaignId = campaignId;
    	 m_strAdAppPackageName = strAdAppPackageName;
    	 m_nFlatAdType = nFlatType;
    	 m_adDisplayEvents = adDisplayEvents;

    	 HashMap<String, String> hshEventParameters = new HashMap<String, String>();
    	 hshEventParameters.put("target_app_id", Long.valueOf(m_nAdAppId).toString());
    	 hshEventParameters.put("campaign_id", Long.valueOf(m_nCampaignId).toString());
    	 // ad_format is the numeric code AFUtils derives from the flat ad type, sent as decimal
    	 // text.
    	 hshEventParameters.put("ad_format", Integer.valueOf(AFUtils.getEventAdFormat(m_nFlatAdType)).toString());

    	 m_adDisplayEvents.trackEvent(106,
    			 hshEventParameters);
     }

    /*
     * 	App ID
     */

    public long getAdAppId()
    {
    	return m_nAdAppId;
    }

    /*
     * 	API
     */

    public Ad.AFFlatAdType getFlatAdType()
    {
    	return m_nFlatAdType;
    }

    /*
     * 	Specific setters and access for all needed details for the advertised application
     */

    // Icon URL

    public String getIconURL()
    {
		String strIconURL = null;

		// Any exception, such as a null Ad or app record, is swallowed and yields null; the other
		// text and list getters below follow the same pattern.
		try
		{
			strIconURL = m_ad.getApp().getIconURL();
		}
		catch (Exception e)
		{

		}

		return strIconURL;
    }

    // Screenshot URLs

    public List<String> getScreenshotURLs()
    {
		List<String> result = null;

		try
		{
			result = m_ad.getApp().getScreenShotURLs();
		}
		catch (Exception e)
		{

		}

		return result;
    }

    // App name

    public String getAppName()
    {
		String strAppName = null;

		try
		{
			strAppName = m_ad.getApp().getDisplayableTitle();
		}
		catch (Exception e)
		{

		}

		return strAppName;
    }

    // App category

    public String getAppCategory()
    {
		String strCategory = null;

		try
		{
			strCategory = m_ad.getApp().getCategory();
		}
		catch (Exception e)
		{

		}

		return strCategory;
    }

    // App tagline

    public String getAppTagline()
    {
		String strTagline = null;

		try
		{
			strTagline = m_ad.getApp().getTagline();
		}
		catch (Exception e)
		{

		}

		return strTagline;
    }

    // Price "Free" / "Paid" flag

    public boolean isFree()
    {
    	boolean result = false;

    	try
    	{
			String strPrice = m_ad.getApp().getPrice();
			// Free when the price is missing or exactly "0", ignoring case; "0.00" counts as paid,
			// and any failure reading the app yields false.
			result = ((strPrice == null) || (strPrice.equalsIgnoreCase("0")));
    	}
    	catch (Exception e)
    	{

    	}

		return result;
    }

    // Price label

    public CharSequence getPriceText()
    {
    	return m_strAdAppPrice;
    }

    public void setPriceText(CharSequence text)
    {
    	// Null is stored as an empty string, so getPriceText never returns null.
    	if (text != null)
    	{
    		m_strAdAppPrice = text.toString();
    	}
    	else
    	{
    		m_strAdAppPrice = "";
    	}
    }

    // Final rating (double)

    public Double getStarRating()
    {
    	double nRetAverageUserRating;

    	try
    	{
	    	// Stays 0 when both ratings are null or unparsable: "4.5" gives 4.5, but "n/a" gives
	    	// 0.0.
	    	double nUserRating = 0;
	    	String strLocalRating = m_ad.getApp().getAverageUserRating();

			// Fall back to the rating when no average user rating is set
			if (strLocalRating == null)
			{
				strLocalRating = m_ad.getApp().getRating();
			}

			if (strLocalRating != null)
			{
				try
				{
					nUserRating = Double.parseDouble(strLocalRating);
				}
				catch (Exception e)
				{
					// Not a value
				}
	    	}

			nRetAverageUserRating = nUserRating;
    	}
    	catch (Exception e)
    	{
    		// -1 only when reading the app itself throws, so callers can tell a failed read (-1)
    		// from a missing or bad rating (0).
    		nRetAverageUserRating = -1;
    	}

		return nRetAverageUserRating;
    }

    // Call To Action text

    public String getCallToActionButtonText()
    {
    	return AFUtils.getActionButtonText();
    }

    // Destination URL

    public String getDestinationURL()
    {
    	// Built from the stored details, so it reflects whatever setAppDetails last set.
    	return AFUtils.getDestinationURL(m_context, m_nAdAppId, m_strAdAppPackageName,
    			m_nFlatAdType, m_nCampaignId);
    }

    // Impression recording

    public void reportImpression()
    {
    	// State 2 marks the impression as sent, so later calls from the poll or from outside do
    	// not send event 100 again.
    	if (m_nImpressionCheckState != 2) {
    		// Setting state 2 also ends polling: onCheckForImpression has no case for it, so it
    		// schedules no further timer.
    		m_nImpressionCheckState = 2;

    		af_Log.v(CLASS_TAG, "record native ad impression");

    		HashMap<String, String> hshEventParameters = new HashMap<String, String>();
    		hshEventParameters.put("target_app_id", Long.valueOf(m_nAdAppId).toString());
    		hshEventParameters.put("campaign_id", Long.valueOf(m_nCampaignId).toString());
    		hshEventParameters.put("ad_format", Integer.valueOf(AFUtils.getEventAdFormat(m_nFlatAdType)).toString());

    		m_adDisplayEvents.trackEvent(100,
    				hshEventParameters);
    	}
    }

    // Click recording and handling (launches the App in the AppStore / Google Play)

    public void reportClick()
    {
		af_Log.v(CLASS_TAG, "record native ad click");

		// Send reporting event

		HashMap<String, String> hshEventParameters = new HashMap<String, String>();
		hshEventParameters.put("target_app_id", Long.valueOf(m_nAdAppId).toString());
		hshEventParameters.put("campaign_id", Long.valueOf(m_nCampaignId).toString());
		hshEventParameters.put("ad_format", Integer.valueOf(AFUtils.getEventAdFormat(m_nFlatAdType)).toString());

		// Event 101 is sent on every call; the steps below run only when a package name is known.
		m_adDisplayEvents.trackEvent(101,
				hshEventParameters);

		// A null or empty package name skips the delegate notifications, the JNI event, install
		// tracking and the store launch.
		if ((m_strAdAppPackageName != null) && (m_strAdAppPackageName.length() > 0))
		{
			AFAdSDKEventsDelegate adEventsDelegate = AFSDKFactory.getAFAdSDK().getEventsDelegate();

			if (adEventsDelegate != null)
			{
				adEventsDelegate.onLeaveApplication();			// Global SDK-wide application exit event
			}

			// The cast requires the factory to return a DefaultAFAdSDK; each listed delegate is
			// told after the single registered one.
			List<AFAdSDKEventsDelegate> adEventsDelegateList = ((DefaultAFAdSDK) AFSDKFactory.getAFAdSDK()).getEventsDelegateList();

			for (AFAdSDKEventsDelegate curDelegate : adEventsDelegateList)
			{
				curDelegate.onLeaveApplication();			// Global SDK-wide application exit event
			}

			((DefaultAFAdSDK) AFSDKFactory.getAFAdSDK()).reportSDKEventToJNI(14);
			((DefaultAFAdSDK) AFSDKFactory.getAFAdSDK()).trackAppInstall(m_nAdAppId, m_strAdAppPackageName);

			// Application handling
			AFUtils.launchAppInStore(m_context, m_nAdAppId,
					m_strAdAppPackageName, m_nFlatAdType,
					m_nCampaignId);
		}
    }

    // Dismissal recording

    public void reportDismissal(boolean bByUser)
    {
    	HashMap<String, String> hshEventParameters = new HashMap<String, String>();
		hshEventParameters.put("target_app_id", Long.valueOf(m_nAdAppId).toString());
		hshEventParameters.put("campaign_id", Long.valueOf(m_nCampaignId).toString());
		hshEventParameters.put("ad_format", Integer.valueOf(AFUtils.getEventAdFormat(m_nFlatAdType)).toString());

		// A user dismissal sends event 102; any other dismissal sends 107.
		if (bByUser)
		{
			m_adDisplayEvents.trackEvent(102,
					hshEventParameters);
		}
		else
		{
			m_adDisplayEvents.trackEvent(107,
					hshEventParameters);
		}
   }

    // Monitored view events

    public void registerViewForInteraction(View view)
    {
    	// Synchronized on this, like onCheckForImpression, so swapping the view cannot interleave
    	// with a timer callback.
    	synchronized (this) {
    		// The old poll stops before the new view is stored; the impression state is not reset,
    		// so after one impression a newly registered view never reports another.
    		if (m_impressionCheckTimer != null) {
    			m_impressionCheckTimer.cancel();
    			m_impressionCheckTimer = null;
    		}

    		m_monitoredView = view;

    		// With a null view nothing is attached and polling stays stopped.
    		if (m_monitoredView != null) {
    			m_monitoredView.setClickable(true);

    			m_monitoredView.setOnTouchListener(new View.OnTouchListener() {

    				@Override
    				public boolean onTouch(View v, MotionEvent event) {
    					// Only ACTION_UP counts, so one tap reports one click; performClick then
    					// runs the view's own click handling.
    					if (event.getAction() == MotionEvent.ACTION_UP) {
    						af_Log.v(CLASS_TAG, "monitored view was clicked");

    						reportClick();
    						v.performClick();
    					}

    					// Returning false leaves the event unconsumed, so the view's normal touch
    					// handling still runs.
    					return false;
    				}

    			});

    			// The first check runs at once rather than after a timer delay.
    			onCheckForImpression();
    		}
    	}
    }

    /**
     * Visibility poll: state 0 rechecks every 500 ms until the view looks visible, then state 1
     * rechecks once after 800 ms and reports the impression if it is still visible, or else drops
     * back to 0. Timer callbacks arrive on the Timer's own thread and re-enter this method.
     */
    void onCheckForImpression() {
    	synchronized (this) {
    		// The view was unregistered after this check was scheduled, so stop without
    		// rescheduling.
    		if (m_monitoredView == null) {
    			if (m_impressionCheckTimer != null) {
    				m_impressionCheckTimer.cancel();
    				m_impressionCheckTimer = null;
    			}
    			return;
    		}

    		Rect scrollBounds = new Rect();
    		boolean bViewIsVisible = false;

    		// Visible means a visible rectangle of at least 30 by 30 pixels that covers at least
    		// 60% of the full view area, using integer math. Example: a 200x100 view needs 12000
    		// pixels, so 200x50 (10000) fails and 200x70 (14000) passes.
    		if ((m_monitoredView.getGlobalVisibleRect(scrollBounds)) &&
    				(scrollBounds.width() >= 30)  && (scrollBounds.height() >= 30) &&
    				((scrollBounds.width() * scrollBounds.height()) >= (m_monitoredView.getWidth() * m_monitoredView.getHeight() * 6 / 10))) {
    			bViewIsVisible = true;
    		}

    		// Any pending check is cancelled because the branches below schedule a fresh one when
    		// they need it.
    		if (m_impressionCheckTimer != null) {
    			m_impressionCheckTimer.cancel();
    			m_impressionCheckTimer = null;
    		}

    		switch (m_nImpressionCheckState) {
    		case 0: // View is not displayed
    			if (bViewIsVisible) {
    				// First visible sighting: move to state 1 and confirm after 800 ms.
    				m_nImpressionCheckState = 1;
    				m_impressionCheckTimer = new Timer();

    				m_impressionCheckTimer.schedule(new TimerTask() {

    					@Override
    					public void run() {
    						onCheckForImpression();
    					}

    				}, 800);
    			} else {
    				// Not visible yet: stay in state 0 and poll again in 500 ms.
    				m_nImpressionCheckState = 0;
    				m_impressionCheckTimer = new Timer();

    				m_impressionCheckTimer.schedule(new TimerTask() {

    					@Override
    					public void run() {
    						onCheckForImpression();
    					}

    				}, 500);
    			}

    			break;

    		case 1: // View is displayed
    			if (bViewIsVisible) {
    				// View stayed visible for 800 ms: record the impression

    				reportImpression();
    			} else {
    				// Visibility was lost before the 800 ms confirmation, so restart from state 0.
    				m_nImpressionCheckState = 0;
    				m_impressionCheckTimer = new Timer();

    				m_impressionCheckTimer.schedule(new TimerTask() {

    					@Override
    					public void run() {
    						onCheckForImpression();
    					}

    				}, 500);
    			}

    			break;
    		}
    	}
    }
}
