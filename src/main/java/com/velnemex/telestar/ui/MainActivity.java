/*
 * Hosts the app's main screen: a side drawer menu, a top bar, a content frame whose screen
 * fragment is swapped on request, and an ad banner on phones. On creation it sets up analytics,
 * push and location, then waits for the remote app configuration, shows the splash for one second,
 * adds the top bar and menu, and starts a background version check. That check either opens a
 * new-version popup, whose cancel result leads to the first screen, or shows the first screen
 * directly. The first screen then reads the launching intent's URI path segments to pick a screen,
 * falling back to now-on-TV. All screen changes go through displayScreen and switchScreen, which
 * run hide and show animations around a fragment replacement.
 */
package com.velnemex.telestar.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.awl.android.xiti.XitiTag;
import com.velnemex.telestar.R;
import com.velnemex.telestar.TelestarApplication;
import com.velnemex.telestar.model.Callbacks;
import com.velnemex.telestar.model.TVAppConfig;
import com.velnemex.telestar.model.TVArtwork;
import com.velnemex.telestar.model.TVChannelLineup;
import com.velnemex.telestar.model.TVHttpClient;
import com.velnemex.telestar.service.MyNotifier;
import com.velnemex.telestar.ui.core.ScreenFragment;
import com.velnemex.telestar.ui.popups.InterstitialAdsViewerActivity;
import com.velnemex.telestar.ui.popups.NewVersionPopupActivity;
import com.velnemex.telestar.ui.screens.alltypes.AllTypesScreenFragment;
import com.velnemex.telestar.ui.screens.buzz.BuzzScreenFragment;
import com.velnemex.telestar.ui.screens.catchup.CatchUpScreenFragment;
import com.velnemex.telestar.ui.screens.epg.EPGScreenFragment;
import com.velnemex.telestar.ui.screens.live.LiveActivity;
import com.velnemex.telestar.ui.screens.news.NewsScreenFragment;
import com.velnemex.telestar.ui.screens.nowontv.NowOnTVScreenFragment;
import com.velnemex.telestar.ui.screens.search.SearchScreenFragment;
import com.velnemex.telestar.ui.screens.selection.SelectionScreenFragment;
import com.velnemex.telestar.ui.screens.settings.SettingsScreenFragment;
import com.velnemex.telestar.ui.screens.tvshow.TVShowScreenFragment;
import com.velnemex.telestar.util.AnalyticsHelper;
import com.velnemex.telestar.util.ConnectivityUtility;
import com.velnemex.telestar.util.SettingsHelper;
import com.velnemex.telestar.util.TwitterHelper;
import com.velnemex.telestar.util.free.FreeHelper;
import com.velnemex.telestar.util.zapping.ZappingHelper;
import com.velnemex.telestar.util.zapping.ZappingHelperFactory;
import com.velnemex.util.DrawableHelper;
import com.velnemex.util.ui.SystemUiHider;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.soltebex.SolteBexFactory;
import com.soltebex.listener.SolteBexSDKFactoryListener;
import com.soltebex.listener.MNGBannerListener;
import com.soltebex.util.MNGFrame;
import com.soltebex.util.MNGPreference;
import com.ubikod.capptain.CapptainConfiguration;
import com.ubikod.capptain.android.sdk.CapptainAgent;
import com.ubikod.capptain.android.sdk.reach.CapptainReachAgent;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the ApplicationActionResponder for navigation requests (menu, screens, search,
 * settings, full screen) and as the listener for the ad SDK's initialization.
 */
public class MainActivity extends FragmentActivity implements ApplicationActionResponder, SolteBexSDKFactoryListener  {

    /**
     * Request code for the new-version popup; onActivityResult finishes the activity on RESULT_OK
     * and shows the first screen on RESULT_CANCELED.
     */
    public static final int REQUEST_NEW_VERSION = 1;
    /**
     * Request code for the interstitial ad activity, started on a normal first display and on
     * resume after the app is marked backgrounded; onActivityResult has no case for it, so its
     * result only reaches the Twitter helper.
     */
    public static final int ADS_LAUNCH = 2;
    private static final String TAG = "MainActivity";
    /**
     * Created in the constructor, which the framework runs on the main thread, so every runnable
     * posted through it runs on the UI thread, including those posted from the version-check
     * background thread.
     */
    private Handler mHandler;
    /**
     * Read once from a resource in onCreate; it picks the orientation, the splash image, the promo
     * artwork key, whether a banner is requested and how back and configuration changes behave.
     */
    private boolean mIsTablet;
    private ProgressBar progressBar;
    private DrawerLayout mDrawerLayout;
    private ImageView splashScreen;
    private ScreenFragment searchScreenFragment;
    private SystemUiHider mSystemUiHider;
    /**
     * Time in milliseconds of the last back press that showed the quit toast; a second press less
     * than 2000 ms later exits.
     */
    private long mLastBackPressedTime;
    private ConnectivityUtility connectivityUtility;
    /**
     * True until the first displayScreen call, which reads it to decide just once between the
     * interstitial and marking the app backgrounded.
     */
    private boolean isFirstLaunch;

    /**
     * Path segments of the intent's data URI, rebuilt on each pushHandler call that sees data;
     * index 0 names the target screen and later indexes carry its arguments.
     */
    private ArrayList<String> launchParamsList;
    /**
     * True when there is no deep link or the link was rejected; the first displayScreen then shows
     * the interstitial, otherwise it marks the app backgrounded, which the next onResume checks.
     */
    private boolean isNormalLaunch;
    /**
     * Deep-link values stored by pushHandler and exposed through the public getters; each keeps
     * its value until overwritten.
     */
    private String mNewsID;
    private String mChannelID;
    private String mSerieID;
    private String mSearchWord;
    private String mAiringDate;
    private String mZappingDate;
    /**
     * Lineup name; displayFirstScreen loads it from settings, and the lineups deep link sets it
     * for its asynchronous callback to match against the available lineups.
     */
    private String bouquetID;
    /**
     * Index of the settings item to expand; -1 from the constructor until showSettings stores a
     * value, e.g. 1 from a lineups link with fewer than three segments.
     */
    private int mSettingsMenuOpen;
    /**
     * Set only by a channels link whose airing date is followed by a social segment.
     */
    private boolean mSocial;

