/*
 * Runs the ad SDK's core. It prepares features, resolves a device identifier, initializes a remote
 * ad unit library and downloads an ad unit, then serves modal, in-stream and native ads from
 * queues filtered by capping rules and installed packages. Control starts at prepare, which calls
 * init; init works on a background thread with its own Looper, and the library-init and download
 * callbacks then set the initialized and ads-loaded flags, notify the primary delegate and every
 * listed delegate, and replay modal requests queued before initialization. Image requests are
 * keyed by app ID, shared by all ad kinds, and dropped by flushAdImageBitmaps only when no waiting
 * ad, active view or displayed in-stream ad uses them. Events, app installs, capping counters and
 * missed opportunities are persisted to private files and published by executors that onStart
 * creates for the first caller and onStop shuts down when the caller count returns to zero.
 */
package com.norvinex.adUnitJAR.sdkimpl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.norvinex.adUnitJAR.adUnit.AFAdRequest;
import com.norvinex.adUnitJAR.adUnit.AFImageRequest;
import com.norvinex.adUnitJAR.adUnit.AFImageRequestEvents;
import com.norvinex.adUnitJAR.adUnit.Ad;
import com.norvinex.adUnitJAR.adUnit.AdUnit;
import com.norvinex.adUnitJAR.adUnit.Campaigns;
import com.norvinex.adUnitJAR.adUnit.adFormats.AdFormat;
import com.norvinex.adUnitJAR.adUnit.adFormats.modal;
import com.norvinex.adUnitJAR.display.AFSashimiView;
import com.norvinex.adUnitJAR.display.AFSushiView;
import com.norvinex.adUnitJAR.display.AFUraMakiView;
import com.norvinex.adUnitJAR.exceptions.AFAdAlreadyDisplayedException;
import com.norvinex.adUnitJAR.exceptions.AFAdDownloadCancelledException;
import com.norvinex.adUnitJAR.exceptions.AFAdMaxDownloadRetriesExceedException;
import com.norvinex.adUnitJAR.exceptions.AFNoAdException;
import com.norvinex.adUnitJAR.exceptions.AFNoInternetException;
import com.norvinex.adUnitJAR.exceptions.AfAdRequestBadCallException;
import com.norvinex.adUnitJAR.sdk.AFAdSDK;
import com.norvinex.adUnitJAR.sdk.AFAdSDKEventsDelegate;
import com.norvinex.adUnitJAR.sdk.AFAdSDKSashimiView;
import com.norvinex.adUnitJAR.sdk.AFNativeAd;
import com.norvinex.adUnitJAR.utils.AFAdSDKMsgs;
import com.norvinex.adUnitJAR.utils.AFNetwork;
import com.norvinex.adUnitJAR.utils.AFURL;
import com.norvinex.adUnitJAR.utils.AFUtils;
import com.norvinex.appbooster.jar.af_AdvertisingIdClient;
import com.norvinex.appbooster.jar.af_Log;
import com.norvinex.appbooster.jar.af_NotificationsManager;
import com.norvinex.appbooster.jar.tools.af_Network;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the public SDK interface and the three event interfaces itself, so network tasks such
 * as DownloadAdsAsyncTask(this) and LibInitAsyncTask(sdk, ...) are handed this instance to report
 * back to.
 */
public class DefaultAFAdSDK implements AFAdSDK, AFAdSDKDownloadEvents, AFAdSDKPrivateDownloadEvents, AFAdSDKPrivateAdDisplayEvents {
	
	static final String CLASS_TAG = "AFAdSDK.DefaultAFAdSDK";
	/**
	 * Initial value, in seconds, for both download intervals until an ad unit supplies its own TTL
	 * through setAdUnit.
	 */
	static final int DEFAULT_ADUNIT_TTL_SECONDS = 10;
	/**
	 * onDownloadFailure throws once the failure count goes above this value, so the eleventh
	 * consecutive failure ends the download routine; the value is also formatted into the failure
	 * log messages.
	 */
	static final int DOWNLOAD_MAX_FAILED_RETRIES = 10;
	/**
	 * Formatted into the unreachable-network log messages as the retry interval.
	 */
	static final int DOWNLOAD_RETRY_INTERVAL_SECONDS = 5;
	
	/**
	 * Timer task that runs one download attempt and swallows any exception, including
	 * AFNoInternetException when offline, so the exception does not end the Timer's thread.
	 */
	public class AdUnitDownloadTimerTask extends TimerTask
	{
		public void run()
		{
			try 
			{
				tryAdUnitDownload();
			} 
			catch (Exception e)
			{ 
			}
		}
	}
	
	/**
	 * Fetches localized call-to-action text for the device language and installs it as the default
	 * action button text; onStart starts it at most once per SDK instance, guarded by
	 * mTextStringsRequested.
	 */
	public class getTextStringsTask extends AsyncTask<Object, Void, Void>
	{
		Context mTextStringsContext;
		public getTextStringsTask(Context c)
		{
			mTextStringsContext = c;
		}
		@Override
		protected Void doInBackground(Object... params) {
			try
			{
				// The locale's language code, e.g. "fr", is both the request parameter and the key
				// looked up in the response object.
				String strDeviceLang = mTextStringsContext.getResources().getConfiguration().locale.getLanguage();
				if (strDeviceLang == null)
					strDeviceLang = mTextStringsContext.getResources().getConfiguration().locale.getDisplayLanguage();
				
				List<NameValuePair> values = new ArrayList<NameValuePair>();
				values.add(new BasicNameValuePair("lang",strDeviceLang));
				values.add(new BasicNameValuePair("sets","COMMON"));
				
				// A synchronous POST, run here because doInBackground is off the UI thread; a null
				// result means no response and leaves the default text untouched.
				String ret = af_Network.postRequest("https://sdk.adservice.example/ws/generic/dictionary.php", values);
				if (ret != null)
				{
					JSONObject retJSon = new JSONObject(ret);
					// The reply is read as an object keyed by language that holds a DOWNLOAD
					// entry; a missing language or a missing DOWNLOAD key leaves the existing
					// text.
					if (retJSon.has(strDeviceLang))
					{
						JSONObject langJSon = retJSon.getJSONObject(strDeviceLang);
						if (langJSon.has("DOWNLOAD"))
						{
							String ctaString = langJSon.getString("DOWNLOAD");
							Log.d(CLASS_TAG, "CTA text: " + ctaString);
							// The same text is set for both values of the boolean flag, so both
							// variants of the default button text end up identical.
							AFUtils.setDefaultActionButtonText(ctaString, true);
							AFUtils.setDefaultActionButtonText(ctaString, false);
						}
					}
				}
			}
			catch (Exception e)
			{
				// Any failure, including malformed JSON or a null context, is logged and
				// swallowed; the text is not requested again because mTextStringsRequested is only
				// ever set to true.
				af_Log.e(CLASS_TAG, "exception getting text strings: " + e.toString());
				e.printStackTrace();
			}
			return null;
		}
	}
	
	/**
	 * This method returns the instantiated AdUnit object after data has been downloaded from the remote server.
	 * @return The instantiated AdUnit object
	 */
	AdUnit adUnit;
	/**
	 * Synchronized on the SDK instance, the lock setAdUnit holds, so a caller sees either the old
	 * or the newly installed ad unit.
	 */
	public synchronized AdUnit getAdUnit() {
		return adUnit;
	}
	
	/**
	 * Empty until the init thread resolves an advertising ID or falls back to getDeviceUUID; URL
	 * generation and every webservice payload read this field directly.
	 */
	public String getDeviceID() {return mDeviceUUID;}
	
	/**
	 * Installs a parsed ad unit and raises the ads-loaded notifications. A null unit is stored and
	 * nothing else changes. A null ad list clears areAdsLoaded, and an empty list leaves it as it
	 * was. At least one ad sets it and notifies onAdsLoaded on adEventsDelegate, then on each
	 * listed delegate, then on the native side when JNI features are on. For any non-null unit,
	 * its TTL becomes the current download interval and the old value moves to previous.
	 */
	synchronized AFAdSDK setAdUnit(AdUnit adUnit) {
		this.adUnit = adUnit;
		if (adUnit != null)
		{
			List<Ad> ads = this.adUnit.getAds(); 
			if(ads != null) 
			{
				// Serializes the whole ad unit back to JSON only for the debug log.
				af_Log.d(CLASS_TAG, String.format(AFAdSDKMsgs.AFSDKGenericVarValueAsString.getDescription(), "downloadJSonStr", AFUtils.asJSonStr(adUnit)));
				int nAds = adUnit.getAds().size();
				af_Log.d(CLASS_TAG, String.format(AFAdSDKMsgs.AFSDKMsgNumberOfAds.getDescription(), nAds));
				if (nAds > 0)
				{
					areAdsLoaded = true;
					if (adEventsDelegate != null)
						adEventsDelegate.onAdsLoaded();
					for (AFAdSDKEventsDelegate curDelegate : adEventsDelegateList)
					{
						curDelegate.onAdsLoaded();
					}
					if (jniFeaturesEnabled)
						afadunitnative.onSdkEvent(1);
				}
			} 
			else 
			{
				 areAdsLoaded = false;
	             af_Log.d(CLASS_TAG, AFAdSDKMsgs.AFSDKMsgJSONParseResultedInNullObject.getDescription());
			}
			// Update download interval
			previousDownloadInterval = currentDownloadInterval;
			currentDownloadInterval = adUnit.getTtl();
		}
		return this;
	}
	/** The API key provided by Norvinex, provided to the AFAdSDK through a previous call to setAPIKey. */
	String apiKey;	
	String apiSecret;	
	/** The developer delegate used to notify the user of AFAdSDK-related events, such as "Ads Loaded", "Modal Ad Available", etc.. */
	AFAdSDKEventsDelegate adEventsDelegate;
	/**
	 * Extra delegates notified after adEventsDelegate for every event; addEventsDelegate keeps
	 * each entry unique by equals.
	 */
	ArrayList<AFAdSDKEventsDelegate> adEventsDelegateList = new ArrayList<AFAdSDKEventsDelegate>();
	/** Contains all pending ad requests made via requestModalAd before the ad unit was fully initialized. */
	Queue<AFAdRequest> adRequestQueue = new ConcurrentLinkedQueue<AFAdRequest>();
	/** The URL to download ad unit data */
	String downloadURL;
	/**
	 * Sent as DEVICE_ID in the download URL and as deviceid and idfa in the payloads; empty until
	 * init's background thread fills it.
	 */
	String mDeviceUUID = "";
	/**
	 * Opaque string held for the extension API through extSetUserValue and extGetUserValue.
	 */
	String mExtUserValue = "";
	/** The application's current context */
	Context mContext;
	/** Time of the most recent downloadData request */
	long lastDownloadStartTime;
	/**
	 * The TTL that was in use before the last ad unit arrived; setAdUnit shifts
	 * currentDownloadInterval into it.
	 */
	long previousDownloadInterval = DEFAULT_ADUNIT_TTL_SECONDS;
	/**
	 * TTL of the most recent ad unit, as returned by its getTtl; starts at
	 * DEFAULT_ADUNIT_TTL_SECONDS.
	 */
	long currentDownloadInterval = DEFAULT_ADUNIT_TTL_SECONDS;
	/** QUEUE OF FILTERED ADS -- MODAL. */
	Queue<Ad> modalAds;
	/** QUEUE OF FILTERED ADS -- IN-STREAM. */
	Queue<Ad> inStreamAds;
	/** QUEUE OF FILTERED ADS -- NATIVE. */
	Queue<Ad> nativeAds;
	/** QUEUE OF MATCHING ADS -- MODAL. */
	Queue<Ad> matchingModalAds = new ConcurrentLinkedQueue<Ad>();
	/** QUEUE OF MATCHING ADS -- IN-STREAM. */
	Queue<Ad> matchingInStreamAds = new ConcurrentLinkedQueue<Ad>();
	/** QUEUE OF MATCHING ADS -- NATIVE. */
	Queue<Ad> matchingNativeAds = new ConcurrentLinkedQueue<Ad>();
	/** Image requests keyed by app ID, holding the downloaded images for an ad. */
	Map<String, AFImageRequest> imageRequests = new HashMap<String, AFImageRequest>();
	/**
	 * Ads chosen for display whose images are still downloading. An image listener removes an
	 * entry by app ID when its request finishes. While any entry remains,
	 * processPendingAdRequestsInQueue shows no further modal ad, and flushAdImageBitmaps keeps
	 * that app's images.
	 */
	List<Ad> adsWaitingOnImage = new ArrayList<Ad>();
	/**
	 * In-stream ads whose assets reached a view; their images stay cached until releaseSashimiView
	 * removes the entry and flushes them.
	 */
	List<Ad> displayedInStreamAds = new ArrayList<Ad>();
	/** The current number of AFAdSDKSashimiView instances currently in the window's view hierarchy. */
	List<AFAdSDKSashimiView> activeSashimiViews = new ArrayList<AFAdSDKSashimiView>();

	/**
	 * Contexts keyed by simple class name; a second context of the same class replaces the first.
	 */
	Map<String, Context> m_appContexts = new HashMap<String, Context>();
	
	/**
	 * Consecutive download failures. onDownloadSuccess resets the count only once an ad unit is
	 * present, and onDownloadFailure throws when the count goes above DOWNLOAD_MAX_FAILED_RETRIES.
	 */
	int nAdDownloadFailedTries;
	
	// Engagement and monetization features are enabled by default.
	List<AFSDKFeature> mFeatures =  Arrays.asList(AFSDKFeature.AFSDKFeatureEngage, AFSDKFeature.AFSDKFeatureMonetization);;
	/**
	 * Set by prepare from mFeatures and false until then, so onStart and onStop skip the
	 * notifications manager before prepare runs.
	 */
	boolean mEngagementEnabled = false;
	/**
	 * While false, prepare does not call init, so no ad unit is downloaded.
	 */
	boolean mMonetizationEnabled = false;
	
	// Localized call-to-action text is requested only once.
	boolean mTextStringsRequested = false;
	
	// Current number of callers on this class - we stop on 0.
	int mCallers = 0;
	
	// Switch-like
	boolean isPrepared = false;
	/**
	 * Set by setInitialized after the library init succeeds; requestModalAd queues requests while
	 * it is false.
	 */
	boolean isInitialized = false;
	/**
	 * True once the library init task has reported either success or failure.
	 * onNetworkConnectivityChange retries init only when this is true and isInitialized is false,
	 * so no retry starts while an init is still running.
	 */
	boolean isLibInitCompleted = false;
	/**
	 * Set when an ad unit with at least one ad is installed; cleared by a failed download, a null
	 * ad list or a debug-mode restart.
	 */
	boolean areAdsLoaded = false;
	/**
	 * While true, capping, installed-app filtering and missed-opportunity tracking are also off;
	 * see setDebugModeEnabled.
	 */
	boolean isDebugModeEnabled = false;
	boolean isVerboseLoggingEnabled = false;
	
	// Extensions have often more limited feature sets.
	boolean jniFeaturesEnabled = false;
	
	// Looper of the thread started by init, quit once library initialization reports back.
	volatile Looper mInitLooper;
	
	/**
	 * Only logs the version and build; no state is set up until setAppContext, prepare or init
	 * runs.
	 */
	public DefaultAFAdSDK() {
		af_Log.v(CLASS_TAG, "SDK version" + " " + getSDKVersion() + " " + "build" + " " + getSDKBuild() );
	}
	
	public String getAPIKey() { return apiKey; }

	/**
	 * Read later by generateURL, the notifications manager and each webservice payload, so it must
	 * be set before prepare.
	 */
	public AFAdSDK setAPIKey(String apiKey) {
		this.apiKey = apiKey;
		return this;
	}
	
	public AFAdSDK setAPISecret(String apiSecret)
	{
		this.apiSecret = apiSecret;
		return this;
	}
	
	public String getAPISecret() { return apiSecret; }
	
	public boolean isDebugModeEnabled() { 
		return isDebugModeEnabled;
	}
	
	/**
	 * Toggles debug mode. When the state actually changes after prepare has run and ads are
	 * loaded, it restarts the SDK: the lifecycle flags and the request and matching queues are
	 * reset and prepare runs again, which reruns init and downloads with the new debug flag in the
	 * URL. If ads are not yet loaded, the new flag only reaches later URL generation.
	 */
	public AFAdSDK setDebugModeEnabled(boolean use) { 
		synchronized (this) {
			boolean bWasEnabled = isDebugModeEnabled;
			isDebugModeEnabled = use;
			// Disable capping and missed opportunities for debugging.
			mIsCappingEnabled = !isDebugModeEnabled;
			mAreMissedOpportunitiesTracked = !isDebugModeEnabled;
			af_Log.m_logDebugMessages = isDebugModeEnabled;
			isVerboseLoggingEnabled = isDebugModeEnabled;
			
			// Restart SDK if debug state changed.
			if ((bWasEnabled != isDebugModeEnabled) && isPrepared) {
				if (areAdsLoaded) {
					Context c = mContext;
					// Reset SDK state.
					af_Log.d(CLASS_TAG, "reset SDK, debug mode enabled: " + isDebugModeEnabled);
					// Clearing isPrepared is what lets the prepare call below run its body again.
					isPrepared = false;
					isInitialized = false;
					isLibInitCompleted = false;
					areAdsLoaded = false;
					adRequestQueue = new ConcurrentLinkedQueue<AFAdRequest>();
					matchingModalAds = new ConcurrentLinkedQueue<Ad>();
					matchingInStreamAds = new ConcurrentLinkedQueue<Ad>();
					matchingNativeAds = new ConcurrentLinkedQueue<Ad>();
					prepare(c);
				}
			}
			return this;
		}
	}
	
