/*
 * Hosts a web player page and links it to Java by exposing this view's annotated methods to the
 * page's scripts under the name telestar. Through them the page can fetch the video id and a key,
 * and report readiness, playback start, end, errors and log text; the lifecycle events go to the
 * registered listener. The first playDM loads the player page, and later calls run playNextVideo
 * in the loaded page until onStop blanks the view and clears that flag. API readiness reaches the
 * listener one second late through mHandler, and onStop cancels a notice still pending.
 */
package com.velnemex.telestar.ui.screens.live;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

///////////////////////////////////////////////////////////////////////
//
// @Description Daily Motion Web View
//
///////////////////////////////////////////////////////////////////////
public class DailyMotionWebView extends WebView 
{
	private static final String TAG = "DailyMotionWebView";

	/**
	 * Joined with /DMPlayer.html in playDM to form the player page URL; both fields are public and
	 * can be changed before a launch.
	 */
	public static String API_HOST = "https://player.example";
	public static String API_BASE = "/mobile/android";
	
    /**
     * Created on the constructing thread, so runnables posted here, including the delayed
     * API-ready notice, run on that thread's looper.
     */
    private Handler mHandler = new Handler();
    private WebSettings mWebSettings;
    private Context mContext;
    /**
     * True once the player page has been requested; it decides whether playDM loads the page or
     * asks it for the next video.
     */
    private boolean mPlayerLaunch;
    private DailyMotionWebViewListener mDMWebViewListener;
    private String mDMId;
    
    // Tells the listener that the player API is ready
	private Runnable mLoadDetailsRunnable = new Runnable(){
    	public void run(){
    		if (mDMWebViewListener != null) {
    			mDMWebViewListener.onAPIReady();
    		}
    	}
    };

    public DailyMotionWebView(Context c){
        super(c);
        init(c);
    }

    public DailyMotionWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DailyMotionWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    
    public void setDailyMotionWebViewListener( DailyMotionWebView.DailyMotionWebViewListener ls ) { mDMWebViewListener = ls; }

    private void init(final Context c) {
        mContext = c;
        mPlayerLaunch = false;
        // Clears cached resources so the player page is fetched again.
        clearCache(true);

        mWebSettings = getSettings();
        mWebSettings.setJavaScriptEnabled(true);
        mWebSettings.setBlockNetworkImage(true);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mWebSettings.setAllowFileAccessFromFileURLs(true);
            mWebSettings.setAllowUniversalAccessFromFileURLs(true);
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mWebSettings.setMediaPlaybackRequiresUserGesture(false);
        }
        mWebSettings.setPluginState(WebSettings.PluginState.ON);

        setWebViewClient(new WebViewClient());
        setWebChromeClient(new WebChromeClient());

        // Exposes the @JavascriptInterface methods to page scripts as window.telestar; from API 17
        // onward only annotated methods can be reached.
        addJavascriptInterface(this,"telestar");
    }

    
    //////////////
	// SHUT DOWN
	//////////////
    public void onStop() {
		// Loading a blank page stops playback in the old page.
		loadUrl("about:blank");
	    // Clearing the flag makes the next playDM load the player page again instead of calling
	    // playNextVideo.
	    mPlayerLaunch = false;
	    // Removes every pending callback, including a delayed API-ready notice.
	    mHandler.removeCallbacksAndMessages(null);
	}

    //////////////
	// PLAY DM
	//////////////
	public void playDM() {
		if (!mPlayerLaunch) {
			loadUrl(API_HOST+API_BASE+"/DMPlayer.html");
			mPlayerLaunch = true;
		} else {
			// Queued on the view's message queue so the script runs on the UI thread after pending
			// work.
			post(new Runnable() {
	            @Override
	            public void run() {
	                loadUrl("javascript:playNextVideo()");
	            }
	        });
		}
	}

	//////////////
	// SET DM ID
	//////////////
	public void setmDMId(String mDMId){
        this.mDMId = mDMId;
    }

	
	////////////
	// GET DMID
	////////////
    @JavascriptInterface
    public String getDMId() { return mDMId; }
	
	
    ///////////////////////
	// READY TO PLAY VIDEO
	///////////////////////
    @JavascriptInterface
    public void setApiReady(){
        // Bridge calls arrive on a WebView background thread; posting to mHandler moves the
        // listener call to the handler's thread, 1000 ms later.
        mHandler.postDelayed(mLoadDetailsRunnable, 1000L);
    }
    
    
	////////////
	// API KEY
	////////////
    @JavascriptInterface
    public String getApiKey(){
        // Gives the application package name to the page as its key.
        return mContext.getPackageName();
    }

	
	//////////////////
	// ON DM ENDED
	//////////////////
    @JavascriptInterface
    public void onDMEnded(){
        // Called directly on the bridge thread, so a listener must switch to the UI thread before
        // touching views.
        if (mDMWebViewListener != null) {
            mDMWebViewListener.onDMComplete();
        }
    }

    
	//////////////////
	// ON DM PLAY
	//////////////////
    @JavascriptInterface
    public void onDMPlay(){
        if (mDMWebViewListener != null) {
            mDMWebViewListener.onDMPlay();
        }
    }

    @JavascriptInterface
    public void onDMError(String error){
        if (mDMWebViewListener != null) {
            mDMWebViewListener.onDMError(error);
        }
    }
    
	
	//////////////////
	//  log
	//////////////////
    @JavascriptInterface
    public void logDM(String str){
        // String concatenation turns a null argument into the text null before logging.
        Log.i(TAG,""+str);
    }

	
	///////////////////////////////
	// DAILY MOTION WEB VIEW LISTENER
	///////////////////////////////
    public interface DailyMotionWebViewListener {
        /**
         * Arrives on mHandler's thread after the one-second delay; the other three callbacks come
         * straight from the JavaScript bridge thread.
         */
        public void onAPIReady();
        public void onDMComplete();
        public void onDMPlay();
		public void onDMError(String error);
    }

}