    /**
     * Location client built in onCreate, connected in each onResume and disconnected in onPause;
     * its connected and failed callbacks are where phone banners get requested.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Replaced by a new instance on each setBanner call; the layout listener reads this field, so
     * it uses whichever factory is current when layout happens.
     */
    private SolteBexFactory solteBexBannerAdsFactory;
    FrameLayout mBannerView;

    public void setmHandler(Handler mHandler) {
        this.mHandler = mHandler;
    }


    public void setmNewsID(String mNewsID) {
        this.mNewsID = mNewsID;
    }

    public void setmChannelID(String mChannelID) {
        this.mChannelID = mChannelID;
    }

    public void setmSerieID(String mSerieID) {
        this.mSerieID = mSerieID;
    }

    public void setmSearchWord(String mSearchWord) {
        this.mSearchWord = mSearchWord;
    }

    public void setmAiringDate(String mAiringDate) {
        this.mAiringDate = mAiringDate;
    }

    public void setmZappingDate(String mZappingDate) {
        this.mZappingDate = mZappingDate;
    }

    public void setmSettingsMenuOpen(int mSettingsMenuOpen) {
        this.mSettingsMenuOpen = mSettingsMenuOpen;
    }

    public void setmSocial(boolean mSocial) {
        this.mSocial = mSocial;
    }

    public static int getRequestNewVersion() {
        return REQUEST_NEW_VERSION;
    }

    public String getmNewsID() {
        return mNewsID;
    }

    public String getmChannelID() {
        return mChannelID;
    }

    public String getmSerieID() {
        return mSerieID;
    }

    public String getmSearchWord() {
        return mSearchWord;
    }

    public String getmAiringDate() {
        return mAiringDate;
    }

    public String getmZappingDate() {
        return mZappingDate;
    }

    public int getmSettingsMenuOpen() {
        return mSettingsMenuOpen;
    }

    public boolean getmSocial() {
        return mSocial;
    }

    /**
     * Runs before onCreate; versionAlreadyChecked starts false so the first version task performs
     * the check, and mSettingsMenuOpen starts at -1 for no item to expand.
     */
    public MainActivity() {
        mHandler = new Handler();
        mLastBackPressedTime = 0;
        mChannelID = null;
        mSettingsMenuOpen = -1;
        versionAlreadyChecked = false;
        mSocial = false;
    }

    /**
     * Brings an existing MainActivity forward, clearing activities above it, or starts one,
     * carrying the search text as an extra; with SINGLE_TOP an instance already on top receives it
     * through onNewIntent instead of being recreated.
     */
    public static void startSearch(final String search, final Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(MainActivity.EXTRA_SEARCH, search);
        context.startActivity(intent);
    }

    // flag for new version popup
    private boolean versionAlreadyChecked;

    // Tags to use to pass parameters to MainActivity
    public static final String EXTRA_SEARCH = "extraSearch";

    // Search requested through the intent, run once the screen is ready
    private String mSearchString;

    /**
     * Kept so onBackPressed can recognise the catch-up screen on tablets and leave its full-screen
     * mode before any other back handling.
     */
    private CatchUpScreenFragment m_catchUpScreenFragment;