	/**
	 * Changes logging only; unlike debug mode, it leaves capping and missed-opportunity tracking
	 * as they are.
	 */
	public AFAdSDK setVerboseLoggingEnabled(boolean use)
	{
		af_Log.m_logDebugMessages = use;
		isVerboseLoggingEnabled = use;
		return this;
	}
	
	public boolean isVerboseLoggingEnabled()
	{
		return isVerboseLoggingEnabled;
	}
	
	/**
	 * Only prepare reads this list, so a change takes effect on the next prepare that runs its
	 * body; features other than engage and monetization are ignored there.
	 */
	public AFAdSDK setFeatures(List<AFSDKFeature> features)
	{
		mFeatures = features;
		return this;
	}
	
	public AFAdSDKEventsDelegate getEventsDelegate()
	{
		return adEventsDelegate;
	}
	
	public AFAdSDK setEventsDelegate(AFAdSDKEventsDelegate delegate)
	{
		adEventsDelegate = delegate;
		return this;
	}
	
	public List<AFAdSDKEventsDelegate> getEventsDelegateList() {
		return adEventsDelegateList;
	}
	
	/**
	 * Skips a delegate that is already listed, so each event reaches it once.
	 */
	public AFAdSDK addEventsDelegate(AFAdSDKEventsDelegate delegate) {
		try
		{
			if (!adEventsDelegateList.contains(delegate))
				adEventsDelegateList.add(delegate);
		}
		catch (Exception e)
		{
		
		}
		return this;
	}
	
	/**
	 * Removing a delegate that is not listed does nothing.
	 */
	public void removeEventsDelegate(AFAdSDKEventsDelegate delegate) {
		try
		{
			if (adEventsDelegateList.contains(delegate))
				adEventsDelegateList.remove(delegate);
		}
		catch (Exception e)
		{
		
		}
	}
	
	/**
	 * Hard-coded; generateURL and insertDeviceValues send the same literal rather than calling
	 * this method.
	 */
	public String getSDKVersion() {
		return "2.3.5";
	}
	
	public String getSDKBuild() {
		return "5432632";
	}
	
	public boolean isInitialized() {
		return isInitialized;
	}
	
	/**
	 * Sets isInitialized and reports initialization to the primary delegate, to each listed
	 * delegate and, when enabled, to the native side; its caller onLibInitTaskSuccess holds the
	 * instance lock.
	 */
	void setInitialized()
	{
		isInitialized = true;
		if (adEventsDelegate != null) {
			adEventsDelegate.onAdUnitInitialized();
		}
		for (AFAdSDKEventsDelegate curDelegate : adEventsDelegateList)
		{
			curDelegate.onAdUnitInitialized();
		}
		if (jniFeaturesEnabled)
			afadunitnative.onSdkEvent(2);
	}
		
	/**
	 * Returns a stable per-install device ID for when the advertising ID lookup fails. A value
	 * already stored in shared preferences wins. Otherwise a name-based UUID is derived from
	 * ANDROID_ID, except when ANDROID_ID is null or equals the excluded literal, in which case a
	 * random UUID is used. The result is written back so later calls return the same ID. Requires
	 * mContext.
	 */
	String getDeviceUUID() {
		   final SharedPreferences prefs = mContext.getSharedPreferences("kanji_device_id", 0);
		   final String id = prefs.getString("device_id_str", null);
		   // This default survives only if the UTF-8 encoding call below throws.
		   UUID uuid = UUID.randomUUID();
		   if (id != null)
		   {
			   af_Log.v(CLASS_TAG, "Device ID: read from preferences");
			    //Use the ids previously computed and stored in the prefs file  
			    uuid = UUID.fromString(id);
		   }
		   else
		   {
		      final String androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		      af_Log.v(CLASS_TAG, "Device ID: ANDROID_ID=" + androidId);
		      try { 
			      if(androidId != null  && !"9774d56d682e549c".equals(androidId)) {
			    	  af_Log.v(CLASS_TAG, "Device ID: use ANDROID_ID");
			           uuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
			      } else {
			    	  af_Log.v(CLASS_TAG, "Device ID: use random number");

			           uuid = UUID.randomUUID();
			      } 
		      } catch (UnsupportedEncodingException e) {
		      }
		      
		      //Write the value out to the prefs file  
		      prefs.edit().putString("device_id_str", uuid.toString()).commit(); 
		   }
		   return uuid.toString();
	}
	
	/**
	 * Builds the ad unit download URL by filling the placeholders of the AFURL template. Device
	 * language, density bucket, phone or tablet type, network and operator are gathered first. An
	 * exception there keeps the defaults (empty strings, "ldpi", "phone", not roaming) for every
	 * value not yet read. Requires mContext.
	 */
	public String generateURL()
	{
		String strDeviceLang = "";
		String strDensity = "ldpi";
		String strDeviceType = "phone";
		String strOperatorName = "";
		String strNetworkType = "";
		String strNetworkSubType = "";
		String strNetworkIsRoaming = "0";
		
		try 
		{
			strDeviceLang = mContext.getResources().getConfiguration().locale.getLanguage();
			
			WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
			if (wm != null)
			{
				Display display = wm.getDefaultDisplay();
				if (display != null)
				{
					DisplayMetrics dm = new DisplayMetrics();
					display.getMetrics(dm);
					// Maps exact densityDpi values to bucket names; an unlisted value such as 420
					// keeps the "ldpi" default.
					switch(dm.densityDpi) {
					case DisplayMetrics.DENSITY_HIGH:
						strDensity = "hdpi";
						break;
					case DisplayMetrics.DENSITY_LOW:
						strDensity = "ldpi";
						break;
					case DisplayMetrics.DENSITY_MEDIUM:
						strDensity = "mdpi";
						break;
					case 320:
						strDensity = "xhdpi";
						break;
					case 400:
						strDensity = "400";
						break;
					case 480:
						strDensity = "xxhdpi";
						break;
					case 640:
						strDensity = "xxxhdpi";
						break;
					case DisplayMetrics.DENSITY_TV:
						strDensity = "tv";
						break;
					}
					
					// A tablet has a screen diagonal of at least 6.5 inches
					// (and only when landscape ads are allowed).
					double xInches = Math.pow(dm.widthPixels/dm.xdpi,2);
				    // The diagonal in inches comes from pixels over dpi on each axis. For example,
				    // 1080x1920 at 420 dpi gives about 2.57 and 4.57 inches and a diagonal of
				    // about 5.2, so the device stays "phone".
				    double yInches = Math.pow(dm.heightPixels/dm.ydpi,2); 
				    Double fInches = Math.sqrt(xInches+yInches);
					
				    if (fInches >= 6.5 && AFUtils.areLandscapeAdsAllowed())
				    	strDeviceType = "tablet";
				}
			}
	
			ConnectivityManager connectivityManager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

            // Three passes over every network, each overwriting the earlier result, give the final
            // priority Wi-Fi or WiMAX, then mobile, then Bluetooth. A disconnected network never
            // counts, and with none connected the type and subtype stay empty.
            NetworkInfo[] networkInfo = connectivityManager.getAllNetworkInfo();

            for (int i = 0; i < networkInfo.length; i++) {
            		// Bluetooth has the lowest priority
            	if (networkInfo[i].getType() == ConnectivityManager.TYPE_BLUETOOTH && networkInfo[i].isConnected()) {
            		strNetworkType = networkInfo[i].getTypeName();
            		strNetworkSubType = networkInfo[i].getSubtypeName();
	    			if (networkInfo[i].isRoaming()) {
	    				strNetworkIsRoaming = "1";
	    			} else {
	    				strNetworkIsRoaming = "0";
	    			}
				}
            }
            
            for (int i = 0; i < networkInfo.length; i++) {
        		// Mobile has priority over Bluetooth
                int nType = networkInfo[i].getType();
            	if ((nType == ConnectivityManager.TYPE_MOBILE || nType == ConnectivityManager.TYPE_MOBILE_DUN ||
            			nType == ConnectivityManager.TYPE_MOBILE_HIPRI || nType == ConnectivityManager.TYPE_MOBILE_MMS ||
            			nType == ConnectivityManager.TYPE_MOBILE_SUPL) && networkInfo[i].isConnected()) {
            		strNetworkType = networkInfo[i].getTypeName();
            		strNetworkSubType = networkInfo[i].getSubtypeName();
	    			if (networkInfo[i].isRoaming()) {
	    				strNetworkIsRoaming = "1";
	    			} else {
	    				strNetworkIsRoaming = "0";
	    			}
				}
            }
            
            for (int i = 0; i < networkInfo.length; i++) {
            		// Wi-Fi and WiMAX have priority over mobile
            	int nType = networkInfo[i].getType();
            	if ((nType == ConnectivityManager.TYPE_WIFI || nType == ConnectivityManager.TYPE_WIMAX) && networkInfo[i].isConnected()) {
            		strNetworkType = networkInfo[i].getTypeName();
            		strNetworkSubType = networkInfo[i].getSubtypeName();
	    			if (networkInfo[i].isRoaming()) {
	    				strNetworkIsRoaming = "1";
	    			} else {
	    				strNetworkIsRoaming = "0";
	    			}
				}
            }
                    			    
            // A null service makes the next line throw; the catch below then leaves the operator
            // name empty.
            TelephonyManager telephonyManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
            strOperatorName = telephonyManager.getNetworkOperatorName();
		}
		catch (Exception e)
		{
			
		}

		AFURL afUrl = AFURL.getInstance();
	    
	    // Placeholders are filled in before generateURL renders the final string; the SDK, ad unit
	    // and app versions are literals here.
	    afUrl.replaceParam("[SDK_TOKEN]", getAPIKey());
	    afUrl.replaceParam("[SDK_VERSION]", "2.3.5");
	    afUrl.replaceParam("[ADUNIT_VERSION]", "1.0");
	    afUrl.replaceParam("[ADUNIT_DEBUG]", isDebugModeEnabled ? "1" : "0");
	    afUrl.replaceParam("[APP_VERSION]", "2.0");
	    afUrl.replaceParam("[DEVICE_LANG]",  strDeviceLang);
	    // The US locale keeps the date digits ASCII whatever the device locale.
	    afUrl.replaceParam("[DEVICE_DATE]", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()));
	    afUrl.replaceParam("[DEVICE_BRAND]", Build.MANUFACTURER);
	    afUrl.replaceParam("[DEVICE_ID_MODEL]", Build.MODEL);
	    afUrl.replaceParam("[DEVICE_SCREEN_DENSITY]", strDensity);
	    afUrl.replaceParam("[DEVICE_TYPE]", strDeviceType);
	    afUrl.replaceParam("[DEVICE_ID]", mDeviceUUID);
	    // Always sent as "0", even when mDeviceUUID came from the advertising ID client.
	    afUrl.replaceParam("[DEVICE_ID_IS_ADVERTISER_ID]", "0");
	    afUrl.replaceParam("[DEVICE_OS]", Build.VERSION.RELEASE);
	    afUrl.replaceParam("[NETWORK_PROVIDER]", strOperatorName);
	    afUrl.replaceParam("[NETWORK_TYPE]", strNetworkType);
	    afUrl.replaceParam("[NEWORK_SUBTYPE]", strNetworkSubType);
	    afUrl.replaceParam("[NETWORK_IS_ROAMING]", strNetworkIsRoaming);
	    
