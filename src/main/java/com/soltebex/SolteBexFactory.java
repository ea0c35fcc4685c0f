/*
 * Mediates ad requests for one placement. initialize stores the app id and loads the dispatcher
 * configuration on a background thread. The result is delivered on the main thread to
 * dispatcherDidLoad, which also runs the requests queued while loading. createBanner and
 * createInterstitial go through request and then start, which checks connectivity, the placement
 * id, the lock and capping, and sorts the ad servers by priority. tryNext builds adapters in that
 * order with this factory as their listener; their callbacks either finish through didFill or move
 * on through adServerDidFail. end records the event, and fail posts the failure to the caller's
 * listener; placements, the pending queue and capping are static and shared by every factory.
 */
package com.soltebex;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.soltebex.global.MNGConstants;
import com.soltebex.listener.MNGBannerListener;
import com.soltebex.listener.MNGInterstitialListener;
import com.soltebex.listener.SolteBexSDKFactoryListener;
import com.soltebex.util.MNGCappingManager;
import com.soltebex.util.MNGDebugLog;
import com.soltebex.util.MNGEvent;
import com.soltebex.util.MNGEventAnalyticsManager;
import com.soltebex.util.MNGFrame;
import com.soltebex.util.MNGParameter;
import com.soltebex.util.MNGPreference;
import com.soltebex.util.MNGRequestAnalyticsManager;
import com.soltebex.util.MNGSharedPreferences;
import com.soltebex.util.MNGStack;
import com.soltebex.util.MNGUtils;
import com.soltebex.util.MNGWebClient;
import com.soltebex.util.SolteBexType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The mediation: asks the ad servers the dispatcher lists for a placement, by priority, each
 * within its timeout, until one fills; honours the placement's capping and lock, records the
 * request and its event, and tells the banner or interstitial listener. A loaded interstitial is
 * shown at once. One request at a time per factory.
 */
public class SolteBexFactory implements MNGBannerListener, MNGInterstitialListener {

    private static final String TAG = SolteBexFactory.class.getSimpleName();

    /**
     * Shared by all factories, so capping counts and locks follow the placement id, not the
     * factory instance.
     */
    private static final MNGCappingManager sCappingManager = new MNGCappingManager();
    /**
     * Requests made before placements exist; guarded by the class lock and drained by
     * dispatcherDidLoad.
     */
    private static final List<Runnable> sPending = new ArrayList<Runnable>();
    private static Context sContext;
    private static String sAppId;
    /** The dispatcher's placements; null until loaded. */
    private static JSONArray sPlacements;
    /**
     * Set while a load thread runs, so a second call joins the running fetch instead of starting
     * another.
     */
    private static boolean sLoading;
    private static SolteBexSDKFactoryListener sFactoryListener;

    private final Context mContext;
    /**
     * Failures and the retry with the next server are posted here; releaseMemory clears everything
     * queued on it.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private String mPlacementId;
    /** Caller's timeout in milliseconds, or not set. */
    private int mTimeOut = MNGConstants.VARIABLE_NOT_SET;
    private boolean mRefreshableBanner = true;
    private MNGBannerListener mBannerListener;
    private MNGInterstitialListener mInterstitialListener;
    /**
     * Set by request and cleared by end or fail; a request made while it is set is silently
     * ignored.
     */
    private boolean mBusy;
    /**
     * Once set, this factory starts nothing more; request, start and tryNext all check it.
     */
    private boolean mReleased;

    private SolteBexType mType;
    private MNGFrame mFrame;
    private MNGPreference mPreference;
    private int mRefreshRate;
    private List<JSONObject> mAdServers;
    /**
     * Index in mAdServers of the next server to try.
     */
    private int mNext;
    /**
     * The adapter whose answer is awaited; callbacks that arrive while it is null are dropped.
     */
    private SolteBexAdapter mAdapter;
    private MNGStack mStack;
    private MNGEvent mEvent;
    private MNGContainerView mContainer;