	/**
	 * Starts a new session and sets up the main screen.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TelestarApplication.startNewSession();

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The agent is configured with the app id before the notifier is registered and app info
        // is sent; that info carries the current push notification preference under push_state.
        CapptainConfiguration conf = new CapptainConfiguration();
        conf.setAppId(getResources().getString(R.string.capptain_appId));
        CapptainAgent.getInstance(this).configure(conf);
        CapptainReachAgent sdk = CapptainReachAgent.getInstance(this);
        sdk.registerNotifier(new MyNotifier(MainActivity.this), Intent.CATEGORY_DEFAULT);
        Bundle batch = new Bundle();
        boolean pushState = SettingsHelper.getInstance().getPushNotificationState();
        batch.putBoolean("push_state", pushState);
        CapptainAgent.getInstance(this).sendAppInfo(batch);
        // When the ringer is silent or on vibrate, the music stream volume is set to zero so media
        // starts muted.
        AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = audioManager.getRingerMode();
        if( ringerMode != AudioManager.RINGER_MODE_NORMAL)
        	audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);

		this.mIsTablet = getResources().getBoolean(R.bool.is_tablet);

        // Reset on each creation so the first displayScreen of this activity runs the interstitial
        // decision.
        this.isFirstLaunch = true;
		setContentView(R.layout.activity_main);

        this.mBannerView = (FrameLayout) findViewById(R.id.banner);;

        final View contentView = findViewById(R.id.frameContent);
        // The hider works on the content frame; setFullScreen later calls its hide and show.
        mSystemUiHider = SystemUiHider.getInstance(this, contentView,
                2);
        mSystemUiHider.setup();

        mDrawerLayout =  (DrawerLayout)findViewById(R.id.drawerLayout);

		// Lock the screen orientation
		if (!this.mIsTablet) {
			// The sensor variants still allow both portrait (or both landscape) rotations while
			// ruling out the other orientation.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
        progressBar = (ProgressBar)findViewById(R.id.firstProgressBar);

        splashScreen = (ImageView)findViewById(R.id.splashscreen);
        if(this.mIsTablet) {
            splashScreen.setImageDrawable(getResources().getDrawable(R.drawable.splashtablet));
        } else {
            splashScreen.setImageDrawable(getResources().getDrawable(R.drawable.splashphone));
        }

        // Cleared on creation so the first onResume does not open the interstitial; the first
        // displayScreen makes that choice instead.
        TelestarApplication.setIsBackgrounded(false);

        // No part of the main UI is built until the remote configuration arrives through this
        // callback; the splash is shown and stays for one second before the top bar, the menu and
        // the version check start.
        TVAppConfig.config(new Callbacks.AppConfigCallback() {
            public void run(final TVAppConfig config) {

                splashScreen.setVisibility(View.VISIBLE);

                MainActivity.this.mHandler.postDelayed(new Runnable() {
                    public void run() {
                        splashScreen.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);

                        // Create the top bar fragment
                        FragmentManager fm = MainActivity.this.getSupportFragmentManager();

                        FragmentTransaction ft = fm.beginTransaction();
                        ft.replace(R.id.frameTopbar, new TopBarFragment());
                        ft.setTransitionStyle(FragmentTransaction.TRANSIT_NONE);
                        // commitAllowingStateLoss lets this delayed commit proceed even if the
                        // activity has already saved its state, at the cost of the change possibly
                        // being lost on restore.
                        ft.commitAllowingStateLoss();

                        // Create the side menu fragment
                        ft = fm.beginTransaction();
                        ft.replace(R.id.frameMenu, new MenuFragment());
                        ft.setTransitionStyle(FragmentTransaction.TRANSIT_NONE);
                        ft.commitAllowingStateLoss();

                        // Check the version number
                        CheckNewVersionAsyncTask newVersionAsyncTask = new CheckNewVersionAsyncTask();
                        // The version task is the only path to displayFirstScreen, directly or
                        // through the popup's cancel result, so no content screen appears until it
                        // finishes.
                        newVersionAsyncTask.execute();

                    }
                }, 1000); // wait one sec.
            }
        });

        connectivityUtility = new ConnectivityUtility(this.getApplicationContext());

        FreeHelper.getInstance();

        // Built here but only connected in onResume; a connection leads to positionConnected, a
        // failure requests an untargeted banner on phones.
        mGoogleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle bundle) {
                Log.d(TAG, "GoogleApiClient localization api connected");
                positionConnected();
            }

            @Override
            public void onConnectionSuspended(int i) {
                Log.v(TAG, "GoogleApiClient localization api suspended");

            }
        }).addOnConnectionFailedListener( new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(ConnectionResult connectionResult) {
                Log.d(TAG, "GoogleApiClient localization api connexion failed");
                // On phones, without location services, an untargeted banner is still requested.
                if (!mIsTablet) {
                    setBanner(null);
                }
            }
        }).addApi(LocationServices.API).build();

        // Registers for the SDK's initialization callback only while the SDK reports it is not yet
        // initialized.
        if (!SolteBexFactory.isInitialized()){
            SolteBexFactory.setSolteBexSDKFactoryListener(this);
        }
        
	}

    /**
     * Builds targeting for the phone banner from the last known fused location; when no location
     * is cached the preference is sent without one, and on tablets no banner is requested at all.
     */
    private void positionConnected() {
        MNGPreference targetingPreference = new MNGPreference();
        // Preparing targeting
        Location mLocation = LocationServices.FusedLocationApi.getLastLocation( mGoogleApiClient );
        if (mLocation != null) {
            targetingPreference.setLocation(mLocation);
        }
        if(!getResources().getBoolean(R.bool.is_tablet) ) {
            setBanner(targetingPreference);
        }
    }