	    return afUrl.generateURL();
	}
	
	/**
	 * Loads persisted events, capping and missed opportunities, then starts a thread that resolves
	 * the device ID, builds the download URL and runs the library init task. The thread prepares a
	 * Looper and loops, which keeps it alive until quitInitLooper ends the loop after the init
	 * task reports back.
	 */
	void init(Context c) {
		mContext = c;
		
		// Loading first puts the previous run's counters and queued events in place before any new
		// view is counted or event tracked.
		loadEvents();
		loadCapping();
		loadMissedOpportunities();
		
		final DefaultAFAdSDK sdk = this;
		
		// Resolve the device ID and initialize the ad unit library in the background.
		new Thread(
				new Runnable() {
					public void run() {
						// The Looper is stored before any work so that quitInitLooper can end this
						// thread's loop once an init callback arrives.
						Looper.prepare();
						mInitLooper = Looper.myLooper();
						
						try {
			            	//Using af_AdvertisingIdClient to retrieve Google's advertising ID
			        		af_AdvertisingIdClient.AdInfo adInfo = af_AdvertisingIdClient.getAdvertisingIdInfo(mContext);
			        		mDeviceUUID = adInfo.getId(); 
						} 
						catch (Exception e) 
						{
							af_Log.v(CLASS_TAG, "Exception using af_AdvertisingIdClient: " + e.toString());
							// Any failure of the advertising ID lookup falls back to the persisted
							// or derived UUID.
							mDeviceUUID = getDeviceUUID();
						}

						// The URL is built only after mDeviceUUID is set, so [DEVICE_ID] is
						// filled; tryAdUnitDownload later reuses this stored URL.
						downloadURL = generateURL();
						af_Log.d(CLASS_TAG, AFAdSDKMsgs.AFSDKMsgInitializingAdUnitLib.getDescription() + " from " + downloadURL);
						new AFNetwork.LibInitAsyncTask(sdk, mContext).execute(downloadURL);
						
						// Blocks this thread until quitInitLooper quits the loop.
						Looper.loop();
					}		
				}
				).start();
	}
	
	/**
	 * Reference-counted start. Only the first caller (count 0) starts network monitoring, resumes
	 * notifications, dismisses a modal ad still flagged as displaying, creates the publishing and
	 * install-verifying executors, reschedules a suspended missed-opportunity timer and resumes
	 * the modal views. Every call increments mCallers, so calls must be balanced by onStop.
	 */
	@Override
	public void onStart(Context c) {
		synchronized(this) {
			if (mCallers == 0) {
				af_Log.d(CLASS_TAG, "start");
				if (c != null) AFNetwork.onStart(c.getApplicationContext(), this);
				if (mEngagementEnabled) af_NotificationsManager.resume(c);
				
				// Clear display events.
				if (isModalAdDisplayingNow()) {
					if (mModalSushiView != null) {
						mModalSushiView.onAdDismissed(false);
					}
					if (mModalUraMakiView != null) {
						mModalUraMakiView.onAdDismissed(false);
					}
				}
				
				// Start publishing events.
				mEventsPublisher = Executors.newSingleThreadScheduledExecutor();
				mEventsPublisher.scheduleAtFixedRate(new Runnable() {
					public void run() {
						publishEvents();
						publishMissedOpportunities();
					}
				}, 0, ADEVENTS_PUBLISH_INTERVAL_SECONDS, TimeUnit.SECONDS);
				mAppInstallsVerifier = Executors.newSingleThreadScheduledExecutor();
				mAppInstallsVerifier.scheduleAtFixedRate(new Runnable() {
					public void run() {
						verifyAppInstalls();
					}
				}, 0, APPINSTALLS_VERIFY_INTERVAL_SECONDS, TimeUnit.SECONDS);
				
				// Resume missed opportunity timer.
				if (mGlobalMissedOpportunityTimerSuspended) {
					mGlobalMissedOpportunityTimerSuspended = false;
					if (mGlobalMissedOpportunityTimer != null)
						mGlobalMissedOpportunityTimer.cancel();
					af_Log.d(CLASS_TAG, "resume global missed opportunity timer");
					mGlobalMissedOpportunityTimer = new Timer();
					mGlobalMissedOpportunityTimer.schedule(new GlobalMissedOpportunityTimerTask(), GLOBAL_MISSED_OPPORTUNITY_SECONDS * 1000);
				}
				
				if (mModalSushiView != null) mModalSushiView.resume();
				if (mModalUraMakiView != null) mModalUraMakiView.resume();
				if (!mTextStringsRequested) {
					mTextStringsRequested = true;
					// c is used on the task's background thread; a null context there only leads
					// to a logged exception.
					new getTextStringsTask(c).execute();
				}
			}
			mCallers++;
		}
	}	
	
	/**
	 * Decrements the caller count, never below zero. When the count reaches zero, it shuts down
	 * both executors, publishes once more, stops network monitoring, pauses the modal views and
	 * suspends the global missed-opportunity timer. The suspended flag is set only when a timer
	 * was pending, so onStart only reschedules a report that had not fired yet.
	 */
	@Override
	public void onStop() {
		synchronized(this) {
			if (mCallers > 0) mCallers--;
			if (mCallers == 0) {
				af_Log.d(CLASS_TAG, "stop");
				// Stop network and other activity.
				if (mAppInstallsVerifier != null) {
					mAppInstallsVerifier.shutdown();
					mAppInstallsVerifier = null;
				}
				if (mEventsPublisher != null) {
					mEventsPublisher.shutdown();
					mEventsPublisher = null;
				}
				// One last publish attempt, so events tracked since the last executor pass do not
				// wait for the next session.
				publishEvents();
				publishMissedOpportunities();
				AFNetwork.onStop();
				// Pause modal views and suspend missed opportunity timer.
				synchronized(this) {
					if (mModalSushiView != null) mModalSushiView.pause();
					if (mModalUraMakiView != null) mModalUraMakiView.pause();
					if (mGlobalMissedOpportunityTimer != null) {
						mGlobalMissedOpportunityTimer.cancel();
						mGlobalMissedOpportunityTimer = null;
						mGlobalMissedOpportunityTimerSuspended = true;
						af_Log.d(CLASS_TAG, "suspend global missed opportunity timer");
					}
					// Cleared so the next session may report one global missed opportunity again.
					mGlobalMissedOpportunityReported = false;
				}
				
				if (mEngagementEnabled) af_NotificationsManager.pause();
			}
		}
	}
	
	/**
	 * Reads and clears the volatile field first, so a second call finds null and does nothing;
	 * quitting lets init's thread return from Looper.loop.
	 */
	private void quitInitLooper() {
		Looper looper = mInitLooper;
		mInitLooper = null;
		if (looper != null) looper.quit();
	}
	
	/**
	 * Marks the library init as finished without setting isInitialized, which lets
	 * onNetworkConnectivityChange retry init when connectivity returns. The error is logged only
	 * when the network is unreachable.
	 */
	@Override
	public void onLibInitTaskFailure(Exception ex)
	{
		synchronized (this)
		{
			isLibInitCompleted = true;
		}
		quitInitLooper();
		
		if (!AFNetwork.checkInternetConnection(mContext)) {
			String msg = AFAdSDKMsgs.AFSDKMsgExceptionDuringDownload.getDescription() + ex.getMessage() + "," + AFAdSDKMsgs.AFSDKMsgNoURLReachability.getDescription();
			// The message template takes the retry interval, the maximum tries and the remaining
			// tries, e.g. 5, 10 and 10 before any download has failed.
			af_Log.e(CLASS_TAG, String.format(msg, DOWNLOAD_RETRY_INTERVAL_SECONDS, DOWNLOAD_MAX_FAILED_RETRIES, DOWNLOAD_MAX_FAILED_RETRIES - nAdDownloadFailedTries));
		}

	}
	
	/**
	 * Marks the SDK initialized, then tries the first download outside the lock. Offline,
	 * tryAdUnitDownload throws, which is logged here, and a later connectivity change retries. The
	 * init thread's Looper is quit last.
	 */
	@Override
	public void onLibInitTaskSuccess() {
		synchronized(this) {
			setInitialized();
			isLibInitCompleted = true;
		}
		
		af_Log.i(CLASS_TAG, "adUnitLibInit Success");
		// Try to download ad unit.
		try {
			tryAdUnitDownload();
		} catch (Exception e) {
			af_Log.i(CLASS_TAG, "Exception downloading the ads payload: " + e.toString());
		}
		quitInitLooper();
	}
	
	/**
	 * Retries whichever stage is stuck when connectivity returns: a finished but failed library
	 * init reruns init, and a successful init with no ad unit retries the download. Nothing
	 * happens on a disconnect or while the library init is still running.
	 */
	@Override
	public void onNetworkConnectivityChange(boolean bConnected)
	{
		af_Log.d(CLASS_TAG, "network connectivity now available: " + bConnected);
		synchronized (this)	{
			// Retry initialization.
			if (!isInitialized() && isLibInitCompleted && bConnected) {
				af_Log.d(CLASS_TAG, "try initializing again");
				// Cleared before init so that another connectivity event during the rerun does not
				// start a second init.
				isLibInitCompleted = false;
				init(mContext);
			} else if (isInitialized() && isLibInitCompleted && getAdUnit() == null && bConnected) {
				af_Log.d(CLASS_TAG, "try downloading ad unit again");
				try {
					tryAdUnitDownload();
				} catch (Exception e) {
					af_Log.i(CLASS_TAG, "Exception downloading the ads payload: " + e.toString());
				}
			}
		}
	}
	
	/**
	 * Replaces the context used by later file, network and display calls; init overwrites this
	 * field with its own argument.
	 */
	@Override
	public  AFAdSDK setAppContext(Context c) {
		af_Log.d(CLASS_TAG, "setAppContext");
		mContext = c;
		return this;
	}
	
	/**
	 * Its body runs once per SDK lifetime unless setDebugModeEnabled resets isPrepared. It derives
	 * the engagement and monetization flags from mFeatures, initializes the notifications manager,
	 * or only sends install data when engagement is off, and starts init only when monetization is
	 * enabled.
	 */
	@Override
	public void prepare(Context c)
	{
		boolean bShouldDownloadAds = false;
		if (!isPrepared)
		{
			isPrepared = true;
			bShouldDownloadAds = true;
		}
		if (bShouldDownloadAds)
		{
			// Detect features.
			mEngagementEnabled = false;
			mMonetizationEnabled = false;
			for (AFSDKFeature feature : mFeatures) {
				switch (feature) {
					case AFSDKFeatureEngage:
						af_Log.d(CLASS_TAG, "engagement features enabled");
						mEngagementEnabled = true;
						break;
					case AFSDKFeatureMonetization:
						af_Log.d(CLASS_TAG, "monetization features enabled");
						mMonetizationEnabled = true;
						break;
					default: break;
				}
			}
			
			// Initialize af_Notifications - we must do this before rest of SDK initializes.
					
			if (mEngagementEnabled)
			{
				af_NotificationsManager.init(c, getAPIKey(), mEngagementEnabled);
				// onEngageSDKInitialized is raised only when sdkOK reports success; the native
				// event below is sent whatever the result.
				if (af_NotificationsManager.sdkOK()) {
					if (adEventsDelegate != null) {
						adEventsDelegate.onEngageSDKInitialized();
					}
					for (AFAdSDKEventsDelegate curDelegate : adEventsDelegateList) {
						curDelegate.onEngageSDKInitialized();
					}
				}
				if (jniFeaturesEnabled)
					afadunitnative.onSdkEvent(3);
			}
			else 
				af_NotificationsManager.sendDeviceDataOnInstall(c, getAPIKey());
			
			

			// Continue initializing remaining SDK parts.
			if (mMonetizationEnabled) init(c);			
		}
	}
	
	/**
	 * Records the start time and launches the download task with the URL that init built. Offline,
	 * it throws AFNoInternetException instead, which every caller in this class catches.
	 */
	void tryAdUnitDownload() {
		af_Log.i(CLASS_TAG,String.format(AFAdSDKMsgs.AFSDKMsgTryingAdUnitDownload.getDescription()));
		lastDownloadStartTime = System.currentTimeMillis();
		if(!AFNetwork.checkInternetConnection(mContext)) {
			throw new AFNoInternetException();
		}
		
		new AFNetwork.DownloadAdsAsyncTask(this).execute(downloadURL);
	}
	
	/**
	 * Starts or joins the image download for an ad's app. Requests are shared per app ID, so two
	 * ads for the same app reuse one download. A new request queues the first screenshot and then
	 * the icon, each in its own try, so a missing screenshot list does not stop the icon. An
	 * unfinished request gains the listener; a finished one is left alone, and its bitmaps are
	 * read through getAdImageBitmap.
	 */
	void requestAdImageBitmaps(Ad forAd, AFImageRequestEvents listener) {
		AFImageRequest imageReq = imageRequests.get(Long.valueOf(forAd.getApp().getId()).toString());
		if (imageReq == null) {
			imageReq = new AFImageRequest(mContext, forAd.getApp().getId());
			imageReq.addListener(listener);
			try
			{
				imageReq.addImageForDownload(forAd.getApp().getScreenShotURLs().get(0));
			}
			catch (Exception e) 
			{}
			try
			{
				imageReq.addImageForDownload(forAd.getApp().getIconURL());
			}
			catch (Exception e) 
			{}
			imageRequests.put(Long.valueOf(forAd.getApp().getId()).toString(), imageReq);
			imageReq.download();
		} else if (!imageReq.isCompleted()) {
			imageReq.addListener(listener);
		}
	}
	
	/**
	 * Returns a bitmap from the app's request, or null when no request exists for that app ID.
	 */
	Bitmap getAdImageBitmap(Ad ad, String imageUrl) {
		AFImageRequest imageReq = imageRequests.get(Long.valueOf(ad.getApp().getId()).toString());
		if(imageReq != null) {
			return imageReq.getImageBitmapForUrl(imageUrl);
		}
		return null;
	}
	
	/**
	 * Drops an app's downloaded images only when its request has completed and no waiting ad,
	 * active sashimi view or displayed in-stream ad refers to the same app ID; otherwise the cache
	 * entry stays. An unfinished request is never flushed here.
	 */
	void flushAdImageBitmaps(long nAppId) {
		String strAppIdKey = Long.valueOf(nAppId).toString();
		// Make sure that no other modal or in-stream ad uses this app's images,
		// then flush downloaded images from memory.
		AFImageRequest imageReq = imageRequests.get(strAppIdKey);
		boolean bImagesInUse = false;
		if (imageReq != null && imageReq.isCompleted()) {
			int nAdsToCheck = adsWaitingOnImage.size();
			for (int i = 0; !bImagesInUse && i < nAdsToCheck; i++) {
				Ad checkedAd = adsWaitingOnImage.get(i);
				if (checkedAd.getApp().getId() == nAppId)
					bImagesInUse = true;
			}
			nAdsToCheck = activeSashimiViews.size();
			for (int i = 0; !bImagesInUse && i < nAdsToCheck; i++) {
				AFAdSDKSashimiView checkedView = activeSashimiViews.get(i);
				if (checkedView.getAdAppId() == nAppId)
					bImagesInUse = true;
			} 
			nAdsToCheck = displayedInStreamAds.size();
			for (int i = 0; !bImagesInUse && i < nAdsToCheck; i++) {
				Ad checkedAd = displayedInStreamAds.get(i);
				if (checkedAd.getApp().getId() == nAppId)
					bImagesInUse = true;
			} 
			if (!bImagesInUse) {
				af_Log.d(CLASS_TAG, "flush images for app " + strAppIdKey);
				imageRequests.remove(strAppIdKey);
				imageReq.finish();
			}
		}
	}
	
	/**
	 * Handles a downloaded payload. It parses and installs the ad unit, refreshes the modal,
	 * in-stream and native queues with their notifications, prefetches assets for the next modal
	 * ad and replays modal requests queued before initialization. Any exception stops processing
	 * at that step and is only printed.
	 */
	public void onDownloadSuccess(String jSonStr) 
	{	
		af_Log.d(CLASS_TAG,jSonStr);
		
		try {
			setAdUnit(AdUnit.parseFromJSon(jSonStr));
			
			modalAds = this.adUnit.getModalAds();
			// onModalAdAvailable fires on every download that contains modal ads, unlike the
			// in-stream and native notices below.
			if(modalAds.size() > 0)
			{
				if (adEventsDelegate != null)
					adEventsDelegate.onModalAdAvailable();
				
				for (AFAdSDKEventsDelegate curDelegate : adEventsDelegateList)
				{
					curDelegate.onModalAdAvailable();
				}
			}
			if(modalAds.size() > 0 && jniFeaturesEnabled)
				afadunitnative.onSdkEvent(4);
			
			inStreamAds = this.adUnit.getInStreamAds();
			if (inStreamAds.size() > 0)
			{
				af_Log.d(CLASS_TAG, inStreamAds.size() + " in-stream ads received in ad unit");
			}
			// Raised only the first time: nothing in this class sets areInStreamAdsAvailable back
			// to false, so later downloads with in-stream ads do not notify again.
			if (areInStreamAdsAvailable == false && inStreamAds.size() > 0)
			{
				areInStreamAdsAvailable = true;
				if (adEventsDelegate != null)
					adEventsDelegate.onInStreamAdAvailable();
				
				for (AFAdSDKEventsDelegate curDelegate : adEventsDelegateList)
				{
					curDelegate.onInStreamAdAvailable();
				}
			}
			nativeAds = this.adUnit.getNativeAds();
			if (nativeAds.size() > 0)
			{
				af_Log.d(CLASS_TAG, nativeAds.size() + " native ads received in ad unit");
			}
			// The same one-time rule as the in-stream notice, tracked by areNativeAdsAvailable.
			if (areNativeAdsAvailable == false && nativeAds.size() > 0)
			{
				areNativeAdsAvailable = true;
				if (adEventsDelegate != null)
					adEventsDelegate.onNativeAdAvailable();
				
				for (AFAdSDKEventsDelegate curDelegate : adEventsDelegateList)
				{
					curDelegate.onNativeAdAvailable();
				}
			}	

			// Prefetching comes before the queued requests are replayed, so the download for the
			// head of matchingModalAds has already started when processPendingAdRequestsInQueue
			// takes that ad.
			cacheNextModalAdAssets();

			af_Log.d(CLASS_TAG, "Examining adRequestQueue to process pending ad requests..");
			int nPendingAdRequests = adRequestQueue.size();
			
			if(!adRequestQueue.isEmpty()){
				af_Log.d(CLASS_TAG, "Processing " + nPendingAdRequests + " pending ad requests...");
				int nAdsRdy = processPendingAdRequestsInQueue();
				af_Log.i(CLASS_TAG, nAdsRdy + " ads appended to matchingModalAds queue as results of processing " + 
						nPendingAdRequests + " pending ad requests.");
			}
			else {
				af_Log.d(CLASS_TAG, "adRequestQueue has no pending ad requests..");
			}
		} catch (Exception e) { 
			// Malformed payload or failure while processing it.
			e.printStackTrace();
		} 
		
		/* Previous download went OK so reset this for the next error sequence. */
		if((nAdDownloadFailedTries > 0) && (adUnit != null)){
			nAdDownloadFailedTries = 0;
		}
	}
	
	/**
	 * Prefetches the images of the ad at the head of matchingModalAds without removing it. When
	 * the queue is empty, it is first refilled through capping and installed-app filtering.
	 * modalAds must already have been set by a download. The ad stays queued, so requestModalAd
	 * later takes it with its images cached or downloading. An ad without screenshots gets no
	 * prefetch.
	 */
	public void cacheNextModalAdAssets() 
	{
		if(modalAds.size() > 0) 
		{
			// Always cache for modal ads
			AFAdRequest adRequest = new AFAdRequest(mContext).setFlatType(Ad.AFFlatAdType.AFFlatAdTypeSushi).setReqStatus(AFAdRequest.AFAdSDKRequestStatus.CREATED);
			// Refilling calls applyCapping, which may also record missed opportunities for the ads
			// it drops.
			if((matchingModalAds == null) || (matchingModalAds.isEmpty()))
				matchingModalAds = filterInstalledApps(applyCapping(adUnit.findMatchingAds(adRequest), Ad.AFFlatAdType.AFFlatAdTypeSushi));
			Ad ad = null;
			if((matchingModalAds != null) && (!matchingModalAds.isEmpty())){
				ad = matchingModalAds.peek();
			}
						
			if(ad != null)
			{
				af_Log.d(CLASS_TAG, "cache modal ad assets for: " + ad.getApp().getDisplayableTitle());
				synchronized(this) {
					try
					{
						int nScreenshots = ad.getApp().getScreenShotURLs().size();
						if (nScreenshots > 0) {
							requestAdImageBitmaps(ad, m_sushiAdImageRequestListener);
							String screenshotURL = ad.getApp().getScreenShotURLs().get(0);
							getAdImageBitmap(ad, screenshotURL);
							String iconURL = ad.getApp().getIconURL();
							getAdImageBitmap(ad, iconURL);
						}
					}
					catch (Exception e)
					{}
				}
					
			}
		}
	}
	
	/**
	 * Counts a failed download, logs the retry status when offline and clears areAdsLoaded. After
	 * more than DOWNLOAD_MAX_FAILED_RETRIES failures in a row, it throws
	 * AFAdMaxDownloadRetriesExceedException to its caller instead. For example, the eleventh
	 * failure throws, and areAdsLoaded is then left unchanged.
	 */
	public void onDownloadFailure(int httpErrorCode)
	{
		nAdDownloadFailedTries++;
		
		if(!AFNetwork.checkInternetConnection(mContext)) {
			String msg = AFAdSDKMsgs.AFSDKMsgDownloadFailed.getDescription() + "Reason httpErrorCode:" + httpErrorCode + "," 
							+ AFAdSDKMsgs.AFSDKMsgNoURLReachability.getDescription();
			// Remaining tries are the maximum minus the failures so far, e.g. 10 - 3 = 7 after the
			// third failure.
			af_Log.i(CLASS_TAG, String.format(msg, DOWNLOAD_RETRY_INTERVAL_SECONDS, DOWNLOAD_MAX_FAILED_RETRIES, 
					DOWNLOAD_MAX_FAILED_RETRIES - nAdDownloadFailedTries));
		}
		
		// Exceeding the maximum number of tries will terminate the download routine because it must
		// be in an endless failing loop.
		if (nAdDownloadFailedTries > DOWNLOAD_MAX_FAILED_RETRIES)
		{
			af_Log.i(CLASS_TAG, String.format(AFAdSDKMsgs.AFSDKMsgMaxDownloadFailedTriesExcceded.getDescription(), DOWNLOAD_MAX_FAILED_RETRIES));
			throw new AFAdMaxDownloadRetriesExceedException();
		}
		areAdsLoaded = false;
	}

	/**
	 * Logs the exception and, through the finally block, always counts it as a failure with code
	 * 0, so this call can also throw the max-retries exception.
	 */
	public void onDownloadException(Exception someDownloadRelatedException) {
		try {
			af_Log.e(CLASS_TAG, AFAdSDKMsgs.AFSDKMsgExceptionDuringDownload.getDescription() + someDownloadRelatedException.getMessage());
			someDownloadRelatedException.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			onDownloadFailure(0);
		}
	}
	
	/**
	 * Cancellation becomes an unchecked AFAdDownloadCancelledException thrown to whoever delivered
	 * the callback.
	 */
	public void onDownloadCancelled() {
		throw new AFAdDownloadCancelledException();
	}
	
	/**
	 * Has no effect; results are handled by the success and failure callbacks.
	 */
	public void onDownloadTaskEnd(int httpRetCode) {
	}

	public boolean areAdsLoaded()
	{
		return areAdsLoaded;
	}
	
	/**
	 * Drains adRequestQueue, notifying the primary delegate, each listed delegate and the native
	 * side with the developer-cancelled error once per removed request. remove throws on an empty
	 * queue, which is how the false result comes about. For example, two queued requests give two
	 * failure notifications and true.
	 */
	public boolean cancelAllPendingAdRequests(AFAdSDKModalType modalType)
	{
		boolean bCancelled;
		AFAdRequest adRequest;
		try {
			// Every pending request is removed, whatever modalType is given. The
			// return value is false when the queue was already empty.
			adRequest = adRequestQueue.remove();
			do {
			af_Log.i(CLASS_TAG,String.format(AFAdSDKMsgs.AFSDKMsgAdRequestRemovedFromQueue.getDescription(), adRequest.getFlatType().name()));

			if (adEventsDelegate != null)
				adEventsDelegate.onModalAdFailedToDisplay(AFAdSDK.AFAdSDKError.AFSDKErrorCodeAdvertisingCanceledByDeveloper);

			for (AFAdSDKEventsDelegate curDelegate : adEventsDelegateList)
				curDelegate.onModalAdFailedToDisplay(AFAdSDK.AFAdSDKError.AFSDKErrorCodeAdvertisingCanceledByDeveloper);

			if (jniFeaturesEnabled)
				afadunitnative.onSdkEvent(6);

			// Cleared before poll fetches the next request; the loop ends when poll returns null.
			adRequest = null;
			bCancelled = true;
			} while ((adRequest = adRequestQueue.poll()) != null);
		} catch (NoSuchElementException e) {
			af_Log.i(CLASS_TAG,String.format(AFAdSDKMsgs.AFSDKMsgRemoveFromEmptyAdRequestQueue.getDescription()));
			bCancelled = false;
		}
		
		return bCancelled;
	}
		
	///////////////////////////////////////////////////////
	// #DEFAULTADSDK - MODAL ADS DISPLAY
	///////////////////////////////////////////////////////
	boolean isModalAdDisplayingNow = false;
	/**
	 * The last Sushi view created on the UI thread by attemptModalAdDisplay; onStart and onStop
	 * resume, pause or dismiss it.
	 */
	AFSushiView mModalSushiView = null;
	/**
	 * The last Ura Maki view created by attemptModalAdDisplay, handled by onStart and onStop like
	 * the Sushi view.
	 */
	AFUraMakiView mModalUraMakiView = null;
	/**
	 * Latched true by the first download that contains in-stream ads; see onDownloadSuccess.
	 */
	boolean areInStreamAdsAvailable = false;
	/**
	 * Latched true in the same way by the first download that contains native ads.
	 */
	boolean areNativeAdsAvailable = false;

	/**
	 * Reads the flag under the instance lock, the lock attemptModalAdDisplay holds when it sets
	 * the flag.
	 */
	public boolean isModalAdDisplayingNow() {
		synchronized (this) {
			return isModalAdDisplayingNow;
		}
	}
	
	// INTERNAL
	// Will apply current capping rules to input ads and return list only of ads that can be currently displayed.
	Queue<Ad> applyCapping(Queue<Ad> ads, Ad.AFFlatAdType forType) {
		// A null queue is returned as null so callers' null checks apply. Every path that does not
		// reach the capped loop returns the input queue itself, unfiltered.
		if (ads == null) {
			af_Log.d(CLASS_TAG, "applyCapping: null ad queue");
			return null;
		} else if (mIsCappingEnabled) {
			// Capping is enabled
			String strFormat = "";
			// Only these five flat types have a capping key; any other type, such as native, gets
			// the input back unfiltered.
			if (forType == Ad.AFFlatAdType.AFFlatAdTypeSushi) strFormat = "modal";
			if (forType == Ad.AFFlatAdType.AFFlatAdTypeUraMaki) strFormat = "modal_um";
			if (forType == Ad.AFFlatAdType.AFFlatAdTypeSashimi_gm) strFormat = "ssm_gm";
			if (forType == Ad.AFFlatAdType.AFFlatAdTypeSashimi_ge) strFormat = "ssm_ge";
			if (forType == Ad.AFFlatAdType.AFFlatAdTypeSashimi_c) strFormat = "ssm_c";
			if (!strFormat.equals("")) {
				try {
					// Per-format capping
					int nDailyCapping = -1;
					if (adUnit.getCapping().getAdFormats().containsKey(strFormat)) {
						nDailyCapping = adUnit.getCapping().getAdFormats().get(strFormat).getDaily();
					}
					// Without a per-format limit, the default is four views per capped campaign,
					// e.g. 3 campaigns give 12 a day. With neither, the cap stays -1 and the input
					// is returned; a configured daily value of 0 likewise disables the cap.
					if (nDailyCapping < 0 && adUnit.getCapping().getCampaigns().size() > 0) {
						af_Log.d(CLASS_TAG, "no capping defined for type " + forType + ", use default: " + (adUnit.getCapping().getCampaigns().size() * 4));
						nDailyCapping = adUnit.getCapping().getCampaigns().size() * 4;
					}
					if (nDailyCapping > 0) {
						// Views already counted today for this format. The count is raised locally
						// for each accepted ad, so the returned queue itself fits the cap. For
						// example, a cap of 12 with 10 views leaves room for 2 ads, and later ads
						// are reported as format-capped.
						long nViewsForFormat = mDailyCappingData.getViewsForFlatAdType(forType);
						Queue<Ad> cappedAds = new ConcurrentLinkedQueue<Ad>();
						af_Log.d(CLASS_TAG, "capping for type " + forType + ": " + nDailyCapping);
						for (Ad ad : ads) {
							// Ads of other types are left out of the result without any
							// missed-opportunity report.
							if (ad.isAdFormatOfType(forType)) {
								AFAdSDKMissedOpportunity moType = AFAdSDKMissedOpportunity.AFAdSDKMissedOpportunityNone;
								if (nViewsForFormat < nDailyCapping) {
									long nCampaignId = ad.getUid();
									// 0 means no daily limit for the app unless the ad unit
									// defines one.
									long nDailyMaxForApp = 0;
									long nCurViewsForApp = mDailyCappingData.getViewsForApp(ad.getApp().getId());
									long nCurViewsForCampaign = mAllTimeCappingData.getViewsForCampaign(nCampaignId);
									// The all-time limit per campaign when the ad unit defines
									// none for it.
									int nAllTimeMaxForCampaign = 6;
									try
									{
										Integer nAppId = Long.valueOf(ad.getApp().getId()).intValue();
										if (adUnit.getCapping().getApps().containsKey(nAppId)) {
											// Daily capping for app				
											nDailyMaxForApp = adUnit.getCapping().getApps().get(nAppId).getDaily();
										}
									}
									catch (Exception e) 
									{}
									
									try
									{
										if (adUnit.getCapping().getCampaigns().containsKey(nCampaignId))
										{
											nAllTimeMaxForCampaign = adUnit.getCapping().getCampaigns().get(nCampaignId).getAlltime();
										}
									}
									catch (Exception e)
									{}													

									// The app limit is checked before the campaign limit, so an ad
									// over both is reported as app-capped.
									if ((nDailyMaxForApp > 0) && (nCurViewsForApp >= nDailyMaxForApp)) {
										af_Log.d(CLASS_TAG, "reached daily capping for app " + ad.getApp().getId());
										moType = AFAdSDKMissedOpportunity.AFAdSDKMissedOpportunityCappingViewsAppidGlobal;
									} else if ((nAllTimeMaxForCampaign > 0) && (nCurViewsForCampaign >= nAllTimeMaxForCampaign)) {
										af_Log.d(CLASS_TAG, "reached all-time capping for campaign ID " + nCampaignId);
										moType = AFAdSDKMissedOpportunity.AFAdSDKMissedOpportunityCappingViewsCampaignidGlobal;
									} else {																					
										cappedAds.add(ad);
										nViewsForFormat++;																						
									}
								} else {
									moType = AFAdSDKMissedOpportunity.AFAdSDKMissedOpportunityCappingViewsFormatGlobal;
								}
								
								// Each dropped ad is reported with its app ID, campaign ID and
								// event format code, subject to the per-campaign de-duplication in
								// addMissedOpportunityForType.
								if (moType != AFAdSDKMissedOpportunity.AFAdSDKMissedOpportunityNone)
								{
									Map<String,String> params = new HashMap<String,String>();
									params.put("target_app_id", Long.valueOf(ad.getApp().getId()).toString());
									params.put("campaign_id", Long.valueOf(ad.getUid()).toString());
									params.put("ad_format", Integer.valueOf(AFUtils.getEventAdFormat(forType)).toString());
									addMissedOpportunityForType(moType, params);
								}
							}
						}
						af_Log.d(CLASS_TAG, "capping enabled, return " + cappedAds.size() + "/" + ads.size() + " ads");
						return cappedAds;
					}
				} catch (Exception e) {
					// Any exception while reading capping data, such as a missing capping section,
					// falls through to returning the input unfiltered.
					af_Log.d(CLASS_TAG, "exception getting capping data");
				}
			}
		}
		af_Log.d(CLASS_TAG, "capping disabled, return " + ads.size() + " ads");

		return ads;
	}
	
	/**
	 * Drops ads whose package is already installed, detected by getPackageInfo succeeding. The
	 * filter depends on mIsCappingEnabled, so debug mode turns it off as well and the input queue
	 * itself is returned. A null queue stays null.
	 */
	Queue<Ad> filterInstalledApps(Queue<Ad> ads) {
		if (ads == null) {
			af_Log.d(CLASS_TAG, "filterInstalledApps: null ad queue");
			return null;
		}
		if (mIsCappingEnabled) {
			Queue<Ad> filteredAds = new ConcurrentLinkedQueue<Ad>();
			Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			PackageManager pm = mContext.getPackageManager();
			PackageInfo info = null;
			
			
			for (Ad ad : ads) {
				try {
					info = pm.getPackageInfo(ad.getApp().getPkgName(), PackageManager.GET_META_DATA);
				}
				catch (Exception e) 
				{
					info = null;
				}
				// A lookup that throws, e.g. for an unknown package name, counts as not installed
				// and keeps the ad.
				if (info == null) {
					filteredAds.add(ad);
				} else {
					af_Log.d(CLASS_TAG, "filter ad for already installed app " + ad.getApp().getId() + ", package is " + ad.getApp().getPkgName());
				}
			}
			af_Log.d(CLASS_TAG, "filtering enabled, return " + filteredAds.size() + "/" + ads.size() + " ads");
			return filteredAds;
		}
		af_Log.d(CLASS_TAG, "filtering disabled, return " + ads.size() + " ads");
		return ads;
	}
	
	/**
	 * Replays queued modal requests after a download. Each request's capped and filtered matches
	 * are appended to matchingModalAds and counted in the return value. When no modal ad is
	 * showing and none waits on images, the head of matchingModalAds is taken and counted as a
	 * view. It is displayed if its screenshot is cached; otherwise it is parked in
	 * adsWaitingOnImage for an image listener. At most one ad is shown or waiting across the
	 * replay, since either state blocks the rest.
	 */
	int processPendingAdRequestsInQueue(){
		af_Log.d(CLASS_TAG, "About to process " + adRequestQueue.size() + " ad requests.");
		Ad ad;
		int countNAdsReady = 0;
		
		int nAdRequests = 0;
		while(!adRequestQueue.isEmpty()){
			AFAdRequest adReq = adRequestQueue.remove();
			adReq.setReqStatus(AFAdRequest.AFAdSDKRequestStatus.DEQUEUED);
			af_Log.d(CLASS_TAG, "Treating pending ad request " + (nAdRequests + 1) + " from queue and finding matching ads of type " + adReq.getFlatType().name());
			Queue<Ad> adMatches = filterInstalledApps(applyCapping(adUnit.findMatchingAds(adReq), adReq.getFlatType()));
			if(adMatches != null){
				af_Log.d(CLASS_TAG, "Found adMatches hashset of size=" + adMatches.size());
				for(Iterator<Ad> iterator = adMatches.iterator(); iterator.hasNext(); ) {
					ad = iterator.next();
					af_Log.d(CLASS_TAG, "Adding matching ad to matching ads queue " + ad.toString());
					matchingModalAds.add(ad);
					countNAdsReady++;
				}
			}
			nAdRequests++;
			adReq.setReqStatus(AFAdRequest.AFAdSDKRequestStatus.DEQUEUED);
			
            // If the ad was eventually available, we need to immediately start fetching its assets
            // to have them ready on the screen (need to synchronize this part as it takes a short while to execute enough code to laod the images)
            synchronized(this) {
            	// Pick ad to display next.
            	boolean bDisplayAd = 
            		(isModalAdDisplayingNow() == false) &&
            		(adsWaitingOnImage.isEmpty()) &&
            		(!matchingModalAds.isEmpty());

            	if (bDisplayAd) {
                    Bitmap iconBitmap = null;
					Bitmap screenshotBitmap = null;
        			ad = matchingModalAds.remove();

            		// Views are counted before the display attempt, so an ad that waits on images
            		// and then fails still counts against capping.
            		mDailyCappingData.addViewForFlatAdType(adReq.getFlatType());
            		mDailyCappingData.addViewForApp(ad.getApp().getId());
            		mAllTimeCappingData.addViewForCampaign(ad.getUid());
            		saveCapping();

					try
					{
						int nScreenshots = ad.getApp().getScreenShotURLs().size();
						if (nScreenshots > 0) {
							// The chosen listener decides which modal type the image callback
							// displays when the download finishes.
							requestAdImageBitmaps(ad, 
											  adReq.getFlatType() == Ad.AFFlatAdType.AFFlatAdTypeUraMaki ? 
										      m_uraMakiAdImageRequestListener : m_sushiAdImageRequestListener);
							String screenshotURL = ad.getApp().getScreenShotURLs().get(0);
							screenshotBitmap = getAdImageBitmap(ad, screenshotURL);
							String iconURL = ad.getApp().getIconURL();
							iconBitmap = getAdImageBitmap(ad, iconURL);
						}
					}
					catch (Exception e)
					{

					}

                    // A cached screenshot is enough to display; the icon may still be null.
                    if (screenshotBitmap != null) {
        				handleMissedOpportunitiesWithResult(true,"processPendingAdRequestsInQueue");
                        attemptModalAdDisplay(mContext, ad, iconBitmap, screenshotBitmap, adReq.getFlatType());
                    } else {
                        adsWaitingOnImage.add(ad);
                    }
            	} 
            }
	        
			adReq.setReqStatus(AFAdRequest.AFAdSDKRequestStatus.TREATED);
		}
		
		return countNAdsReady;
	}
	
	///////////////////////////////////////////////////////
	// ANALYTICS
	///////////////////////////////////////////////////////
	static final int MAX_EVENTS_PER_PAYLOAD = 30;	
	/**
	 * Period of the executor that onStart creates for publishEvents and
	 * publishMissedOpportunities.
	 */
	static final int ADEVENTS_PUBLISH_INTERVAL_SECONDS = 15;
	/**
	 * Period of the install-verifying executor; each pass sends at most one install.
	 */
	static final int APPINSTALLS_VERIFY_INTERVAL_SECONDS = 45;
	/**
	 * Delay before a missed ad opportunity is flagged; a successful opportunity within this delay
	 * cancels the report.
	 */
	static final int GLOBAL_MISSED_OPPORTUNITY_SECONDS = 10;
	/**
	 * Missed-opportunity events per request, the role MAX_EVENTS_PER_PAYLOAD plays for ad events.
	 */
	static final int MAX_MISSED_OPPORTUNITIES_PER_PAYLOAD = 10;
	
	// Capping and missed opportunities are disabled in debug mode.
	boolean mIsCappingEnabled = true;
	boolean mAreMissedOpportunitiesTracked = true;
	/**
	 * Limits the global missed opportunity to one report per session; onStop clears it.
	 */
	boolean mGlobalMissedOpportunityReported = false;
	/**
	 * Set by onStop when it cancelled a pending report timer, so that onStart reschedules it.
	 */
	boolean mGlobalMissedOpportunityTimerSuspended = false;
	Timer mGlobalMissedOpportunityTimer;
	/**
	 * Per-day view counters by flat type and by app, persisted in capping.ser together with the
	 * all-time counters.
	 */
	DailyCappingData mDailyCappingData = new DailyCappingData();
	/**
	 * All-time view counters per campaign.
	 */
	AllTimeCappingData mAllTimeCappingData = new AllTimeCappingData();
	/**
	 * Holds the pending, sending and global missed opportunities, the server's re-enable time and
	 * the last reported type per campaign, persisted in missedop.ser.
	 */
	MissedOpportunitiesData mMissedOpportunitiesData = new MissedOpportunitiesData();
	/**
	 * True while a send task runs; it keeps publishMissedOpportunities from starting a second one.
	 */
	boolean mIsSendingMissedOpportunitiesNow = false;
	
	// Currently pending events, not yet scheduled for publishing.
	List<TrackedEvent> mPendingEvents = new ArrayList<TrackedEvent>();
	// Currently scheduled events being published to the server.
	List<TrackedEvent> mSendingEvents = new ArrayList<TrackedEvent>();
	// Flag if we're publishing events right now.
	boolean mIsSendingEventsNow = false;
	// Timed runner enqueued on publishing events.
	ScheduledExecutorService mEventsPublisher;
	
	// Currently pending app installs, not yet scheduled for verifying.
	List<TrackedAppInstall> mPendingAppInstalls = new ArrayList<TrackedAppInstall>();
	// Currently scheduled app installs being verified on the server.
	List<TrackedAppInstall> mSendingAppInstalls = new ArrayList<TrackedAppInstall>();
	// Successfully reported app installs that we don't want to report again.
	List<TrackedAppInstall> mReportedAppInstalls = new ArrayList<TrackedAppInstall>();
	// Flag if we're verifying app installs right now.
	boolean mIsSendingAppInstalls = false;
	// Timed runner enqueued on verifying app installs.
	ScheduledExecutorService mAppInstallsVerifier;
	
	public boolean isCappingEnabled() {
		return mIsCappingEnabled;
	}

	/**
	 * Capping also switches installed-app filtering, which reads the same flag.
	 */
	public void enableCapping() {
		mIsCappingEnabled = true;
	}

	public void disableCapping() {
		mIsCappingEnabled = false;
	}
	
	/**
	 * Clears both counter sets and persists the reset at once.
	 */
	public void resetCapping() {
		mDailyCappingData.reset();
		mAllTimeCappingData.reset();
		saveCapping();
	}
	
	public boolean areMissedOpportunitiesEnabled() {
		return mAreMissedOpportunitiesTracked;
	}
	
	public void enableMissedOpportunities() {
		mAreMissedOpportunitiesTracked = true;
	}
	
	public void disableMissedOpportunities() {
		mAreMissedOpportunitiesTracked = false;
	}
	
	/**
	 * Reports the result of an ad opportunity. Success cancels any pending global report. A miss
	 * schedules one after GLOBAL_MISSED_OPPORTUNITY_SECONDS unless one was already reported this
	 * session, replacing a pending timer so the delay restarts. Does nothing while tracking is
	 * disabled.
	 */
	void handleMissedOpportunitiesWithResult(boolean hasAdToDisplay, String callSite) {
		synchronized (this) {
			if (mAreMissedOpportunitiesTracked) {
				if (hasAdToDisplay == true) {
					// Ad Opportunity is successful - no missed opportunity.
					af_Log.d(CLASS_TAG, callSite + ": global ad opportunity successful");
					if (mGlobalMissedOpportunityTimer != null) {
						mGlobalMissedOpportunityTimer.cancel();
						mGlobalMissedOpportunityTimer = null;
						af_Log.d(CLASS_TAG, "  cancel reporting global missed opportunity");
					}
				} else {
					// Ad Opportunity is missed. Schedule a "global" missed opportunity
					af_Log.d(CLASS_TAG, callSite + ": global ad opportunity missed");
					if (mGlobalMissedOpportunityReported) {
						af_Log.d(CLASS_TAG, "  already reported for this session");
					} else {
						af_Log.d(CLASS_TAG, "  schedule reporting");
						if (mGlobalMissedOpportunityTimer != null) mGlobalMissedOpportunityTimer.cancel();
						mGlobalMissedOpportunityTimer = new Timer();
						mGlobalMissedOpportunityTimer.schedule(new GlobalMissedOpportunityTimerTask(), GLOBAL_MISSED_OPPORTUNITY_SECONDS * 1000);
					}
				}
			}
		}
	}
	
	// Safe to call from timer
	public void addGlobalMissedOpportunity()
	{
		// Flags the single global missed opportunity for the session and persists it;
		// publishMissedOpportunities sends it with the next request.
		synchronized (this) {
			if (!mGlobalMissedOpportunityReported) {
				af_Log.d(CLASS_TAG, "flag global missed opportunity");
				mGlobalMissedOpportunityReported = true;
				mMissedOpportunitiesData.mGlobalMissedOpportunity = true;
				saveMissedOpportunities();
			}
		}
	}
	
	// Safe to call from timer
	public void addMissedOpportunityForType(AFAdSDKMissedOpportunity type, Map<String,String> params) {
		// Queues a granular missed opportunity unless the server has paused reporting or the same
		// type was last reported for this campaign. The pause lasts until mReenableTime, in
		// seconds since the epoch, and the first call after it clears the pause. A different type
		// for the same campaign is queued and replaces the remembered type, so alternating types
		// are each reported.
		synchronized (this) {
			af_Log.d(CLASS_TAG, "granular missed opportunity, type: " + type + ", params: " + params);
			// check if reporting this type is currently enabled.
			if (mMissedOpportunitiesData.mReenableTime != 0) {
				long time = System.currentTimeMillis() / 1000;
				if (time < mMissedOpportunitiesData.mReenableTime) {
					af_Log.d(CLASS_TAG, "  reporting disabled by server for " + (mMissedOpportunitiesData.mReenableTime - time) + " seconds");
					return;
				} else {
					mMissedOpportunitiesData.mReenableTime = 0;
					saveMissedOpportunities();
					af_Log.d(CLASS_TAG, "  reporting re-enabled");
				}
			}
			
			if (params == null || params.get("campaign_id") == null) {
				af_Log.d(CLASS_TAG, "  missing campaign_id, not reporting");
			} else {
				// check if the same type was already reported for this campaign.
				if (mMissedOpportunitiesData.mLastTypeForCampaign.containsKey(params.get("campaign_id")) &&
					mMissedOpportunitiesData.mLastTypeForCampaign.get(params.get("campaign_id")) == type) {
					af_Log.d(CLASS_TAG, "  already reported for campaign_id " + params.get("campaign_id") + " and type " + type.toString());
				} else {
					mMissedOpportunitiesData.mLastTypeForCampaign.put(params.get("campaign_id"), type);
					af_Log.d(CLASS_TAG, "  enqueue for reporting");
					mMissedOpportunitiesData.mPendingMissedOpportunities.add(new TrackedEvent(type.value(), params));
					saveMissedOpportunities();
				}			
			}
		}
	}
	
	/**
	 * Replaces the in-memory data with the object from missedop.ser. A missing file keeps the
	 * current object, and any other failure is logged and also keeps it. init runs this before
	 * anything is tracked.
	 */
	void loadMissedOpportunities()
	{
		synchronized (this) {
			af_Log.d(CLASS_TAG, "reload missed opportunities data");
			if (mContext != null) {
				try {
					FileInputStream fis = mContext.openFileInput("missedop.ser");
					ObjectInputStream ois = new ObjectInputStream(fis);
					mMissedOpportunitiesData = (MissedOpportunitiesData) ois.readObject();
					ois.close();
					
					mMissedOpportunitiesData.check();
					
					af_Log.d(CLASS_TAG, "reloaded missed opportunities data");
				} catch (FileNotFoundException e) {
					af_Log.d(CLASS_TAG, "no missed opportunities data stored");
				} catch (Exception e) {
					af_Log.d(CLASS_TAG, "exception loading missed opportunities data: " + e.toString());
					e.printStackTrace();
				}
			} else {
				af_Log.d(CLASS_TAG, "context is null, not reloading events and app installs");
			}
		}
	}
	
	/**
	 * Rewrites the whole missed-opportunity object after each change; errors are only logged.
	 */
	void saveMissedOpportunities()
	{
		synchronized (this) {
			if (mContext != null) {
				try {
					FileOutputStream fos = mContext.openFileOutput("missedop.ser", Context.MODE_PRIVATE);
					ObjectOutputStream oos = new ObjectOutputStream(fos);
					oos.writeObject(mMissedOpportunitiesData);
					oos.close();
					af_Log.d(CLASS_TAG, "saved missed opportunities data");
				} catch (Exception e) {
					af_Log.d(CLASS_TAG, "exception saving missed opportunities data: " + e.toString());
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Starts one send task when online and none is running. A sending batch left from a failed
	 * attempt is resent as it is; only when that list is empty do up to 10 pending events move
	 * into it, e.g. 25 pending leave 15. The global flag alone is also enough to send. State is
	 * saved before the task starts.
	 */
	void publishMissedOpportunities()
	{
		synchronized (this) {
			if (mContext != null && AFNetwork.checkInternetConnection(mContext)) {
				if (!mIsSendingMissedOpportunitiesNow) {
					if (mMissedOpportunitiesData.mSendingMissedOpportunities.isEmpty()) {
						for (int i = 0; !mMissedOpportunitiesData.mPendingMissedOpportunities.isEmpty() && i < MAX_MISSED_OPPORTUNITIES_PER_PAYLOAD; ++i) {
							TrackedEvent ev = mMissedOpportunitiesData.mPendingMissedOpportunities.get(0);
							mMissedOpportunitiesData.mPendingMissedOpportunities.remove(0);
							mMissedOpportunitiesData.mSendingMissedOpportunities.add(ev);
						}
					}
					if (!mMissedOpportunitiesData.mSendingMissedOpportunities.isEmpty() || mMissedOpportunitiesData.mGlobalMissedOpportunity) {
						saveMissedOpportunities();
						af_Log.d(CLASS_TAG, "start task to send missed opportunities");
						mIsSendingMissedOpportunitiesNow = true;
						new sendMissedOpportunitiesAsyncTask().execute();
						
					}
				}
			}
		}
	}

	// Safe to call from dispatch
	public void trackEvent(int nEventType, Map<String,String> parameters)
	{
		// Appends the event and saves both event lists at once; publishEvents picks it up on the
		// next executor pass.
		af_Log.d(CLASS_TAG, "track event "+nEventType+", parameters: "+parameters);
		synchronized (this) {
			// Enqueue event.
			mPendingEvents.add(new TrackedEvent(nEventType, parameters));
			// Save auto-publish to file.
			saveEvents();
		}
	}
	
	// Safe to call from dispatch
	public void trackAppInstall(long appId, String appPackageName)
	{
		// Queues an install for verification unless the same package name was already reported;
		// pending duplicates are not checked here, and verifyAppInstalls handles them.
		af_Log.d(CLASS_TAG, "track install of " + appPackageName);
		synchronized (this) {
			boolean bAlreadyInstalled = false;
			for (int i = 0; i < mReportedAppInstalls.size(); ++i) {
				try {
					TrackedAppInstall reportedApp = mReportedAppInstalls.get(i);
					if (reportedApp.getAppPackageName().equals(appPackageName))
						bAlreadyInstalled = true;
				} catch (Exception e) {
				}
			}
			if (!bAlreadyInstalled) {
				// Enqueue event.
				mPendingAppInstalls.add(new TrackedAppInstall(appId, appPackageName));
				// Save auto-publish to file.
				saveEvents();
			} else {
				af_Log.d(CLASS_TAG, "app " + appPackageName + " already reported as installed");
			}
		}		
	}
	
	/**
	 * Restores pending and sending events from events.ser and tracked installs from trkapps.ser,
	 * reading each file's lists in the order saveEvents writes them. The files are independent: a
	 * missing or unreadable one keeps the current lists.
	 */
	void loadEvents()
	{
		synchronized (this) {
			af_Log.d(CLASS_TAG, "reload pending events and app installs");
			if (mContext != null) {
				try {
					FileInputStream fis = mContext.openFileInput("events.ser");
					try {
					ObjectInputStream ois = new ObjectInputStream(fis);
					// Unchecked casts: the file must hold the two lists in the order saveEvents
					// writes them.
					mPendingEvents = (List<TrackedEvent>) ois.readObject();
					mSendingEvents = (List<TrackedEvent>) ois.readObject();
					ois.close();
					} finally {
						fis.close();
					}
				} catch (FileNotFoundException e) {
					af_Log.d(CLASS_TAG, "no events stored");
				} catch (Exception e) {
					af_Log.d(CLASS_TAG, "exception loading events: " + e.toString());
					e.printStackTrace();
				}
				try {
					FileInputStream fis = mContext.openFileInput("trkapps.ser");
					ObjectInputStream ois = new ObjectInputStream(fis);
					mPendingAppInstalls = (List<TrackedAppInstall>) ois.readObject();
					mSendingAppInstalls = (List<TrackedAppInstall>) ois.readObject();
					mReportedAppInstalls = (List<TrackedAppInstall>) ois.readObject();
					ois.close();
				} catch (FileNotFoundException e) {
					af_Log.d(CLASS_TAG, "no tracked apps stored");
				} catch (Exception e) {
					af_Log.d(CLASS_TAG, "exception loading tracked app installs: " + e.toString());
					e.printStackTrace();
				}
				af_Log.d(CLASS_TAG, "reloaded " + mPendingEvents.size() + " pending events");
				af_Log.d(CLASS_TAG, "reloaded " + mSendingEvents.size() + " sending events");
				af_Log.d(CLASS_TAG, "reloaded " + mPendingAppInstalls.size() + " pending installs");
				af_Log.d(CLASS_TAG, "reloaded " + mSendingAppInstalls.size() + " sending installs");
				af_Log.d(CLASS_TAG, "reloaded " + mReportedAppInstalls.size() + " reported installs");
			} else {
				af_Log.d(CLASS_TAG, "context is null, not reloading events and app installs");
			}
		}
	}
	
	/**
	 * Writes both files in full after every change; the object order here must match loadEvents.
	 */
	void saveEvents()
	{
		synchronized (this) {
			if (mContext != null) {
				try {
					FileOutputStream fos = mContext.openFileOutput("events.ser", Context.MODE_PRIVATE);
					ObjectOutputStream oos = new ObjectOutputStream(fos);
					oos.writeObject(mPendingEvents);
					oos.writeObject(mSendingEvents);
					oos.close();
				} catch (Exception e) {
					af_Log.d(CLASS_TAG, "exception saving events: " + e.toString());
					e.printStackTrace();
				}
				try {
					FileOutputStream fos = mContext.openFileOutput("trkapps.ser", Context.MODE_PRIVATE);
					ObjectOutputStream oos = new ObjectOutputStream(fos);
					oos.writeObject(mPendingAppInstalls);
					oos.writeObject(mSendingAppInstalls);
					oos.writeObject(mReportedAppInstalls);
					oos.close();
				} catch (Exception e) {
					af_Log.d(CLASS_TAG, "exception saving tracked app installs: " + e.toString());
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Reads the daily and then the all-time counters from capping.ser, the order saveCapping
	 * writes them.
	 */
	void loadCapping()
	{
		synchronized (this) {
			af_Log.d(CLASS_TAG, "reload capping data");
			if (mContext != null) {
				try {
					FileInputStream fis = mContext.openFileInput("capping.ser");
					ObjectInputStream ois = new ObjectInputStream(fis);
					mDailyCappingData = (DailyCappingData) ois.readObject();
					mAllTimeCappingData = (AllTimeCappingData) ois.readObject();
					ois.close();
					
					mDailyCappingData.check();
					mAllTimeCappingData.check();
					
					af_Log.d(CLASS_TAG, "reloaded capping data");
				} catch (FileNotFoundException e) {
					af_Log.d(CLASS_TAG, "no capping data stored");
				} catch (Exception e) {
					af_Log.d(CLASS_TAG, "exception loading capping data: " + e.toString());
					e.printStackTrace();
				}
			} else {
				af_Log.d(CLASS_TAG, "context is null, not reloading events and app installs");
			}
		}
	}

	/**
	 * Called after every counted view, so the capping counters survive restarts.
	 */
	void saveCapping()
	{
		synchronized (this) {
			if (mContext != null) {
				try {
					FileOutputStream fos = mContext.openFileOutput("capping.ser", Context.MODE_PRIVATE);
					try {
					ObjectOutputStream oos = new ObjectOutputStream(fos);
					oos.writeObject(mDailyCappingData);
					oos.writeObject(mAllTimeCappingData);
					oos.close();
					} finally {
						fos.close();
					}
					af_Log.d(CLASS_TAG, "saved capping data");
				} catch (Exception e) {
					af_Log.d(CLASS_TAG, "exception saving capping data: " + e.toString());
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Batches ad events the way publishMissedOpportunities batches its events, with up to 30 per
	 * request. A leftover sending batch is resent before any pending event moves, e.g. 45 pending
	 * send 30 now and 15 on a later pass.
	 */
	public void publishEvents()
	{
		synchronized (this) {
			if (mContext != null && AFNetwork.checkInternetConnection(mContext)) {
				if (!mIsSendingEventsNow) {
					if (mSendingEvents.isEmpty()) {
						for (int i = 0; !mPendingEvents.isEmpty() && i < MAX_EVENTS_PER_PAYLOAD; ++i) {
							TrackedEvent ev = mPendingEvents.get(0);
							mPendingEvents.remove(0);
							mSendingEvents.add(ev);
						}
					}
					if (!mSendingEvents.isEmpty()) {
						saveEvents();
						mIsSendingEventsNow = true;
						new sendAdEventsAsyncTask().execute();
					}
				}
			}
		}
	}
	
	/**
	 * Moves at most one pending install whose package is now present into the sending list, then
	 * starts the send task. Installs still missing stay pending; installed ones already reported
	 * are dropped from pending without being sent.
	 */
	public void verifyAppInstalls()
	{
		synchronized (this) {
			af_Log.d(CLASS_TAG, "verify app installs");
			if (mContext != null && AFNetwork.checkInternetConnection(mContext)) {
				if (!mIsSendingAppInstalls) {
					if (mSendingAppInstalls.isEmpty()) {
						// Only send one app install per server call.
						// For now, we also only send one app install per app - prevents new callback after app uninstalled.
						PackageManager pm = mContext.getPackageManager();
						// The loop stops as soon as one install is in the sending list.
						for (int i = 0; i < mPendingAppInstalls.size() && mSendingAppInstalls.isEmpty(); ++i) {
							try {
								TrackedAppInstall pendingApp = mPendingAppInstalls.get(i);
								PackageInfo info = null;
								
								try {
									info = pm.getPackageInfo(pendingApp.getAppPackageName(), PackageManager.GET_META_DATA);
								}
								catch (Exception e) 
								{}
								if (info != null) {
									af_Log.e(CLASS_TAG, " app package installed: " + pendingApp.getAppPackageName());
									// Removed from pending whether or not it is then sent.
									mPendingAppInstalls.remove(i);
									boolean bAlreadyReported = false;
									for (int j = 0; !bAlreadyReported && j < mReportedAppInstalls.size(); ++j) {
										try {
											TrackedAppInstall reportedApp = mReportedAppInstalls.get(j);
											if (reportedApp.getAppPackageName().equals(pendingApp.getAppPackageName()))
												bAlreadyReported = true;
										} catch (Exception e) {
										}
									}
									if (!bAlreadyReported) {
										mSendingAppInstalls.add(pendingApp);
									} else {
										af_Log.e(CLASS_TAG, "  already reported");
									}
								}
							} catch (Exception e) {
							}
						}
					}
					if (!mSendingAppInstalls.isEmpty()) {
						saveEvents();
						mIsSendingAppInstalls = true;
						new sendAppInstallsAsyncTask().execute();
					}
				}
			}
		}
	}
	
	/**
	 * Fires once after the delay, clears the timer field and flags the global missed opportunity.
	 */
	class GlobalMissedOpportunityTimerTask extends TimerTask
	{
		public void run()
		{
			if (mGlobalMissedOpportunityTimer != null) {
				mGlobalMissedOpportunityTimer.cancel();
				mGlobalMissedOpportunityTimer = null;
			}
			addGlobalMissedOpportunity();
		}
	}
	
	/**
	 * Appends the device fields shared by the event and missed-opportunity payloads, recomputing
	 * the density bucket and the phone or tablet type the way generateURL does. A failure there
	 * leaves "phone" and "ldpi". The device ID is sent under both deviceid and idfa.
	 */
	List<NameValuePair> insertDeviceValues(List<NameValuePair> values)
	{
		String strDensity = "ldpi";
		String strDeviceType = "phone";
		
		try 
		{			
			WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
			if (wm != null)
			{
				Display display = wm.getDefaultDisplay();
				if (display != null)
				{
					DisplayMetrics dm = new DisplayMetrics();
					display.getMetrics(dm);
					switch(dm.densityDpi) {
					case DisplayMetrics.DENSITY_HIGH:
						strDensity = "hdpi";
						break;
					case DisplayMetrics.DENSITY_LOW:
						strDensity = "ldpi";
						break;
					case DisplayMetrics.DENSITY_MEDIUM:
						strDensity = "mdpi";
						break;
					case 320:
						strDensity = "xhdpi";
						break;
					case 400:
						strDensity = "400";
						break;
					case 480:
						strDensity = "xxhdpi";
						break;
					case 640:
						strDensity = "xxxhdpi";
						break;
					case DisplayMetrics.DENSITY_TV:
						strDensity = "tv";
						break;
					}
					
					// A tablet has a screen diagonal of at least 6.5 inches
					// (and only when landscape ads are allowed).
					double xInches = Math.pow(dm.widthPixels/dm.xdpi,2);
				    double yInches = Math.pow(dm.heightPixels/dm.ydpi,2); 
				    Double fInches = Math.sqrt(xInches+yInches);
					
				    if (fInches >= 6.5 && AFUtils.areLandscapeAdsAllowed())
				    	strDeviceType = "tablet";
				}
			}
		}
		catch (Exception e)
		{
			
		}
        
		values.add(new BasicNameValuePair("platform","android"));
		values.add(new BasicNameValuePair("d_m",Build.MANUFACTURER + ";" + Build.MODEL));
		values.add(new BasicNameValuePair("d_n",strDeviceType + ";" + strDensity));
		values.add(new BasicNameValuePair("d_o",Build.VERSION.RELEASE));
		values.add(new BasicNameValuePair("deviceid", mDeviceUUID));
		values.add(new BasicNameValuePair("idfa", mDeviceUUID));
		values.add(new BasicNameValuePair("sdktoken", getAPIKey()));
		values.add(new BasicNameValuePair("sdkversion", "2.3.5"));
		return values;
	}
	
	/**
	 * Posts the current sending batch as JSON and clears it only on an ACK reply; any other reply
	 * leaves it to be resent on the next publish. The payload is built under the instance lock,
	 * but the network call runs outside it.
	 */
	public class sendAdEventsAsyncTask extends AsyncTask<Object, Void, Void>
	{
		@Override
		protected Void doInBackground(Object... params) {
			try
			{
				List<NameValuePair> values = new ArrayList<NameValuePair>();
				synchronized (DefaultAFAdSDK.this) {
					if(mSendingEvents == null || mSendingEvents.isEmpty()) return null;
					
					values = insertDeviceValues(values);
					
					JSONArray jsonEvents = new JSONArray();
					// A packaging failure stops adding events, but the part already built is still
					// sent.
					try {
						long time = System.currentTimeMillis() / 1000;
						for (TrackedEvent trackedEvent : mSendingEvents) {
							JSONObject jsonEvent = new JSONObject();
							jsonEvent.put("e",trackedEvent.getEventType());
							// Age of the event: the current time in seconds minus its stored
							// timestamp.
							jsonEvent.put("t", time - trackedEvent.getTimestamp());
							jsonEvent.put("ta", trackedEvent.getParameters().get("target_app_id"));
							jsonEvent.put("campaignid", trackedEvent.getParameters().get("campaign_id"));
							jsonEvent.put("fmt", trackedEvent.getParameters().get("ad_format"));
							jsonEvents.put(jsonEvent);
						}
					} catch (Exception e) {
						af_Log.e(CLASS_TAG, "exception packaging ad event: " + e.toString());
					}        
					values.add(new BasicNameValuePair("events",jsonEvents.toString()));
				}
				af_Log.d(CLASS_TAG, "send ad events to webservice");
				String ret = af_Network.postRequest("https://events.adservice.example/ws/sdk/generic/v2/processevents.php", values);
				if (ret != null && !ret.equals("ACK")){
					af_Log.e(CLASS_TAG, "webservice responded: " + ret);
				}
				if (ret != null && ret.equals("ACK")) {
					synchronized (DefaultAFAdSDK.this) {
						mSendingEvents.clear();
						saveEvents();
						af_Log.d(CLASS_TAG, "ad events sent successfully");
					}
				}
				synchronized (DefaultAFAdSDK.this) {
					// Cleared whether or not the send succeeded, so the next executor pass can try
					// again.
					mIsSendingEventsNow = false;
				}
			}
			catch (RuntimeException e)
			{
				af_Log.e(CLASS_TAG, "exception publishing ad events: " + e.toString());
				
			}
			return null;
		}
	}
	
	/**
	 * Sends the global flag as mo=1 and the batch as JSON in mo_events, URL-encoded into a GET
	 * query. Success is an error value of 0 in the JSON reply; the batch and global flag are then
	 * cleared, and a positive dttl pauses granular reporting for that many seconds, e.g. 3600
	 * pauses it for an hour. Any other reply keeps everything for a retry.
	 */
	public class sendMissedOpportunitiesAsyncTask extends AsyncTask<Object, Void, Void>
	{
		@Override
		protected Void doInBackground(Object... params) {
			try
			{
				List<NameValuePair> values = new ArrayList<NameValuePair>();
				// Stays -1 unless the reply has an error field, so a reply without one counts as a
				// failure.
				int serverErrCode = -1;
				long dttl = 0;
				long time = System.currentTimeMillis() / 1000;
				synchronized (DefaultAFAdSDK.this) {
					if ((mMissedOpportunitiesData.mSendingMissedOpportunities == null || mMissedOpportunitiesData.mSendingMissedOpportunities.isEmpty())
						&& !mMissedOpportunitiesData.mGlobalMissedOpportunity) return null;
					
					values = insertDeviceValues(values);
					
					if (mMissedOpportunitiesData.mGlobalMissedOpportunity) {
						values.add(new BasicNameValuePair("mo", "1"));
					}
					
					if (mMissedOpportunitiesData.mSendingMissedOpportunities != null) {
						JSONArray jsonEvents = new JSONArray();
						try {
							for (TrackedEvent trackedEvent : mMissedOpportunitiesData.mSendingMissedOpportunities) {
								JSONObject jsonEvent = new JSONObject();
								jsonEvent.put("e",trackedEvent.getEventType());
								jsonEvent.put("t", time - trackedEvent.getTimestamp());
								jsonEvent.put("ta", trackedEvent.getParameters().get("target_app_id"));
								jsonEvent.put("ci", trackedEvent.getParameters().get("campaign_id"));
								jsonEvent.put("fmt", trackedEvent.getParameters().get("ad_format"));
								jsonEvents.put(jsonEvent);
							}
						} catch (Exception e) {
							af_Log.e(CLASS_TAG, "exception packaging ad event: " + e.toString());
						}        
						values.add(new BasicNameValuePair("mo_events",jsonEvents.toString()));
					}
				}
				String strParams = "";
				try {
					for (NameValuePair value : values) {
						// Each value is UTF-8 URL-encoded; an encoding failure ends the loop and
						// sends what was built so far.
						if (strParams.length() > 0) strParams += "&";
						strParams += (value.getName() + "=" + URLEncoder.encode(value.getValue(),"UTF-8"));
					}
				} catch (Exception e) {
				}
				af_Log.e(CLASS_TAG, "send missed opportunities to webservice");
				String ret = af_Network.getRequest("https://events.adservice.example/ws/adunit/ops.php?" + strParams);
				if (ret != null) {
					af_Log.e(CLASS_TAG, "webservice responded: " + ret);
				}
				if (ret != null) {
					try {
						// A reply that is not JSON leaves serverErrCode at -1, so the batch is
						// kept.
						JSONObject retJSon = new JSONObject(ret);
						if (retJSon.has("error"))
							serverErrCode = retJSon.getInt("error");
						if (retJSon.has("dttl"))
							dttl = retJSon.getLong("dttl");
						af_Log.d(CLASS_TAG, "webservice result: " + serverErrCode);
						if (dttl > 0) {
							af_Log.d(CLASS_TAG,"webservice missed opportunities disable ttl: " + dttl);
						}
					} catch (JSONException e) {
						af_Log.d(CLASS_TAG, "webservice is not sending correct JSON.");
					}
				}
				if (serverErrCode == 0) {
					synchronized (DefaultAFAdSDK.this) {
						if (dttl > 0) {
							mMissedOpportunitiesData.mReenableTime = time + dttl;
						}
						mMissedOpportunitiesData.mSendingMissedOpportunities.clear();
						mMissedOpportunitiesData.mGlobalMissedOpportunity = false;
						saveMissedOpportunities();
						af_Log.e(CLASS_TAG, "missed opportunities sent successfully");
					}
				}
				synchronized (DefaultAFAdSDK.this) {
					mIsSendingMissedOpportunitiesNow = false;
				}
			}
			catch (RuntimeException e)
			{
				af_Log.e(CLASS_TAG, "exception publishing missed opportunities: " + e.toString());
				
			}
			return null;
		}
	}
	
	/**
	 * Reports the first sending install by a GET carrying its app ID, the device ID and the device
	 * type and density. An OK reply moves the install to the reported list unless its package is
	 * already there. Any other reply only clears the busy flag, so verifyAppInstalls resends it
	 * later.
	 */
	public class sendAppInstallsAsyncTask extends AsyncTask<Object, Void, Void>
	{
		@Override
		protected Void doInBackground(Object... params) {
			try
			{
				String strDensity = "ldpi";
				String strDeviceType = "phone";
				
				try 
				{			
					WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
					if (wm != null)
					{
						Display display = wm.getDefaultDisplay();
						if (display != null)
						{
							DisplayMetrics dm = new DisplayMetrics();
							display.getMetrics(dm);
							switch(dm.densityDpi) {
							case DisplayMetrics.DENSITY_HIGH:
								strDensity = "hdpi";
								break;
							case DisplayMetrics.DENSITY_LOW:
								strDensity = "ldpi";
								break;
							case DisplayMetrics.DENSITY_MEDIUM:
								strDensity = "mdpi";
								break;
							case 320:
								strDensity = "xhdpi";
								break;
							case 400:
								strDensity = "400";
								break;
							case 480:
								strDensity = "xxhdpi";
								break;
							case 640:
								strDensity = "xxxhdpi";
								break;
							case DisplayMetrics.DENSITY_TV:
								strDensity = "tv";
								break;
							}
							
							// A tablet has a screen diagonal of at least 6.5 inches
							// (and only when landscape ads are allowed).
							double xInches = Math.pow(dm.widthPixels/dm.xdpi,2);
						    double yInches = Math.pow(dm.heightPixels/dm.ydpi,2); 
						    Double fInches = Math.sqrt(xInches+yInches);
							
						    if (fInches >= 6.5 && AFUtils.areLandscapeAdsAllowed())
						    	strDeviceType = "tablet";
						}
					}
				}
				catch (Exception e)
				{
					
				}
				
				String url;
				synchronized (DefaultAFAdSDK.this) {
					if(mSendingAppInstalls == null || mSendingAppInstalls.isEmpty()) return null;
					
					// The install callback requires at least the device UUID.
					url = "https://redirect.adservice.example/callback.php?source=sdk&auto=1&appid=" 
							+ mSendingAppInstalls.get(0).getAppId()
							+ "&" 
							+ "idfa=" + mDeviceUUID + "&"
							+ "d_n=" + strDeviceType + ";" + strDensity;  
				}
				af_Log.e(CLASS_TAG, "send app install to webservice");
				String ret = af_Network.getRequest(url);
				if (ret != null && !ret.equals("OK")){
					af_Log.e(CLASS_TAG, "webservice responded: " + ret);
				}
				if (ret != null && ret.equals("OK")) {
					synchronized (DefaultAFAdSDK.this) {
						// Make sure we don't add again...
						boolean bAlreadyListed = false;
						// Guards against a second reported entry for the same package.
						for (int i = 0; !bAlreadyListed && i < mReportedAppInstalls.size(); ++i) {
							try {
								TrackedAppInstall reportedApp = mReportedAppInstalls.get(i);
								if (reportedApp.getAppPackageName().equals(mSendingAppInstalls.get(0).getAppPackageName()))
									bAlreadyListed = true;
							} catch (Exception e) {
							}						
						}
						if (!bAlreadyListed) {
							mReportedAppInstalls.add(mSendingAppInstalls.get(0));
						}
						mSendingAppInstalls.remove(0);
						saveEvents();
						mIsSendingAppInstalls = false;
						af_Log.e(CLASS_TAG, "app installs sent successfully");
					}
				} else {
					synchronized (DefaultAFAdSDK.this) {
						mIsSendingAppInstalls = false;
						af_Log.e(CLASS_TAG, "error sending app installs, will retry");
					}
				}
			}
			catch (RuntimeException e)
			{
				af_Log.e(CLASS_TAG, "exception publishing app install: " + e.toString());
				
			}
			return null;
		}
	}
	
	///////////////////////////////////////////////////////
	// MODAL ADS (Sushi/Maki)
	///////////////////////////////////////////////////////
	public void onModalAdFinished(long nAppId)
	{
		// Ends a modal display: clears the flag, flushes the app's images if nothing else uses
		// them and prefetches the next modal ad through the factory's SDK instance, which must be
		// this class for the cast to hold.
		synchronized (this) {
			isModalAdDisplayingNow = false;
			
			// Flush modal ad assets from memory.
			flushAdImageBitmaps(nAppId);
			
			// Start fetching assets for the next modal ad (if any)
			((DefaultAFAdSDK) AFSDKFactory.getAFAdSDK()).cacheNextModalAdAssets();
		}
	}
	
	/**
	 * Image callbacks for Sushi modal ads. On success, the waiting ad for the request's app is
	 * displayed as Sushi. On failure, the ad returns to matchingModalAds, the request is dropped
	 * so the next attempt downloads again, and the failure is reported as internet not reachable.
	 * Callbacks for apps no longer in imageRequests are ignored.
	 */
	AFImageRequestEvents m_sushiAdImageRequestListener = new AFImageRequestEvents() {

		@Override
		public void onImageRequestSuccess(AFImageRequest request) {
			// get the ad ID from the request
            synchronized (this) {
				long appId = request.getAdAppId();
				if ((imageRequests.containsKey(Long.valueOf(appId).toString()) == true)){
					Ad ad = null;
	    			int nAdsWaiting = adsWaitingOnImage.size();
	    			for (int i = 0; i < nAdsWaiting; i++) {
	    				ad = adsWaitingOnImage.get(i);
	    				if (ad.getApp().getId() == request.getAdAppId()) {
	    					af_Log.d(CLASS_TAG, "image successfully downloaded for ad");
	
	    					// remove ad from adsWaitingOnImage
	    					adsWaitingOnImage.remove(ad);
							
							try {
		    					String iconURL = ad.getApp().getIconURL();
								Bitmap iconBitmap = request.getImageBitmapForUrl(iconURL);
								String screenshotURL  = ad.getApp().getScreenShotURLs().get(0);
								Bitmap screenshotBitmap = request.getImageBitmapForUrl(screenshotURL);
		    					attemptModalAdDisplay(mContext, ad, iconBitmap, screenshotBitmap, Ad.AFFlatAdType.AFFlatAdTypeSushi);
							} catch (Exception e) {
								af_Log.d(CLASS_TAG, "exception calling attemptModalAdDisplay for Sushi:" + e.toString());
							}
							// Only the first waiting ad for this app is handled.
							return;
    					}
	    			}
				}
            }
			
		}

		@Override
		public void onImageRequestFailure(AFImageRequest request) {
			// get the ad ID from the request
	        synchronized (this) {
	            long appId = request.getAdAppId();
	            if ((imageRequests.containsKey(Long.valueOf(appId).toString()) == true)) {
	                Ad ad = null;
	                int nAdsWaiting = adsWaitingOnImage.size();
	                for (int i = 0; i < nAdsWaiting; i++) {
	                    ad = adsWaitingOnImage.get(i);
	                    if (ad.getApp().getId() == request.getAdAppId()) {
	                        af_Log.d(CLASS_TAG, "failed to download image for modal ad, notify failure");
	
	                        // remove ad from adsWaitingOnImage
	                        adsWaitingOnImage.remove(ad);
	                        imageRequests.remove(Long.valueOf(appId).toString());
	
	                        // add ad to matchingModalAds
	                        matchingModalAds.add(ad);
	                        // Delegates hear of the failure only after the ad is back in
	                        // matchingModalAds, so a request made from the callback can pick it
	                        // again.
	                        if (adEventsDelegate != null)
	                        	adEventsDelegate.onModalAdFailedToDisplay(AFAdSDK.AFAdSDKError.AFSDKErrorCodeInternetNotReachable);
	
	                        for (AFAdSDKEventsDelegate curDelegate : adEventsDelegateList) {
	                            curDelegate.onModalAdFailedToDisplay(AFAdSDK.AFAdSDKError.AFSDKErrorCodeInternetNotReachable);
	                        }
	
	                        if (jniFeaturesEnabled)
	                            afadunitnative.onSdkEvent(5);
	                        return;
	                    }
	                }
	            }
	        }
			
		}	    	
    };
    
	/**
	 * Same flow as the Sushi listener, but a successful download displays the ad as Ura Maki.
	 */
	AFImageRequestEvents m_uraMakiAdImageRequestListener = new AFImageRequestEvents() {

		@Override
		public void onImageRequestSuccess(AFImageRequest request) {
			// get the ad ID from the request
            synchronized (this) {
				long appId = request.getAdAppId();
				if ((imageRequests.containsKey(Long.valueOf(appId).toString()) == true)){
					Ad ad = null;
	    			int nAdsWaiting = adsWaitingOnImage.size();
	    			for (int i = 0; i < nAdsWaiting; i++) {
	    				ad = adsWaitingOnImage.get(i);
	    				if (ad.getApp().getId() == request.getAdAppId()) {
	    					af_Log.d(CLASS_TAG, "image successfully downloaded for ad");
	
	    					// remove ad from adsWaitingOnImage
	    					adsWaitingOnImage.remove(ad);
							
							try {
		    					String iconURL = ad.getApp().getIconURL();
								Bitmap iconBitmap = request.getImageBitmapForUrl(iconURL);
								String screenshotURL  = ad.getApp().getScreenShotURLs().get(0);
								Bitmap screenshotBitmap = request.getImageBitmapForUrl(screenshotURL);
		    					attemptModalAdDisplay(mContext, ad, iconBitmap, screenshotBitmap, Ad.AFFlatAdType.AFFlatAdTypeUraMaki);
							} catch (Exception e) {
								af_Log.d(CLASS_TAG, "exception calling attemptModalAdDisplay for Ura Maki:" + e.toString());
							}
							return;
    					}
	    			}
				}
            }
			
		}

		@Override
		public void onImageRequestFailure(AFImageRequest request) {
			// get the ad ID from the request
	        synchronized (this) {
	            long appId = request.getAdAppId();
	            if ((imageRequests.containsKey(Long.valueOf(appId).toString()) == true)){
	                Ad ad = null;
	                int nAdsWaiting = adsWaitingOnImage.size();
	                for (int i = 0; i < nAdsWaiting; i++) {
	                    ad = adsWaitingOnImage.get(i);
	                    if (ad.getApp().getId() == request.getAdAppId()) {
	                        af_Log.d(CLASS_TAG, "failed to download image for modal ad, notify failure");
	
	                        // remove ad from adsWaitingOnImage
	                        adsWaitingOnImage.remove(ad);
	                        imageRequests.remove(Long.valueOf(appId).toString());
	
	                        // add ad to matchingModalAds
	                        matchingModalAds.add(ad);
	                        if (adEventsDelegate != null)
	                        	adEventsDelegate.onModalAdFailedToDisplay(AFAdSDK.AFAdSDKError.AFSDKErrorCodeInternetNotReachable);
	
	                        for (AFAdSDKEventsDelegate curDelegate : adEventsDelegateList) {
	                            curDelegate.onModalAdFailedToDisplay(AFAdSDK.AFAdSDKError.AFSDKErrorCodeInternetNotReachable);
	                        }
	
	                        if (jniFeaturesEnabled)
	                            afadunitnative.onSdkEvent(5);
	                        return;
	                    }
	                }
	            }
	        }
			
		}	    	
    };
	
    
    /**
     * Displays the ad as a modal view of the given flat ad type on the given activity.
     * @param c The activity context that the modal ad will be displayed on
     * @param adType The modal ad type (Sushi or Ura Maki)
     */
    void attemptModalAdDisplay(Context c, Ad ad, Bitmap iconBitmap, Bitmap screenshotBitmap, Ad.AFFlatAdType adType)
    {
        // Throws AFAdAlreadyDisplayedException while another modal ad is showing. The flag is set
        // under the lock before the view is posted to the UI thread, so a second call fails even
        // before the first view exists. c must be an Activity, since it is cast for runOnUiThread
        // and addContentView. Any other ad type only reports a bad-call failure.
        synchronized (this) {
			af_Log.d(CLASS_TAG, "attemptModalAdDisplay (" + adType + ")");	
			
			if(isModalAdDisplayingNow == true){
				throw new AFAdAlreadyDisplayedException();
			}
			af_Log.p(CLASS_TAG, "attemptModalAdDisplay: " + System.currentTimeMillis());	
			if(adType == Ad.AFFlatAdType.AFFlatAdTypeSushi){
				isModalAdDisplayingNow = true;
				
				final Bitmap finalBitmap = screenshotBitmap;
				final Context finalContext = c;
				final DefaultAFAdSDK sdk = this;
				((Activity)c).runOnUiThread(new Runnable() {

					@Override
					public void run() {
						FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

						// Created and attached on the UI thread as a full-size overlay.
						mModalSushiView = new AFSushiView(finalContext, ad, iconBitmap,finalBitmap, sdk);
						
						((Activity)finalContext).addContentView(mModalSushiView, params);
					}
				  });
				
				handleMissedOpportunitiesWithResult(true, "attemptModalAdDisplay");
			} else if(adType == Ad.AFFlatAdType.AFFlatAdTypeUraMaki){
				isModalAdDisplayingNow = true;
				
				final Bitmap finalBitmap = screenshotBitmap;
				final Context finalContext = c;
				final DefaultAFAdSDK sdk = this;
				((Activity)c).runOnUiThread(new Runnable() {

					@Override
					public void run() {
						FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

						mModalUraMakiView = new AFUraMakiView(finalContext, ad, iconBitmap, finalBitmap,sdk);
						
						((Activity)finalContext).addContentView(mModalUraMakiView, params);
					}
				  });

				handleMissedOpportunitiesWithResult(true, "attemptModalAdDisplay");
			}
			else
			{
				if (adEventsDelegate != null) 
		        {
		        	adEventsDelegate.onModalAdFailedToDisplay(AFAdSDK.AFAdSDKError.AFSDKErrorCodeAdvertisingBadCall);
		        }
		        for (AFAdSDKEventsDelegate curDelegate : adEventsDelegateList)
		        {
		        	curDelegate.onModalAdFailedToDisplay(AFAdSDK.AFAdSDKError.AFSDKErrorCodeAdvertisingBadCall);
		        }
		        if (jniFeaturesEnabled)
	        		afadunitnative.onSdkEvent(7);
			}
		}
    }
	
	// Requests an ad for the modal ad type
	public void requestModalAd(AFAdSDKModalType modalType, Context c)
	{
		// Throw exception if we're not trying to show a Sushi or Maki
		if ((modalType != AFAdSDKModalType.AFAdSDKModalTypeSushi) && (modalType != AFAdSDKModalType.AFAdSDKModalTypeUraMaki))
		{
			// An unsupported type is recorded as a missed opportunity before the exception is
			// thrown.
			handleMissedOpportunitiesWithResult(false, "requestModalAd");
			// Since we're violating some contract, we throw a RuntimeException
			throw new AfAdRequestBadCallException();
		}			
		
		// Matching always uses the Sushi flat type; modalType only decides the capping counter,
		// the image listener and the display type.
		AFAdRequest adRequest = new AFAdRequest(c).setFlatType(Ad.AFFlatAdType.AFFlatAdTypeSushi).setReqStatus(AFAdRequest.AFAdSDKRequestStatus.CREATED);
		Ad ad = null;
		
		// Before initialization, the request is queued for processPendingAdRequestsInQueue and the
		// call returns without an exception. When the SDK is initialized but no ads are loaded,
		// neither branch runs and the call also returns quietly.
		if(isInitialized() == false){
			// Defer ad display request AND add to adRequestQueue.
			adRequestQueue.add(adRequest);
			adRequest.setReqStatus(AFAdRequest.AFAdSDKRequestStatus.QUEUED);
			af_Log.d(CLASS_TAG, "ads not ready yet, request added to queue");
			handleMissedOpportunitiesWithResult(false, "requestModalAd");
		} else if (areAdsLoaded == true) 
		{
			af_Log.p(CLASS_TAG, "requestModalAd: " + System.currentTimeMillis());
			if((matchingModalAds == null) || (matchingModalAds.isEmpty()))
				matchingModalAds = filterInstalledApps(applyCapping(adUnit.findMatchingAds(adRequest), Ad.AFFlatAdType.AFFlatAdTypeSushi));
			// Removing the ad here commits to it; if its images fail later, the image listener
			// puts it back.
			if((matchingModalAds != null) && (!matchingModalAds.isEmpty()))
				ad = matchingModalAds.remove();
							
			adRequest.setReqStatus(AFAdRequest.AFAdSDKRequestStatus.DEQUEUED);
			
			if (ad != null)
			{
	            synchronized(this) {
					Bitmap iconBitmap = null;
					Bitmap screenshotBitmap = null;
	
					mDailyCappingData.addViewForFlatAdType(Ad.getFlatAdTypeForModalAd(modalType));
					mDailyCappingData.addViewForApp(ad.getApp().getId());
					mAllTimeCappingData.addViewForCampaign(ad.getUid());
					saveCapping();

					try
					{
						int nScreenshots = ad.getApp().getScreenShotURLs().size();
						if (nScreenshots > 0) {
							requestAdImageBitmaps(ad, 
							 Ad.getFlatAdTypeForModalAd(modalType) == Ad.AFFlatAdType.AFFlatAdTypeUraMaki ? 
						     m_uraMakiAdImageRequestListener : m_sushiAdImageRequestListener);
							String screenshotURL = ad.getApp().getScreenShotURLs().get(0);
							screenshotBitmap = getAdImageBitmap(ad, screenshotURL);
							String iconURL = ad.getApp().getIconURL();
							iconBitmap = getAdImageBitmap(ad, iconURL);
						}
					}
					catch (Exception e)
					{

					}
					
	            	if (screenshotBitmap != null) {
						af_Log.d(CLASS_TAG, "assets already downloaded, display now");
						handleMissedOpportunitiesWithResult(true, "requestModalAd");
						attemptModalAdDisplay(c, ad, iconBitmap, screenshotBitmap,Ad.getFlatAdTypeForModalAd(modalType));
	            	} else {
						af_Log.d(CLASS_TAG, "download ad assets");
	            		adsWaitingOnImage.add(ad);
	    				handleMissedOpportunitiesWithResult(false, "requestModalAd");
	            	}
	            }
			}
			adRequest.setReqStatus(AFAdRequest.AFAdSDKRequestStatus.TREATED);			
			
			// When capping and filtering leave no ad, AFNoAdException is thrown to the caller
			// after the miss is recorded.
			if(ad == null) {
				handleMissedOpportunitiesWithResult(false, "requestModalAd");
				throw new AFNoAdException();
			}
		}
	}
	
	/**
	 * Counts the matches for a Sushi request that are of the requested type after capping and
	 * installed-app filtering, without dequeuing anything. The result is recorded as a successful
	 * or missed opportunity, and applyCapping may also report the ads it drops.
	 */
	public boolean isAModalAdOfTypeAvailable(AFAdSDKModalType modalType)
	{
		boolean bAvailable = false;
		if (isInitialized() ==  true && areAdsLoaded == true && adUnit != null) 
		{
			int nAds = 0;
			Ad.AFFlatAdType flatType = Ad.getFlatAdTypeForModalAd(modalType);

			AFAdRequest adRequest = new AFAdRequest(mContext).setFlatType(Ad.getFlatAdTypeForModalAd(AFAdSDKModalType.AFAdSDKModalTypeSushi)).setReqStatus(AFAdRequest.AFAdSDKRequestStatus.CREATED);
			Queue<Ad> checkedModalAds = filterInstalledApps(applyCapping(adUnit.findMatchingAds(adRequest), adRequest.getFlatType()));
			if(checkedModalAds != null){
				for(Iterator<Ad> iterator = checkedModalAds.iterator(); iterator.hasNext(); ){
					Ad ad = iterator.next();
					if (ad.isAdFormatOfType(flatType)) nAds++;
				}
			}

			if (nAds != 0)
				bAvailable = true;
		}
		handleMissedOpportunitiesWithResult(bAvailable, "isAModalAdOfTypeAvailable");
		return bAvailable;
	}

	///////////////////////////////////////////////////////
	// #IN-STREAM ADS DISPLAY
	///////////////////////////////////////////////////////
	public int numberOfSashimiAdsAvailableForFormat(AFAdSDKSashimiFormat format)
	{
        // Counts in-stream ads of the format that survive capping and filtering, refilling
        // matchingInStreamAds from the ad unit when it is empty. An invalid format or a missing ad
        // unit gives 0, which is also recorded as a missed opportunity.
        synchronized(this) {
			int nAds = 0;
			Ad.AFFlatAdType flatType = Ad.getFlatAdTypeForInStreamAd(format);
			if (flatType != Ad.AFFlatAdType.AFFlatAdTypeInvalid && adUnit != null) {
				if((matchingInStreamAds == null) || (matchingInStreamAds.isEmpty())) {
					af_Log.d(CLASS_TAG, "refill in-stream ads");
					matchingInStreamAds = adUnit.getInStreamAds();
				}
				
				Queue<Ad> cappedAds = filterInstalledApps(applyCapping(matchingInStreamAds, flatType));
				for(Iterator<Ad> iterator = cappedAds.iterator(); iterator.hasNext(); ){
					Ad ad = iterator.next();
					if (ad.isAdFormatOfType(flatType)) nAds++;
				}
			}

			handleMissedOpportunitiesWithResult(nAds > 0, "numberOfSashimiAdsAvailableForFormat");
			return nAds;
		}
	}

	/**
	 * Starts the image download for an in-stream ad and moves the ad from the matching queue to
	 * adsWaitingOnImage, where m_inStreamAdImageRequestListener picks it up. Skipped before
	 * initialization or before ads are loaded.
	 */
	void requestAssetsForInStreamAd(Ad ad) {
		if (isInitialized() ==  true && areAdsLoaded == true && ad != null) {
			af_Log.d(CLASS_TAG, "fetch in-stream ad assets for app "+ad.getApp().getDisplayableTitle());

			// begin downloading the ad assets
            synchronized(this) {
				try
				{
					requestAdImageBitmaps(ad, m_inStreamAdImageRequestListener);
				}
				catch (Exception e)
				{

				}
            	 
    			af_Log.d(CLASS_TAG, "begin downloading ad assets for app "+ad.getApp().getDisplayableTitle());
    			matchingInStreamAds.remove(ad);
    			adsWaitingOnImage.add(ad);
            }
		}
	}
	
	/**
	 * On success, the waiting ad becomes displayed, and every active sashimi view for the same app
	 * receives the icon and first screenshot when both are cached. On failure, the ad returns to
	 * matchingInStreamAds and the request is dropped so a later attempt downloads again.
	 */
	AFImageRequestEvents m_inStreamAdImageRequestListener = new AFImageRequestEvents() {

    	public void onImageRequestSuccess(AFImageRequest request) {
    		// get the ad ID from the request
            synchronized (this) {
				long appId = request.getAdAppId();
				if ((imageRequests.containsKey(Long.valueOf(appId).toString()) == true)){
					Ad ad = null;
	    			int nAdsWaiting = adsWaitingOnImage.size();
	    			for (int i = 0; i < nAdsWaiting; i++) {
	    				ad = adsWaitingOnImage.get(i);
	    				if (ad.getApp().getId() == request.getAdAppId()) {
	    					af_Log.d(CLASS_TAG, "image successfully downloaded for ad");
	
	    					// remove ad from adsWaitingOnImage
	    					adsWaitingOnImage.remove(ad);
	    					af_Log.d(CLASS_TAG, "in-stream ad ready for app "+ad.getApp().getDisplayableTitle());
	    					
	    					displayedInStreamAds.add(ad);
							int nActiveSashimiViews = activeSashimiViews.size();
							for (int j = 0; j < nActiveSashimiViews; j++) {
								AFAdSDKSashimiView checkedView = activeSashimiViews.get(j);
								if (checkedView.getAdAppId() == request.getAdAppId()) {
									Bitmap iconBitmap = getAdImageBitmap(ad, ad.getApp().getIconURL());
									// An ad without screenshots yields null here, which skips the
									// view update below.
									Bitmap screenshotBitmap = ad.getApp().getScreenShotURLs().isEmpty() ? null : getAdImageBitmap(ad, ad.getApp().getScreenShotURLs().get(0));
									if (iconBitmap != null && screenshotBitmap != null) {
										af_Log.d(CLASS_TAG, "supply assets to ad for app "+ad.getApp().getDisplayableTitle());
										checkedView.onAssetsReceived(iconBitmap, screenshotBitmap);
									}
								}
							}
							handleMissedOpportunitiesWithResult(true,"onImageRequestSuccess");
							return;
	    				}
	    			}
				}
            }
    		
    	}
    	
    	public void onImageRequestFailure(AFImageRequest request) {
    		// get the ad ID from the request
            synchronized (this) {
				long appId = request.getAdAppId();
				if ((imageRequests.containsKey(Long.valueOf(appId).toString()) == true)){
					Ad ad = null;
	    			int nAdsWaiting = adsWaitingOnImage.size();
	    			for (int i = 0; i < nAdsWaiting; i++) {
	    				ad = adsWaitingOnImage.get(i);
	    				if (ad.getApp().getId() == request.getAdAppId()) {
	    					af_Log.d(CLASS_TAG, "failed to download image for in-stream ad");
	
	    					// remove ad from adsWaitingOnImage
	    					adsWaitingOnImage.remove(ad);
	    					imageRequests.remove(Long.valueOf(appId).toString());
	    					// add ad to matchingInStreamAds
	    					matchingInStreamAds.add(ad);
	    					return;
	    				}
	    			}	
				}
            }
    		
    	}
    };
	
    /**
     * Builds a view for the first capped, filtered in-stream ad of the format and counts its view
     * for capping at once. With both bitmaps cached, the ad moves to displayedInStreamAds and the
     * view is filled now; otherwise its download starts and the in-stream listener fills the view
     * later. Returns null for an invalid format, no ad unit or no match.
     */
    public AFAdSDKSashimiView sashimiViewForFormat(AFAdSDKSashimiFormat format, AFAdSizeProvider sizeProvider, Context c)
    {
        synchronized(this) {
			AFAdSDKSashimiView result = null;
			Ad.AFFlatAdType flatType = Ad.getFlatAdTypeForInStreamAd(format);
			if (flatType != Ad.AFFlatAdType.AFFlatAdTypeInvalid && adUnit != null) {
				if((matchingInStreamAds == null) || (matchingInStreamAds.isEmpty())) {
					af_Log.d(CLASS_TAG, "refill in-stream ads");
					matchingInStreamAds = adUnit.getInStreamAds();
				}

				Queue<Ad> cappedAds = filterInstalledApps(applyCapping(matchingInStreamAds, flatType));
				for(Iterator<Ad> iterator = cappedAds.iterator(); iterator.hasNext(); ){
					Ad ad = iterator.next();
					if (ad.isAdFormatOfType(flatType)) {
						Bitmap iconBitmap = getAdImageBitmap(ad, ad.getApp().getIconURL());
						Bitmap screenshotBitmap = ad.getApp().getScreenShotURLs().isEmpty() ? null : getAdImageBitmap(ad, ad.getApp().getScreenShotURLs().get(0));
						
						AFSashimiView sashimiView = new AFSashimiView(c, ad, sizeProvider);
						// Registered before its assets arrive so that the in-stream listener can
						// find it by app ID and flushAdImageBitmaps treats its images as in use.
						activeSashimiViews.add(sashimiView);
						
						sashimiView.setTitleText(ad.getApp().getDisplayableTitle());
						sashimiView.setCategoryText(ad.getApp().getCategory());
						sashimiView.setTaglineText(ad.getApp().getTagline());
						String strPrice = ad.getApp().getPrice();
						if (strPrice == null || strPrice.equalsIgnoreCase("0"))
							strPrice = AFUtils.getFreePriceText();
						sashimiView.setPriceText(strPrice);
						sashimiView.setAppDetails(ad.getApp().getId(), ad.getUid(), ad.getApp().getPkgName(), flatType, this);
						// Increase capping
						mDailyCappingData.addViewForFlatAdType(flatType);
						mDailyCappingData.addViewForApp(ad.getApp().getId());
						mAllTimeCappingData.addViewForCampaign(ad.getUid());
						saveCapping();

						if (iconBitmap != null && screenshotBitmap != null) {
							matchingInStreamAds.remove(ad);
							displayedInStreamAds.add(ad);
							// The gm variant gets the icon only, never a screenshot.
							if (flatType == Ad.AFFlatAdType.AFFlatAdTypeSashimi_gm) {
								sashimiView.onAssetsReceived(iconBitmap, null);
							} else {
								sashimiView.onAssetsReceived(iconBitmap, screenshotBitmap);
							}
							handleMissedOpportunitiesWithResult(true,"sashimiViewForFormat");
						} else {
							requestAssetsForInStreamAd(ad);
							handleMissedOpportunitiesWithResult(false,"sashimiViewForFormat");
						}
						result = sashimiView;
						break;
					}
				}
			}
			return result;
		}
	}
    
    /**
     * The same flow for a developer-supplied view class, which needs a public constructor taking
     * Context and AFAdSizeProvider and must be an AFAdSDKSashimiView; ads are matched as
     * Sashimi_c. Any exception, including a missing constructor or an ad with no screenshots,
     * gives null.
     */
    public AFAdSDKSashimiView sashimiViewForSubclass(Class<?> subclass, AFAdSizeProvider sizeProvider, Context c)
    {
        synchronized(this) {
			AFAdSDKSashimiView result = null;
			try {
	        	Constructor<?> ctor = subclass.getConstructor(new Class[] {Context.class, AFAdSizeProvider.class});
	        	if (ctor != null) {
	    			if((matchingInStreamAds == null) || (matchingInStreamAds.isEmpty())) {
	    				af_Log.d(CLASS_TAG, "refill in-stream ads");
	    				matchingInStreamAds = adUnit.getInStreamAds();
	    			}
	    			
	    			Queue<Ad> cappedAds = filterInstalledApps(applyCapping(matchingInStreamAds, Ad.AFFlatAdType.AFFlatAdTypeSashimi_c));
	    			boolean bAdFound = false;
	    			for(Iterator<Ad> iterator = cappedAds.iterator(); iterator.hasNext(); ){
	    				Ad ad = iterator.next();
	    				if (ad.isAdFormatOfType(Ad.AFFlatAdType.AFFlatAdTypeSashimi_c)) {
	    					Bitmap iconBitmap = getAdImageBitmap(ad, ad.getApp().getIconURL());
	    					Bitmap screenshotBitmap = getAdImageBitmap(ad, ad.getApp().getScreenShotURLs().get(0));
	    					bAdFound = true;

	    					AFAdSDKSashimiView sashimiView = (AFAdSDKSashimiView) ctor.newInstance(new Object[] {c, sizeProvider});
	    					activeSashimiViews.add(sashimiView);
	    					
	    					sashimiView.setTitleText(ad.getApp().getDisplayableTitle());
	    					sashimiView.setCategoryText(ad.getApp().getCategory());
	    					sashimiView.setTaglineText(ad.getApp().getTagline());
	    					String strPrice = ad.getApp().getPrice();
	    					if (strPrice == null || strPrice.equalsIgnoreCase("0"))
	    						strPrice = AFUtils.getFreePriceText();
	    					sashimiView.setPriceText(strPrice);
	    					sashimiView.setAppDetails(ad.getApp().getId(), ad.getUid(), ad.getApp().getPkgName(), Ad.AFFlatAdType.AFFlatAdTypeSashimi_c, this);
	    					// Increase capping
	    					mDailyCappingData.addViewForFlatAdType(Ad.AFFlatAdType.AFFlatAdTypeSashimi_c);
							mDailyCappingData.addViewForApp(ad.getApp().getId());
							mAllTimeCappingData.addViewForCampaign(ad.getUid());
							saveCapping();

	    					if (iconBitmap != null && screenshotBitmap != null) {
	    						matchingInStreamAds.remove(ad);
	    						displayedInStreamAds.add(ad);
	    						sashimiView.onAssetsReceived(iconBitmap, screenshotBitmap);
	    						handleMissedOpportunitiesWithResult(true,"sashimiViewForSubclass");
	    					} else {
	    						requestAssetsForInStreamAd(ad);
								handleMissedOpportunitiesWithResult(false,"sashimiViewForSubclass");
	    					}
	    					result = sashimiView;
	    					break;
	    				}
	    			}
	    			if (!bAdFound) {
	    				af_Log.d(CLASS_TAG, "sashimiViewForSubclass: no ad found for AFFlatAdType.AFFlatAdTypeSashimi_c");
	    			}					
	        	} else {
	        		af_Log.d(CLASS_TAG, "sashimiViewForSubclass: constructor not found");
	        	}
			} catch (Exception e) {
				af_Log.d(CLASS_TAG, "sashimiViewForSubclass: exception: " + e.toString());
				result = null;
			}
			return result;
		}
	}
    
    /**
     * Unregisters the view, tracks its dismissal, finishes and cleans it up, then drops the
     * matching displayed in-stream ad and flushes its images when nothing else uses them. Views
     * are matched by app ID, so the last listed view for that app is the one removed. Errors are
     * swallowed.
     */
    @Override
    public void releaseSashimiView(AFAdSDKSashimiView view)
    {
        synchronized(this) {
			if (view != null) {
				try {
					long nAppId = view.getAdAppId();
					AFAdSDKSashimiView releasedView = null;
					Ad releasedAd = null;
					// make sure the view is accounted for to track views and clicks
					for (AFAdSDKSashimiView checkedView : activeSashimiViews) {
						if (checkedView.getAdAppId() == nAppId) {
							releasedView = checkedView;
						}
					}
					// release the ad bitmaps
					if (releasedView != null) {
						af_Log.d(CLASS_TAG, "release view for AppID " + nAppId);
						activeSashimiViews.remove(releasedView);
					}

					view.trackDismissal(false);
		        	view.finish();
		        	view.internalCleanup();
		        	
					for (Ad ad : displayedInStreamAds) {
						if (ad.getApp().getId() == nAppId) {
							releasedAd = ad;
						}
					}
					
					if (releasedAd != null) {
						af_Log.d(CLASS_TAG, "release in-stream ad assets for AppID " + nAppId);
						displayedInStreamAds.remove(releasedAd);
						flushAdImageBitmaps(nAppId);
					}
				} catch (Exception e) {
					// Nothing to do here
				}				
			}
		}
	}
    
    public String extGetUserValue()
    {
    	return mExtUserValue;
    }
    
    public void extSetUserValue(String strUserValue)
    {
    	mExtUserValue = strUserValue;
    }
    
    /////////////////////////
    // NATIVE ADS
    /////////////////////////
    
    /** Use this to query the current number of native ads in the ad unit, policied for advertising and landscape. */
	public int numberOfNativeAdsAvailable()
    {
        // Counts native ads left after capping and filtering, refilling matchingNativeAds from the
        // ad unit when it is empty; a missing ad unit gives 0 and a recorded miss.
        synchronized(this) {
			int nAds = 0;
			if (adUnit != null) {
				if((matchingNativeAds == null) || (matchingNativeAds.isEmpty())) {
					af_Log.d(CLASS_TAG, "refill native ads");
					matchingNativeAds = adUnit.getNativeAds();
				}

				Queue<Ad> cappedAds = filterInstalledApps(applyCapping(matchingNativeAds, Ad.AFFlatAdType.AFFlatAdTypeNative));
				for(Iterator<Ad> iterator = cappedAds.iterator(); iterator.hasNext(); ){
					Ad ad = iterator.next();
					if (ad.isAdFormatOfType(Ad.AFFlatAdType.AFFlatAdTypeNative)) nAds++;
				}
			}

			handleMissedOpportunitiesWithResult(nAds > 0, "numberOfNativeAdsAvailable");
			return nAds;
		}
	}
    
    /**
     * Factory for creating a native ad instance from the next available native ad; returns null if there is none.
     */
    public AFNativeAd nativeAd(Context c)
	{
        // Takes the first capped, filtered native ad, counts its view, removes it from
        // matchingNativeAds and returns it wrapped; a null or "0" price shows the free text. A
        // missing ad unit makes the refill throw, which is caught and gives null.
        synchronized(this) {
			try {
				if((matchingNativeAds == null) || (matchingNativeAds.isEmpty())) {
					af_Log.d(CLASS_TAG, "refill native ads");
					matchingNativeAds = adUnit.getNativeAds();
				}

				Queue<Ad> cappedAds = filterInstalledApps(applyCapping(matchingNativeAds, Ad.AFFlatAdType.AFFlatAdTypeNative));
				boolean bAdFound = false;
				for(Iterator<Ad> iterator = cappedAds.iterator(); iterator.hasNext(); ){
					Ad ad = iterator.next();
					if (ad.isAdFormatOfType(Ad.AFFlatAdType.AFFlatAdTypeNative)) {
						bAdFound = true;
						AFNativeAd nativeAd = new AFNativeAd(c, ad);
						String strPrice = ad.getApp().getPrice();
						if (strPrice == null || strPrice.equalsIgnoreCase("0"))
							strPrice = AFUtils.getFreePriceText();
						nativeAd.setPriceText(strPrice);
						nativeAd.setAppDetails(ad.getApp().getId(), ad.getUid(), ad.getApp().getPkgName(), Ad.AFFlatAdType.AFFlatAdTypeNative, this);

						// Increase capping
						mDailyCappingData.addViewForFlatAdType(Ad.AFFlatAdType.AFFlatAdTypeNative);
						mDailyCappingData.addViewForApp(ad.getApp().getId());
						mAllTimeCappingData.addViewForCampaign(ad.getUid());
						saveCapping();

						matchingNativeAds.remove(ad);
						
						handleMissedOpportunitiesWithResult(true,"nativeAd");
						return nativeAd;
					}
				}
				if (!bAdFound) {
					af_Log.d(CLASS_TAG, "nativeAd: no ad found for AFFlatAdType.AFFlatAdTypeNative");
					return null;
				}					
			} catch (Exception e) {
				af_Log.d(CLASS_TAG, "nativeAd: exception: " + e.toString());
			}
			
			return null;
		}
	}
    
    /**
     * Contexts are keyed by getSimpleName, so a second instance of the same class replaces the
     * first, and unregistering either instance removes the entry.
     */
    public void registerContext(Context c)
    {
    	String contextName = c.getClass().getSimpleName();
    	m_appContexts.put(contextName, c);	
    }
    
    public void unRegisterContext(Context c)
    {
    	String contextName = c.getClass().getSimpleName();
    	m_appContexts.remove(contextName);	
    }
    
    /**
     * Null when no context of that simple class name is registered.
     */
    public Context getContext(String contextClassName)
    {
    	Context context = null;
    	try
    	{
    		context = m_appContexts.get(contextClassName);
    	}
    	catch (Exception e)
    	{
    		
    	}
    	
    	return context;
    }
    
    /////////////////////
    // EXT
    /////////////////////
    public void extEnableJNIFeatures()
    {
    	af_Log.d(CLASS_TAG, "enable JNI features");
    	// Turns on the native onSdkEvent notifications that accompany the delegate calls.
    	jniFeaturesEnabled = true;
    }
    
    public void extSetAPIKey(String strApiKey)
    {
    	setAPIKey(strApiKey);
    }
    
    public void extSetDebugModeEnabled(String strEnabled)
    {
    	// Only "0", in any letter case, disables; any other string, such as "1" or "yes", enables.
    	setDebugModeEnabled(!strEnabled.equalsIgnoreCase("0"));
    }
    
    public void extPrepare()
    {
    	// Uses the stored context, so setAppContext must be called first.
    	prepare(mContext);
    }
    
    public void reportSDKEventToJNI(int nSdkEvent)
    {
    	if (jniFeaturesEnabled)
    		afadunitnative.onSdkEvent(nSdkEvent);
    }
    
    /**
     * Returns 1 or 0 for callers that cannot take a boolean.
     */
    public Integer extAreAdsLoaded()
    {
    	return areAdsLoaded() ? 1 : 0;
    }
    
    public Integer extIsModalAdDisplayingNow()
    {
    	return isModalAdDisplayingNow() ? 1 : 0;
    }

    /**
     * An unknown type string gives 0 rather than an error.
     */
    public Integer extIsAModalAdOfTypeAvailable(String strModalAdType)
    {
    	synchronized (this) {
			Integer iResult = 0;
			
			if (strModalAdType.equalsIgnoreCase("AFAdSDKModalTypeSushi"))
				iResult  = isAModalAdOfTypeAvailable(AFAdSDK.AFAdSDKModalType.AFAdSDKModalTypeSushi) ? 1 : 0;
			else
				if (strModalAdType.equalsIgnoreCase("AFAdSDKModalTypeUraMaki"))
					iResult  = isAModalAdOfTypeAvailable(AFAdSDK.AFAdSDKModalType.AFAdSDKModalTypeUraMaki) ? 1 : 0;
			
	    	return iResult;
		}
	}

	// 0 = OK
    // -1 = Generic Error
    // -2 = SDK not initialized
    // -3 = No network
    // -5 = No ad available
    // -6 = Bad modal ad type
    // -7 = Ad already displayed
    public Integer extRequestModalAd(String strModalAdType)
    {
        // Checks initialization and context, then connectivity, then availability, in that order
        // of precedence: an uninitialized SDK that is offline returns -2, not -3. Checking
        // availability before requestModalAd keeps the no-ad exception from firing, and the
        // exceptions it can still throw map to -6, -7 or -1.
        synchronized(this) {
			if (isInitialized() && mContext != null) {
				if (AFNetwork.checkInternetConnection(mContext)) {
	            	try
	        		{
	            		if (strModalAdType.equalsIgnoreCase("AFAdSDKModalTypeSushi"))
	            		{
	    					if (isAModalAdOfTypeAvailable(AFAdSDK.AFAdSDKModalType.AFAdSDKModalTypeSushi)) {
	    						requestModalAd(AFAdSDK.AFAdSDKModalType.AFAdSDKModalTypeSushi, mContext);
	    						return 0;
	    					} else {
	    						// Ad not available
	    						return -5;
	    					}	            			
	            		} else if (strModalAdType.equalsIgnoreCase("AFAdSDKModalTypeUraMaki")) {
	    					if (isAModalAdOfTypeAvailable(AFAdSDK.AFAdSDKModalType.AFAdSDKModalTypeUraMaki)) {
	    						requestModalAd(AFAdSDK.AFAdSDKModalType.AFAdSDKModalTypeUraMaki, mContext);
	    						return 0;
	    					} else {
	    						// Ad not available
	    						return -5;
	    					}
	            		} else {
	            			// Bad modal ad type
	            			return -6;
	            		}
	        		} catch(AfAdRequestBadCallException e) {
	        			return -6;
	        		} catch(AFAdAlreadyDisplayedException e) {
	        			return -7;
	        		} catch(Exception e) {
	        			return -1;
	        		}                  		
				} else {
					// No internet
					return -3;
				}
			} else {
				// SDK not initialized
				return -2;
			}		
		}
	}
}