    public SolteBexFactory(Context context) {
        mContext = context;
    }

    /**
     * Must be called once, when the app starts: keeps the app's identity for the analytics and
     * loads the placements' configuration from the dispatcher.
     */
    public static void initialize(Context context, String appId) {
        // The application context is kept so that the static field does not hold on to an
        // activity.
        sContext = context.getApplicationContext();
        sAppId = appId;
        MNGSharedPreferences preferences = new MNGSharedPreferences(sContext);
        preferences.setAppId(appId);
        preferences.setAppName(sContext.getApplicationInfo().loadLabel(sContext.getPackageManager()).toString());
        preferences.setUserAgent(System.getProperty("http.agent"));
        // ANDROID_ID is stored as the advertising id; loadDispatcher later sends this value as a
        // request header.
        preferences.setAdvertisingId(Settings.Secure.getString(sContext.getContentResolver(), Settings.Secure.ANDROID_ID));
        loadDispatcher();
    }

    public static boolean isInitialized() {
        // True only once some dispatcher load has produced placements; a later failed load does
        // not reset it.
        return sPlacements != null;
    }

    public static void setSolteBexSDKFactoryListener(SolteBexSDKFactoryListener listener) {
        sFactoryListener = listener;
    }

    /** Fetches the configuration unless a fetch runs; a cached one serves until it expires. */
    private static synchronized void loadDispatcher() {
        // Synchronized on the class, like the lock in dispatcherDidLoad, so checking and setting
        // sLoading happen as one step.
        if (sLoading)
            return;
        sLoading = true;
        new Thread() {
            @Override
            public void run() {
                MNGSharedPreferences preferences = new MNGSharedPreferences(sContext);
                String dispatcher = preferences.getDispatcher();
                JSONArray placements = null;
                try {
                    // The network is contacted only when nothing is cached or the cached expiry
                    // date is not in the future; otherwise the cache is parsed directly.
                    if (dispatcher == null || isExpired(preferences.getExpiresDate())) {
                        HashMap<String, String> header = new HashMap<String, String>();
                        header.put(MNGConstants.WebService.ADVERTISING_ID, preferences.getAdvertisingId());
                        MNGWebClient.ResponseObject response = MNGWebClient.executeHttpGet(MNGConstants.WebService.initUrl(sAppId), header);
                        // Only a 200 with a non-empty body replaces the cache. Any other answer
                        // leaves the old cached text, which is then parsed even though it has
                        // expired.
                        if (response.getResponseCode() == MNGConstants.STATUS_CODE_OK && !response.getResponseBody().isEmpty()) {
                            dispatcher = response.getResponseBody();
                            preferences.setDispatcher(dispatcher);
                            preferences.setExpiresDate(response.getExpires());
                        }
                    }
                } catch (Exception e) {
                    // A network error is only logged; a cached dispatcher, if there is one, is
                    // still parsed below.
                    MNGDebugLog.e(TAG, MNGConstants.Log.MNG_LOG_DISPATCHER_FAIL_TO_LOAD + " " + e);
                }
                try {
                    if (dispatcher != null) {
                        JSONObject root = new JSONObject(dispatcher);
                        // Debug mode turns on for any "debug" value other than the off marker; a
                        // missing key counts as off.
                        MNGConstants.DEBUG_MODE = !MNGConstants.MODE_DEBUG_OFF.equals(root.optString(MNGParameter.MNGDebug, MNGConstants.MODE_DEBUG_OFF));
                        placements = root.getJSONArray(MNGParameter.MNGPlacements);
                    }
                } catch (Exception e) {
                    MNGDebugLog.e(TAG, MNGConstants.Log.MNG_LOG_DISPATCHER_FAIL_TO_LOAD + " " + e);
                }
                final JSONArray loaded = placements;
                // Posted so that dispatcherDidLoad and the queued requests run on the main thread,
                // like the listener callbacks.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        dispatcherDidLoad(loaded);
                    }
                });
            }
        }.start();
    }

    private static boolean isExpired(String expires) {
        try {
            // Counts as expired when the date is missing or unparseable, or when it is not after
            // now, so a date equal to the current instant is expired.
            return expires == null || !new SimpleDateFormat(MNGConstants.DATE_FORMAT_KEY, Locale.US).parse(expires).after(new Date());
        } catch (Exception e) {
            return true;
        }
    }

    private static void dispatcherDidLoad(JSONArray placements) {
        List<Runnable> pending;
        synchronized (SolteBexFactory.class) {
            sLoading = false;
            // A failed load keeps any placements loaded earlier.
            if (placements != null)
                sPlacements = placements;
            // The queue is copied and emptied under the lock, then run outside it, so requests
            // queued while these run wait for the next load.
            pending = new ArrayList<Runnable>(sPending);
            sPending.clear();
        }
        if (placements != null) {
            MNGDebugLog.d(TAG, MNGConstants.Log.MNG_LOG_DISPATCHER_DID_LOAD);
            if (sFactoryListener != null)
                sFactoryListener.onSolteBexSDKFactoryDidFinishInitializing();
        }
        // Each queued request decides on its own: it fails if placements are still null and starts
        // otherwise.
        for (Runnable request : pending)
            request.run();
    }

    public void setPlacementId(String placementId) {
        mPlacementId = placementId;
    }

    /** @param timeOut seconds each ad server gets, instead of the dispatcher's timeout */
    public void setTimeOut(int timeOut) {
        // Converts seconds to milliseconds, so 3 becomes 3000. A value of 0 or less leaves
        // adapters on the dispatcher's timeout, because adapters only use a positive factory
        // timeout.
        mTimeOut = timeOut * 1000;
    }

    public void setRefreshableBanner(boolean refreshableBanner) {
        mRefreshableBanner = refreshableBanner;
    }

    public void setBannerListener(MNGBannerListener listener) {
        mBannerListener = listener;
    }

    public void setInterstitialListener(MNGInterstitialListener listener) {
        mInterstitialListener = listener;
    }

    /** Whether a request of this factory is still running. */
    public boolean isBusy() {
        return mBusy;
    }

    public void createBanner(MNGFrame frame) {
        createBanner(frame, null);
    }

    public void createBanner(MNGFrame frame, MNGPreference preference) {
        request(SolteBexType.SolteBexTypeBanner, frame, preference);
    }

    public void createInterstitial() {
        createInterstitial(null);
    }

    public void createInterstitial(MNGPreference preference) {
        request(SolteBexType.SolteBexTypeInterstitial, null, preference);
    }

    private void request(SolteBexType type, MNGFrame frame, MNGPreference preference) {
        // A call while busy or after release returns without any callback.
        if (mBusy || mReleased)
            return;
        mBusy = true;
        // Type, frame and preference are stored before any failure path, because fail uses mType
        // to choose the listener.
        mType = type;
        mFrame = frame;
        mPreference = preference;
        if (sAppId == null) {
            MNGDebugLog.e(TAG, MNGConstants.Log.MNG_LOG_NOT_INITIALIZE);
            fail(new Exception(MNGConstants.Log.MNG_LOG_NOT_INITIALIZE));
        } else if (sPlacements == null) {
            synchronized (SolteBexFactory.class) {
                sPending.add(new Runnable() {
                    public void run() {
                        if (sPlacements == null) {
                            fail(new Exception(MNGConstants.Log.MNG_LOG_DISPATCHER_FAIL_TO_LOAD));
                        } else {
                            start();
                        }
                    }
                });
            }
            loadDispatcher();
        } else {
            start();
        }
    }

    private void start() {
        // start can run later from the pending queue, after releaseMemory, so it checks mReleased
        // again.
        if (mReleased)
            return;
        JSONObject placement = null;
        // The loop does not stop at a match, so if several entries share the id, the last one is
        // used.
        for (int i = 0; i < sPlacements.length(); i++)
            if (sPlacements.optJSONObject(i).optString(MNGParameter.MNGPlacementsId).equals(mPlacementId))
                placement = sPlacements.optJSONObject(i);
        int capping = MNGConstants.CAPPING_NOT_SET;
        if (placement != null) {
            capping = placement.optInt(MNGParameter.MNGCapping, MNGConstants.CAPPING_NOT_SET);
            sCappingManager.setMaxCapping(mPlacementId, capping,
                    placement.optInt(MNGParameter.MNGCappingShift, MNGConstants.CAPPING_SHIFT_INIT));
        }
        int current = sCappingManager.getCurrentCappingIndex(mPlacementId);
        // The event is created before any early exit, so every outcome, including offline and an
        // unknown placement, is recorded through end.
        mEvent = new MNGEvent(mContext, mPlacementId, mType == SolteBexType.SolteBexTypeBanner
                ? MNGConstants.MNG_CREATE_BANNER : MNGConstants.MNG_CREATE_INTERSTITIAL,
                current, sCappingManager.getMaxCapping(mPlacementId), mPreference);
        if (!MNGUtils.isOnline(mContext)) {
            end(MNGConstants.Tracking.EVENT_STATUS_NO_INTERNET, MNGConstants.Log.MNG_LOG_NO_CONNECTION);
            return;
        }
        if (placement == null) {
            end(MNGConstants.Tracking.EVENT_STATUS_WRONG_PLACMENT_ID, MNGConstants.Log.MNG_LOG_WRONG_PLACEMENT);
            return;
        }
        MNGRequestAnalyticsManager.getInstance().printRequest(mPlacementId, mContext);
        // A locked placement ends as locked before capping is checked.
        if (sCappingManager.isLock(mPlacementId, this)) {
            end(MNGConstants.Tracking.EVENT_STATUS_LOCKED, MNGConstants.Log.MNG_LOG_LOCKED_PLACEMENT);
            return;
        }
        sCappingManager.Lock(mPlacementId, this);
        // With capping set and a positive current index, the ad servers are skipped: the index is
        // lowered and the request ends as capped. didFill sets the index back to the maximum.
        if (capping >= 0 && current > 0) {
            sCappingManager.decreaseCurrentCappingIndex(mPlacementId);
            end(MNGConstants.Tracking.EVENT_STATUS_CAPPED, MNGConstants.Log.MNG_LOG_REQUEST_CAPPED + current);
            return;
        }
        mRefreshRate = placement.optInt(MNGParameter.MNGRefreshRate, MNGConstants.REFRESH_RATE_NOT_SET);
        mAdServers = new ArrayList<JSONObject>();
        JSONArray servers = placement.optJSONArray(MNGParameter.MNGAdservers);
        for (int i = 0; servers != null && i < servers.length(); i++)
            mAdServers.add(servers.optJSONObject(i));
        MNGDebugLog.d(TAG, MNGConstants.Log.MNG_LOG_SORT);
        // Sorted by ascending priority, so priorities 3, 1, 2 are tried as 1, 2, 3; a missing
        // priority counts as 0. The sort is stable, so equal priorities keep the dispatcher's
        // order.
        Collections.sort(mAdServers, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                return a.optInt(MNGParameter.MNGPriority) - b.optInt(MNGParameter.MNGPriority);
            }
        });
        mNext = MNGConstants.COLLECTION_START;
        tryNext();
    }

    /** Asks the next ad server; when none is left, the request fails with no ads. */
    private void tryNext() {
        // The previous adapter is released first; its base releaseMemory drops its listener
        // references.
        releaseAdapter();
        while (!mReleased && mNext < mAdServers.size()) {
            JSONObject server = mAdServers.get(mNext++);
            String name = server.optString(MNGParameter.MNGName);
            HashMap<String, String> params = new HashMap<String, String>();
            JSONObject serverParams = server.optJSONObject(MNGParameter.MNGParams);
            // A server without params passes only its timeout and priority.
            for (Iterator<String> keys = serverParams != null ? serverParams.keys() : null; keys != null && keys.hasNext(); ) {
                String key = keys.next();
                params.put(key, serverParams.optString(key));
            }
            // A missing timeout becomes an empty string, which fails to parse in
            // checkTimeoutPriority and falls back to the default.
            params.put(MNGParameter.MNGTimeOut, server.optString(MNGParameter.MNGTimeOut));
            params.put(MNGParameter.MNGPriority, server.optString(MNGParameter.MNGPriority));
            SolteBexAdapter adapter = newAdapter(name, params);
            // An unknown network name is skipped and adds nothing to the event's stacks.
            if (adapter == null) {
                MNGDebugLog.e(TAG, MNGConstants.Log.MNG_LOG_ADAPTER_NOT_FOUND + name);
                continue;
            }
            MNGDebugLog.d(TAG, MNGConstants.Log.MNG_LOG_PRIORTY + server.optString(MNGParameter.MNGPriority));
            // The caller's timeout, when positive, wins over the server's own timeout inside the
            // adapter.
            adapter.mFactoryTimeOut = mTimeOut;
            adapter.setAdsType(mType);
            adapter.setBannerListener(this);
            adapter.setInterstitialListener(this);
            mAdapter = adapter;
            mStack = new MNGStack(name, server.optString(MNGParameter.MNGPriority));
            mStack.onStart();
            boolean created = mType == SolteBexType.SolteBexTypeBanner ? adapter.createBanner(mFrame, mPreference)
                    : adapter.createInterstitial(mPreference, true);
            // Read after the create call, so it records whatever timeout the adapter set during
            // that call.
            mStack.setTimeOut(String.valueOf(adapter.mTimeOut));
            // true means the adapter will answer through a callback, so the loop stops here and
            // waits.
            if (created)
                return;
            // false counts as an immediate no-ad, and the loop moves on in the same call.
            adServerDidEnd(MNGConstants.Tracking.STATUS_NO_AD);
            releaseAdapter();
        }
        // Running out of servers ends with status OK but with the no-ads message, so the listener
        // still receives a failure.
        if (!mReleased)
            end(MNGConstants.Tracking.EVENT_STATUS_OK, MNGConstants.Log.MNG_LOG_NO_ADS);
    }

    private SolteBexAdapter newAdapter(String name, HashMap<String, String> params) {
        // Maps the dispatcher's network name to an adapter that shares the main-thread handler; an
        // unknown name yields null.
        if (MNGParameter.MNGDFP.equals(name))
            return new MNGDFPAdapter(params, mContext, mHandler);
        if (MNGParameter.MNGAppNexus.equals(name))
            return new MNGAppNexusAdapter(params, mContext, mHandler);
        if (MNGParameter.MNGFb.equals(name))
            return new MNGFacebookAdapter(params, mContext, mHandler);
        if (MNGParameter.MNGRetency.equals(name))
            return new MNGRetencyAdapter(params, mContext, mHandler);
        if (MNGParameter.MNGNorviNex.equals(name))
            return new MNGNorviNexAdapter(params, mContext, mHandler);
        return null;
    }

    private void adServerDidEnd(String status) {
        // Closes the current server's timing with its status and adds it to the request's event.
        mStack.onEnd(status);
        mEvent.addStack(mStack);
    }

    /** Records the request's event; with an error message, tells the listener it failed. */
    private void end(String status, String error) {
        mEvent.onEnd(status);
        // The event is printed once, at the end of each request.
        MNGEventAnalyticsManager.getInstance().printEvent(mEvent, mContext);
        // A null error means success: only mBusy is cleared here, and the load callback is passed
        // on by the caller of didFill.
        if (error != null)
            fail(new Exception(error));
        else
            mBusy = false;
    }

    private void fail(final Exception exception) {
        mBusy = false;
        // Always posted, even from the main thread. The listener is chosen by mType; if that
        // listener is null, the failure is dropped.
        mHandler.post(new Runnable() {
            public void run() {
                if (mType == SolteBexType.SolteBexTypeBanner && mBannerListener != null)
                    mBannerListener.bannerDidFail(exception);
                else if (mType == SolteBexType.SolteBexTypeInterstitial && mInterstitialListener != null)
                    mInterstitialListener.interstitialDidFail(exception);
            }
        });
    }

    /** The ad server filled: the placement's capping starts over. */
    private void didFill() {
        adServerDidEnd(MNGConstants.Tracking.STATUS_SUCCESS);
        // Resets the placement's current index to its maximum, so the capping count starts again
        // after each fill.
        sCappingManager.setCurrentCappingIndex(mPlacementId, sCappingManager.getMaxCapping(mPlacementId));
        end(MNGConstants.Tracking.EVENT_STATUS_OK, null);
    }

    private void adServerDidFail(Exception exception) {
        MNGDebugLog.e(TAG, exception.toString());
        // A TimeoutException from the adapter is recorded as a timeout; any other exception is
        // recorded as no ad.
        adServerDidEnd(exception instanceof TimeoutException ? MNGConstants.Tracking.STATUS_TIMEOUT : MNGConstants.Tracking.STATUS_NO_AD);
        // The next server is tried on a later main-loop turn, not inside the adapter's own
        // callback.
        mHandler.post(new Runnable() {
            public void run() {
                tryNext();
            }
        });
    }

    @Override
    public void bannerDidLoad(View view) {
        // Drops callbacks that arrive after the request ended or the adapter was released.
        if (!mBusy || mAdapter == null)
            return;
        didFill();
        // The view is wrapped only when refreshing is enabled and the refresh rate is positive;
        // the container receives the current adapter, which remains mAdapter.
        if (mRefreshableBanner && mRefreshRate > 0) {
            mContainer = new MNGContainerView(mContext, mFrame, mPreference, mPlacementId, mRefreshRate, mAdapter);
            mContainer.addView(view);
            view = mContainer;
        }
        // The listener receives either the container or the network's own view.
        if (mBannerListener != null)
            mBannerListener.bannerDidLoad(view);
    }

    @Override
    public void bannerDidFail(Exception exception) {
        if (mBusy && mAdapter != null)
            adServerDidFail(exception);
    }

    @Override
    public void interstitialDidLoad() {
        if (!mBusy || mAdapter == null)
            return;
        // didFill runs first, so mBusy is already false when the listener is called; the
        // interstitial is then displayed at once.
        didFill();
        if (mInterstitialListener != null)
            mInterstitialListener.interstitialDidLoad();
        mAdapter.displayInterstitial();
    }

    @Override
    public void interstitialDidFail(Exception exception) {
        if (mBusy && mAdapter != null)
            adServerDidFail(exception);
    }

    @Override
    public void interstitialDisappear() {
        // Passed on without the busy check, because it arrives after the request has already
        // ended.
        if (mInterstitialListener != null)
            mInterstitialListener.interstitialDisappear();
    }

    private void releaseAdapter() {
        if (mAdapter != null) {
            mAdapter.releaseMemory();
            mAdapter = null;
        }
    }

    /** Stops the request, if any, and frees the ad, its container and the listeners. */
    public void releaseMemory() {
        // mReleased stops queued requests and the server loop; removing callbacks cancels posted
        // failures and retries that have not run yet.
        mReleased = true;
        mBusy = false;
        mHandler.removeCallbacksAndMessages(null);
        releaseAdapter();
        if (mContainer != null) {
            mContainer.releaseMemory();
            mContainer = null;
        }
        mBannerListener = null;
        mInterstitialListener = null;
    }
}