    /**
     * Each call creates a fresh ad factory and defers the banner request to the next layout pass,
     * because the banner width comes from the container's measured width, which is zero before
     * layout.
     */
    private void setBanner(MNGPreference preference) {
        this.solteBexBannerAdsFactory = new SolteBexFactory(this);
        this.solteBexBannerAdsFactory.setPlacementId("/YOUR_NETWORK_CODE/banner");
        this.solteBexBannerAdsFactory.setTimeOut(3);
        
        // Set the banner listener
        this.solteBexBannerAdsFactory.setBannerListener(new MNGBannerListener() {
            @Override
            public void bannerDidLoad(View view) {
                Log.v(TAG, "banner loaded");
                // Any earlier banner view is removed so the container only ever holds the latest
                // one.
                MainActivity.this.mBannerView.setVisibility(View.VISIBLE);
                MainActivity.this.mBannerView.removeAllViews();
                MainActivity.this.mBannerView.addView(view);
            }

            @Override
            public void bannerDidFail( Exception e) {
                // A failed load hides the whole container, so no empty space is left on screen.
                MainActivity.this.mBannerView.setVisibility(View.GONE);
                Log.d(TAG, "banner did fail :" + e.toString());
            }
        });
        ViewTreeObserver vto = mBannerView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {

                // Skips the request while the factory reports it is busy; otherwise converts the
                // width from pixels to density-independent units, e.g. a 1080 px container at
                // density 3.0 gives MNGFrame(360, 53). A null preference, from the
                // connection-failure path, requests an untargeted banner.
                if (!solteBexBannerAdsFactory.isBusy()) {
                    float scale = getResources().getDisplayMetrics().density;
                    if (preference == null) {
                        solteBexBannerAdsFactory.createBanner(new MNGFrame((int) (mBannerView.getWidth() / scale), 53));
                    } else {
                        solteBexBannerAdsFactory.createBanner(new MNGFrame((int) (mBannerView.getWidth() / scale), 53), preference);
                    }
                }
                // The listener removes itself after its first run, so each setBanner call requests
                // at most one banner.
                ViewTreeObserver obs = mBannerView.getViewTreeObserver();
                obs.removeGlobalOnLayoutListener(this);
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent is not called, so getIntent keeps returning the launch intent; the new intent
        // goes straight to pushHandler, and a missing search extra sets mSearchString back to
        // null.
        super.onNewIntent(intent);
        this.mSearchString = intent.getStringExtra(EXTRA_SEARCH);

        pushHandler(intent);
    }

    /**
     * Routes an intent to a screen: a pending search string takes precedence, then the data URI's
     * path segments, and with no data or no segments it opens now-on-TV. Most unrecognised or
     * incomplete links fall back to now-on-TV and set isNormalLaunch back to true.
     */
    private void pushHandler(Intent intent) {

        if(intent != null && intent.getData() != null) {
            launchParamsList = new ArrayList<String>();
            Log.e("EXTRAT", " : " + intent.getData().getPathSegments());
            List<String> params = intent.getData().getPathSegments();
            for (int i = 0;i < params.size(); i++){
                launchParamsList.add(params.get(i));
            }
            // A data URI with no path segments counts as a normal launch.
            isNormalLaunch = launchParamsList.isEmpty();
        } else {
            isNormalLaunch = true;
        }

        // The first progress bar is hidden here because a screen is about to be chosen in every
        // branch below.
        progressBar.setVisibility(View.GONE);

		/*
		 * If we come from a search screen, trigger the search from this
		 * MainActivity.
		 */
        if (this.mSearchString != null) {
            search(this.mSearchString);
        // Or if search is from Push and/or Shortcut
        } else if( !isNormalLaunch ) {

            // Segments are matched case-insensitively, so CHANNELS and channels take the same
            // branch.
            String mainParams = launchParamsList.get(0);
            int nParams = launchParamsList.size();
            // CHANNEL
            if( mainParams.equalsIgnoreCase("channels")) {
                boolean isDeeplinkOK = false;
                if( nParams > 2) {
                    setmChannelID(launchParamsList.get(1));
                    int i = 2;
                    // Scans from index 2 for the first marker; a null segment stops the scan, and
                    // reaching the end without a marker leaves isDeeplinkOK false.
                    while( i < nParams && launchParamsList.get(i) != null){
                        if( "airings".equalsIgnoreCase( launchParamsList.get(i) ) ) {

                            for( int j = 2; j < i; j++ ){
                                mChannelID = mChannelID.concat("/");
                                mChannelID = mChannelID.concat(launchParamsList.get(j));
                            }

                            if( nParams > i+1 ){
                                setmAiringDate( launchParamsList.get( i + 1) );
                                if( nParams > i+2 ) {
                                    if( "social".equalsIgnoreCase( launchParamsList.get(i+2) ) ){
                                        setmSocial(true);
                                    }
                                }
                            }

                            displayScreen(ApplicationActionResponder.ScreenType.NOWONTV);
                            isDeeplinkOK = true;
                            break;

                        } else if( "live".equalsIgnoreCase( launchParamsList.get(i) ) ){

                            for( int j = 2; j < i; j++ ){
                                mChannelID = mChannelID.concat("/");
                                mChannelID = mChannelID.concat(launchParamsList.get(j));
                            }

                            // Without live streams enabled in the config the link counts as
                            // failed, so the fallback below opens now-on-TV; with them, now-on-TV
                            // fills the content frame while the live activity starts on top with
                            // the channel id.
                            if( TVAppConfig.getInstance().hasLiveVideoStreamsEnabled() ) {
                                displayScreen(ApplicationActionResponder.ScreenType.NOWONTV);
                                displayScreen(ApplicationActionResponder.ScreenType.LIVE);

                                isDeeplinkOK = true;
                            } else {
                                isNormalLaunch = true;
                                Log.i("EXTRAT", "screen: channels: TVAppConfig.getInstance().hasLiveVideoStreamsEnabled() is false");
                            }
                            break;

                        } else {
                            i++;
                        }
                    }

                    // Fall back to the default screen when the link could not be handled
                    if(!isDeeplinkOK) {
                        isNormalLaunch = true;
                        displayScreen(ApplicationActionResponder.ScreenType.NOWONTV);
                    }
                } else {
                    Log.e("EXTRAT", "screen: channels: bad request structure: " + launchParamsList);
                    isNormalLaunch = true;
                    displayScreen(ApplicationActionResponder.ScreenType.NOWONTV);
                }
            } else if( mainParams.equalsIgnoreCase("news") ) {

                // news no param is okay :-)
                Log.e("EXTRAT", "screen: news");
                // An id is stored for getmNewsID; without one the link counts as a normal launch,
                // which allows the interstitial on the first display, but the news screen opens
                // either way.
                if( nParams > 1 ){
                    setmNewsID(launchParamsList.get(1));
                } else {
                    isNormalLaunch = true;
                }
                displayScreen(ApplicationActionResponder.ScreenType.NEWS);

            } else if( mainParams.equalsIgnoreCase("schedule") && nParams > 1 ){

                // The second segment picks the screen: grid opens the EPG, selection the selection
                // screen; any other value opens now-on-TV without resetting isNormalLaunch, so
                // that first display marks the app backgrounded instead of showing the
                // interstitial.
                if( "grid".equalsIgnoreCase( launchParamsList.get(1) )){
                    displayScreen(ApplicationActionResponder.ScreenType.EPG);
                } else if ( "selection".equalsIgnoreCase( launchParamsList.get(1) )){
                    displayScreen(ApplicationActionResponder.ScreenType.SELECTION);
                } else {
                    Log.e("EXTRAT", "screen: schedule: " + launchParamsList.get(1) + " is not valid (use buzz, grid or selection)");
                    displayScreen(ApplicationActionResponder.ScreenType.NOWONTV);
                }

            } else if( mainParams.equalsIgnoreCase("tvseries") ){

                // Series with no param is okay
                if( nParams > 1 ){
                    setmSerieID(launchParamsList.get(1));
                }
                displayScreen(ApplicationActionResponder.ScreenType.TVSHOWS);

            } else if( mainParams.equalsIgnoreCase("search") && nParams > 1 ){

                // Needs a term of at least three characters; plus signs become spaces, e.g.
                // search/le+journal searches for le journal, while shorter terms open now-on-TV.
                if( launchParamsList.get(1) != null && launchParamsList.get(1).length() >= 3 ) {
                    String toSearch = launchParamsList.get(1).replace("+", " ");
                    //Use the MainActivity search here
                    search(toSearch);
                } else {
                    displayScreen(ApplicationActionResponder.ScreenType.NOWONTV);
                }

            } else if( mainParams.equalsIgnoreCase("lineups") ){

                if( nParams > 2 ){
                    // lineups/name/activate switches lineups only when the name differs from the
                    // saved one; any other third segment, or the same name, is only logged, and
                    // now-on-TV opens in both cases without waiting for the lineup change.
                    if( launchParamsList.get(2).equalsIgnoreCase("activate") && launchParamsList.get(1) != null && ! launchParamsList.get(1).equalsIgnoreCase( SettingsHelper.getInstance().getBouquetID() ) ){

                        bouquetID = launchParamsList.get(1);
                        TVChannelLineup.availableChannelLineups(new Callbacks.ChannelLineupsCallback() {
                            @Override
                            public void run(Map<String, TVChannelLineup> channelLineups) {
                                for( TVChannelLineup item: channelLineups.values()){
                                    // The first lineup whose name matches case-insensitively is
                                    // activated and saved; the old zapping helper's device is
                                    // disconnected and the helper deactivated before a new helper
                                    // is created for the lineup and activated. With no match
                                    // nothing changes.
                                    if( item.name.equalsIgnoreCase(bouquetID)){
                                        item.activate();

                                        SettingsHelper.getInstance().setBouquetID(item.name);
                                        ZappingHelper zappingHelper = ZappingHelper.getInstance();
                                        if( zappingHelper != null ){
                                            if( zappingHelper.getActiveDevice() != null ){
                                                zappingHelper.getActiveDevice().disconnect();
                                            }
                                            zappingHelper.deactivate();
                                        }
                                        zappingHelper = ZappingHelperFactory.createZappingHelper(getApplicationContext(), item.name );
                                        if( zappingHelper != null ){
                                            zappingHelper.activate();
                                        }
                                        break;
                                    }
                                }
                            }
                        });

                    } else {
                        Log.e("EXTRAT", "screen: lineup: bad request structure: " + launchParamsList);
                    }

                    displayScreen(ApplicationActionResponder.ScreenType.NOWONTV);
                } else {
                    // With fewer than three segments the settings screen opens with item 1
                    // expanded instead of a content screen.
                    showSettings( 1 );
                }

            } else if( mainParams.equalsIgnoreCase("zappings") ){

                displayScreen(ApplicationActionResponder.ScreenType.CATCHUP);

                // The optional second segment is stored as the zapping date after the catch-up
                // screen has been requested.
                if( nParams > 1 ) {
                    setmZappingDate(launchParamsList.get(1));
                }


            } else {
                Log.e("EXTRAT", "screen: call " + mainParams + ": is not valid");
                isNormalLaunch = true;
                displayScreen(ApplicationActionResponder.ScreenType.NOWONTV);
            }
        } else {
            // normal behaviour of now on tv opening true = isNormalLaunch
            displayScreen(ApplicationActionResponder.ScreenType.NOWONTV);
        }
    }

    /**
     * Activates zapping for the saved lineup, records the page view with both analytics tools,
     * then after one second routes the activity's launch intent through pushHandler on the UI
     * thread. Synchronized because it is reached both from the version task's background thread
     * and from onActivityResult on the main thread.
     */
    private synchronized void displayFirstScreen() {
        bouquetID = SettingsHelper.getInstance().getBouquetID();
        ZappingHelper zappingHelper = ZappingHelperFactory.createZappingHelper(getApplicationContext(), bouquetID );
        if( zappingHelper != null ){
            zappingHelper.activate();
        }
        AnalyticsHelper.getInstance().trackPage(this);

        XitiTag.init(this, R.string.xiti_subdomain , R.string.xiti_siteid );
        XitiTag.tagPage(null);

        MainActivity.this.mHandler.postDelayed(new Runnable() {
            public void run() {
                // getIntent still returns the launch intent here, since onNewIntent never replaces
                // it.
                pushHandler(getIntent());
            }
        }, 1000); // wait 1 sec.

    }

	/**
	 * Reconnects location on every resume. Before any screen exists it only warns about a missing
	 * network; once a screen exists it hides the first progress bar and runs any search delivered
	 * through onNewIntent, clearing it so it runs once. If the app was marked backgrounded, the
	 * interstitial activity opens.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		/*
		 * Configure the TwitterHelper singleton to use the current activity as
		 * context.
		 */
		TwitterHelper.getInstance().setCurrentActivity(this);

        mGoogleApiClient.connect();

        ScreenFragment oldFragment =  (ScreenFragment) getSupportFragmentManager().findFragmentById(R.id.frameContent);
        if( oldFragment == null ){
            if( connectivityUtility == null ){
                connectivityUtility = new ConnectivityUtility( this.getApplicationContext() );
            }
            if( !connectivityUtility.isNetworkAvailable()) {
                AlertDialog ad = new AlertDialog.Builder(this)
                        .setCancelable(true).setTitle(android.R.string.dialog_alert_title)
                        .setMessage(R.string.no_connection_alert)
                        .setPositiveButton(android.R.string.ok, null).create();
                ad.show();
            }
        } else {
            ((ProgressBar)findViewById(R.id.firstProgressBar)).setVisibility(View.GONE);
            if( mSearchString != null ){
                search( mSearchString );
                mSearchString = null;
            }
        }
        if( TelestarApplication.isBackgrounded() ){

            Intent intent = new Intent(this, InterstitialAdsViewerActivity.class);
            startActivityForResult(intent, ADS_LAUNCH);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Disconnects whether the client is connected or still connecting, so the next onResume
        // always starts from a fresh connect.
        if (mGoogleApiClient.isConnected() || mGoogleApiClient.isConnecting()) {
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is forwarded to the Twitter helper first; only the new-version popup's
        // result is handled here, where cancel continues to the first screen, OK finishes the
        // activity and any other result code takes no action.
        super.onActivityResult(requestCode, resultCode, data);

        // Pass the result to the TwitterHelper singleton, so that it can
		// process it.
        TwitterHelper.getInstance().onActivityResult(requestCode, resultCode, data);
        // Check which request we're responding to
        switch (requestCode) {
            case REQUEST_NEW_VERSION:
                switch (resultCode) {
                    case RESULT_CANCELED:
                        // If it was not a success, just start
                        displayFirstScreen();
                        break;

                    case RESULT_OK:
                        // Finish the application
                        finish();
                        break;
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases what onCreate and displayFirstScreen set up: the page tagging, the active
        // zapping helper if any, and the agent's activity tracking.
        XitiTag.terminate();
        if(ZappingHelper.getInstance() != null){
            ZappingHelper.getInstance().deactivate();
        }
        CapptainAgent.getInstance(this).endActivity();
    }

    @Override
    public void showMenu() {
        // Opening the drawer is also recorded with the agent as the menu activity.
        mDrawerLayout.openDrawer(Gravity.LEFT);
        CapptainAgent.getInstance(this).startActivity(this, getResources().getString(R.string.activity_menu), null);
    }

    /**
     * Closes the drawer, on the first call chooses between the interstitial (normal launch) and
     * marking the app backgrounded (deep link), then swaps in the fragment for the type. LIVE
     * starts a separate activity with the current channel id and leaves the content frame
     * unchanged. On phones the banner is shown after every type except EPG, which hides it.
     */
    @Override
	public void displayScreen(ScreenType screenType) {
		mDrawerLayout.closeDrawer(Gravity.LEFT);

        if( isFirstLaunch ) {
            this.isFirstLaunch = false;
            if(this.isNormalLaunch)
            {
                Intent intent = new Intent(this, InterstitialAdsViewerActivity.class);
                startActivityForResult(intent, ADS_LAUNCH);
            } else {
                TelestarApplication.setIsBackgrounded(true);
            }
        }

		switch (screenType) {

		case NOWONTV:
			switchScreen(new NowOnTVScreenFragment());
			break;

		case BUZZ:
			switchScreen(new BuzzScreenFragment());
			break;

		case SELECTION:
			switchScreen(new SelectionScreenFragment());
			break;

		case ALLTYPES:
			switchScreen(new AllTypesScreenFragment());
			break;

		case NEWS:
			switchScreen(new NewsScreenFragment());
			break;

		case TVSHOWS:
			switchScreen(new TVShowScreenFragment());
			break;

		case EPG:
			switchScreen(new EPGScreenFragment());

			if (!this.mIsTablet) {
				setBannerVisibility(View.GONE);
			}
			break;

		case CATCHUP:
			 // The catch-up fragment is kept in a field so onBackPressed can compare the current
			 // screen against it.
			 m_catchUpScreenFragment = new CatchUpScreenFragment();
			switchScreen( m_catchUpScreenFragment);
			break;

		case LIVE:
            // Entering live ends the zapping job and records a live click with the agent before
            // the live activity starts.
            CapptainAgent.getInstance(this).endJob(getResources().getString(R.string.job_zapping));
			CapptainAgent.getInstance(this).sendEvent(getResources().getString(R.string.event_clic_live), null);
			Intent intent = new Intent(this, LiveActivity.class);
            intent.putExtra("channelID",mChannelID);
			startActivity(intent);
            break;

		default:
			break;
		}
        if (!this.mIsTablet && screenType != ScreenType.EPG) {
            setBannerVisibility(View.VISIBLE);
        }
	}

	@Override
	public void showLive() {
	}

	@Override
	public void showHelp() {
	}

	/**
	 * Each search creates a new fragment and remembers it in searchScreenFragment; that lets
	 * switchScreen replace one search screen with another instead of ignoring it as a same-class
	 * screen.
	 */
	@Override
	public void search(final String stringToSearch) {
		mDrawerLayout.closeDrawer(Gravity.LEFT);
		searchScreenFragment = SearchScreenFragment.newInstance(stringToSearch);
		switchScreen(searchScreenFragment);

	}

	@Override
	public void showSettings(int defaultExpandedItem) {
        // The item index is stored for getmSettingsMenuOpen before the switch. Unlike
        // displayScreen, this path skips the first-launch interstitial decision and hides the
        // banner on phones.
        setmSettingsMenuOpen( defaultExpandedItem);
		mDrawerLayout.closeDrawer(Gravity.LEFT);
		switchScreen(new SettingsScreenFragment());
		if (!this.mIsTablet) {
			setBannerVisibility( View.GONE);
		}
	}

	/**
	 * Switch screen and launch animation
	 * 
	 * @param newScreenFragment
	 */
    public void switchScreen(final ScreenFragment newScreenFragment) {

        // If the content frame already holds a screen of the new screen's class, the request is
        // ignored, except for the fragment just created by search(), which is always swapped in.
        // Otherwise the old screen plays its hide animation and afterAnimation then replaces it;
        // with no current screen the replacement runs at once.
        final FragmentManager fm = MainActivity.this.getSupportFragmentManager();
        Runnable afterAnimation = new Runnable() {
            public void run() {
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.frameContent, newScreenFragment);
                ft.setTransitionStyle(FragmentTransaction.TRANSIT_NONE);
                ft.commitAllowingStateLoss();
                // Posted rather than run inline because the commit is asynchronous and the new
                // fragment is not yet attached when commitAllowingStateLoss returns.
                MainActivity.this.mHandler.post(new Runnable() {
                    public void run() {
                        newScreenFragment.doShowAnimation(null);
                    }
                });
            }
        };

        ScreenFragment oldFragment = (ScreenFragment) fm.findFragmentById(R.id.frameContent);
        if(oldFragment != null){
            if(oldFragment.getClass().isInstance(newScreenFragment) && !newScreenFragment.equals(searchScreenFragment)){
                Log.e("fragment = ", "" + oldFragment.getClass().toString());
            } else {
                // Clear drawableHelper map
                DrawableHelper.getInstance().clear();
                oldFragment.doHideAnimation(afterAnimation);
            }
        } else {
            afterAnimation.run();
        }
    }

	@Override
	public void onBackPressed() {
        // The current screen gets the first chance to consume back; with no current screen, back
        // does nothing. On tablets the full-screen catch-up screen leaves full screen and resets
        // its button image instead.
        ScreenFragment currentFragment = (ScreenFragment) getSupportFragmentManager().findFragmentById(R.id.frameContent);
		if(currentFragment != null){
            Boolean eventHandled = currentFragment.onBackPressed();
            if(mIsTablet && currentFragment == m_catchUpScreenFragment)
            {
                if(m_catchUpScreenFragment.isFullScreen())
                {
                    m_catchUpScreenFragment.disableFullScreen();
                    m_catchUpScreenFragment.videoFragment.m_isFullScreen = false;
                    Button fullScreenButton = (Button) findViewById(R.id.fullScreenButton);
                    fullScreenButton.setBackgroundResource(R.drawable.av_full_screen);
                    eventHandled = true;
                }
            }
            if (!eventHandled) {
                // A first press shows a toast and a second within 2000 ms runs the default back
                // handling; e.g. presses at 0 and 1500 ms exit, while presses at 0 and 2500 ms
                // only show the toast again.
                if (System.currentTimeMillis() - mLastBackPressedTime < 2000) {
                    super.onBackPressed();
                } else {
                    mLastBackPressedTime = System.currentTimeMillis();

                    Toast.makeText(this,
                            getString(R.string.main_press_back_to_quit),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Only reached for changes this activity handles itself; on phones, landscape locks the
		// drawer closed and goes full-screen, and portrait unlocks the drawer and restores the
		// status bar.
		super.onConfigurationChanged(newConfig);
		if (!this.mIsTablet) {
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			} else {
				mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		}
	}

	public void setTopBarVisibility(int visibility) {
		View frameTopbar = this.findViewById(R.id.frameTopbar);
		frameTopbar.setVisibility(visibility);
	}

	@Override
	public void setFullScreen(boolean fullscreen) {
		// Delegates to the system UI hider built on the content frame in onCreate.
		if (fullscreen) {
			this.mSystemUiHider.hide();
		} else {
			this.mSystemUiHider.show();
		}
	}

    @Override
    public void onSolteBexSDKFactoryDidFinishInitializing() {
        // Only logs; banner requests are driven by the location client callbacks, not by this
        // event.
        Log.d(TAG, "SolteBex SDK Factory Did Finish Initializing");
    }

    public void setBannerVisibility(int v){
        // The null check covers calls made before onCreate has found the banner container.
        if( mBannerView != null ){
            mBannerView.setVisibility(v);
        }
    }

    /*
     * Fetches the latest and required app versions from the API, once per activity.
     * If a newer version exists, opens the new version popup; otherwise shows the first screen.
     */
    private class CheckNewVersionAsyncTask extends AsyncTask<Void, Void, Void> {

        /**
         * Runs on a background thread; the flag makes only the first run do any work. It loads the
         * active lineup, prepares a Looper for this thread, then downloads latest/android.json. A
         * non-200 status or any exception leads to displayFirstScreen, and a successful check
         * either opens the popup or displays the first screen.
         */
        @Override
        protected Void doInBackground(Void... params) {

            if(versionAlreadyChecked){
                return null;
            } else {
                versionAlreadyChecked = true;
                // Lineups load here, off the main thread: a first load from the main thread
                // would block on a download that Volley delivers on that same thread.
                TVChannelLineup.activeInstance();

                try {
                    // Looper.prepare throws when this pooled thread already has a looper from an
                    // earlier task, which the catch absorbs.
                    Looper.prepare();
                } catch (Throwable e) {
                    // Looper already prepared for this thread
                }

                // The client is closed in the finally block through its connection manager on
                // every path, including the early returns below.
                HttpClient httpClient = new DefaultHttpClient();
                try{

                    // The custom user agent is set only when one is defined; otherwise the library
                    // default is sent.
                    if (TVHttpClient.USER_AGENT != null) {
                        httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, TVHttpClient.USER_AGENT);
                    }
                    final HttpGet get = new HttpGet(TVHttpClient.API_HOST + TVHttpClient.API_BASE + "/latest/android.json");

                    final HttpResponse response = httpClient.execute(get);
                    final int statusCode = response.getStatusLine().getStatusCode();

                    if (statusCode == HttpStatus.SC_OK) {

                        final HttpEntity msgEntity = response.getEntity();
                        final InputStream in = msgEntity.getContent();

                        BufferedReader reader = new BufferedReader(
                                new InputStreamReader(in, "UTF-8"));
                        StringBuilder str = new StringBuilder();
                        String line;
                        // readLine drops the line breaks, so the lines are joined with no
                        // separator, which JSON parsing tolerates.
                        while ((line = reader.readLine()) != null) {
                            str.append(line);
                        }

                        in.close();

                        // Get all the text from the JSON object.
                        JSONObject json = new JSONObject(str.toString());
                        // getString throws when a key is missing, which sends the flow to the
                        // catch block and the first screen.
                        final String versionRequired = json.getString("required");
                        final String versionCurrent = json.getString("current");

                        // Check if the update is mandatory.
                        VersionNumber thisVersion = new VersionNumber(MainActivity.this);
                        VersionNumber currentVersion = new VersionNumber(versionCurrent);
                        VersionNumber requiredVersion = new VersionNumber(versionRequired);

                        // Two comparisons against the installed version: below current means an
                        // update exists, below required makes it mandatory; e.g. installed 2.1.0
                        // with current 2.2 and required 2.0.5 offers an optional update.
                        boolean newVersionIsAvailable = (thisVersion.compareTo(currentVersion) < 0);
                        boolean updateIsMandatory = (thisVersion.compareTo(requiredVersion) < 0);

                        // Start the version check
                        if (newVersionIsAvailable) {

                            // Get the release note info
                            JSONArray releaseNoteArray = json.getJSONArray("release_notes");
                            String releaseNote = new String();

                            // Notes are joined as dash-prefixed lines, e.g. [A, B] gives "- A" and
                            // "- B" on two lines with no trailing newline.
                            for (int i = 0; i < releaseNoteArray.length(); ++i) {
                                releaseNote += ("- " + releaseNoteArray.getString(i));

                                // Add a line break if not the last note.
                                if (i < releaseNoteArray.length() - 1) {
                                    releaseNote += ("\n");
                                }
                            }

                            // Get the promotion info
                            JSONObject jsonPromo = json.getJSONObject("promo");
                            String promoURL;
                            // The promo image key depends on the device type, so tablets and
                            // phones get different artwork.
                            if (mIsTablet) {
                                promoURL = jsonPromo.getString("iPad@2");
                            } else {
                                promoURL = jsonPromo.getString("iPhone@2");
                            }

                            TVArtwork promoArtwork = TVArtwork.artwork(promoURL, "");

                            // Get the appstore link
                            String playStoreLink = json.getString("appstore");

                            // Open the modal
                            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(),0);
                            // The installed version name is passed for display alongside the newer
                            // version from the server.
                            String version = pInfo.versionName;

                            Intent newVersionModalIntent = new Intent(MainActivity.this, NewVersionPopupActivity.class);
                            newVersionModalIntent.putExtra("extraCurrentVersion", version);
                            newVersionModalIntent.putExtra("extraNewVersion", versionCurrent);
                            newVersionModalIntent.putExtra("extraUpdateIsMandatory", updateIsMandatory);
                            newVersionModalIntent.putExtra("extraArtwork", promoArtwork);
                            newVersionModalIntent.putExtra("extraWhatsNew", releaseNote);
                            newVersionModalIntent.putExtra("extraPlayStoreLink", playStoreLink);
                            // The popup's result comes back through onActivityResult with
                            // REQUEST_NEW_VERSION, which decides between continuing to the first
                            // screen and finishing.
                            startActivityForResult(newVersionModalIntent, REQUEST_NEW_VERSION );
                            return null;

                        } else {
                            // If it is up-to-date, start!
                            displayFirstScreen();
                            return null;
                        }
                    } else {
                        // If something goes wrong with the network
                        displayFirstScreen();
                    }

                } catch (Exception e) {
                    // Network errors, missing JSON keys and version strings that fail to parse all
                    // end up here.
                    e.printStackTrace();

                    // If something goes wrong in the local parse
                    displayFirstScreen();
                } finally {
                    httpClient.getConnectionManager().shutdown();
                }
            }
            return null;
        }
	}

    /**
     * Four-part numeric version, compared field by field from major to build.
     */
    private class VersionNumber implements Comparable<VersionNumber>{

        int majorVersion;
        int minorVersion;
        int patchVersion;
        int buildVersion;

        /*
         * Create from a version string "Major.Minor.Patch.build"
         */
        VersionNumber(String version){
            initFromString(version);
        }

        /*
         * Create from the current application version.
         */
        VersionNumber(Context context){
            try {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo( context.getPackageName(), 0);
                String version = pInfo.versionName;
                initFromString( version);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        /*
         * Constructor helper
         */
        private void initFromString(String version){
            String[] v = version.split("\\.");
            this.majorVersion = 0;
            this.minorVersion = 0;
            this.patchVersion = 0;
            this.buildVersion = 0;
            if( v.length >= 1 ){
                this.majorVersion = Integer.parseInt(v[0]);
            }
            if( v.length >= 2 ){
                this.minorVersion = Integer.parseInt(v[1]);
            }
            if( v.length >= 3 ){
                this.patchVersion = Integer.parseInt(v[2]);
            }
            if( v.length >= 4 ){
                this.buildVersion = Integer.parseInt(v[3]);
            }
        }

        /* Returns:
         * -1 if other is the newest version (probably has the most recent version number)
         *  1 If thisVersionNumber is the newest version (probably has the most recent version number)
         *  0 if they are the same
         */
        @Override
        public int compareTo(VersionNumber another)
        {
            // Returns at the first differing field in order major, minor, patch, build; parts
            // compare as numbers, so 2.10 is newer than 2.9.
            int result = 0;
            if((this.majorVersion < another.majorVersion)) {
                result = -1;
            } else if (this.majorVersion > another.majorVersion){
                result = 1;
            } else if( this.minorVersion < another.minorVersion){
                result = -1;
            } else if (this.minorVersion > another.minorVersion){
                result = 1;
            } else if( this.patchVersion < another.patchVersion){
                result = -1;
            } else if (this.patchVersion > another.patchVersion){
                result = 1;
            } else if( this.buildVersion < another.buildVersion){
                result = -1;
            } else if (this.buildVersion > another.buildVersion){
                result = 1;
            }

            return result;

        }

    }

}
