/*
 * Wraps the IMA SDK in an adapter view that loads one ad tag, plays it in an embedded player and
 * turns SDK events into VPAID-style events. The constructor builds the SDK objects and views and
 * binds them into a display container. initialize then requests ads for the "adTagUrl" parameter.
 * The delivered manager is initialized, and its first LOADED event marks it ready for startAd. The
 * flags are shared between the SDK listeners and the control methods, and after destroy all four
 * listeners ignore events.
 */
package com.misavo.adapters;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdError;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import com.misavo.library.adapters.AbstractAdapter;
import com.misavo.library.adapters.AdapterFeature;
import com.misavo.library.dev.Debug;
import com.misavo.library.events.VPAIDEvent;

import java.util.Locale;

public class GoogleIMA3Adapter extends AbstractAdapter {
    /**
     * Set by destroy and cleared by initialize; every listener checks it before acting, so late
     * SDK callbacks after a stop are dropped.
     */
    private boolean destroyed;
    /**
     * Set true on STARTED and RESUMED and false on PAUSED, COMPLETED and ALL_ADS_COMPLETED;
     * pauseAd, resumeAd and destroy decide from it.
     */
    private boolean isAdPlaying;
    private boolean isAdStarted;
    /**
     * True once the first LOADED event arrives; startAd refuses to run until then, and any later
     * LOADED starts playback directly.
     */
    private boolean receivedAdsLoaded;

    private AdDisplayContainer container;

    private FrameLayout adUiContainer;
    private GoogleAdPlayer videoPlayer;

    private ImaSdkFactory sdkFactory;
    private ImaSdkSettings sdkSettings;
    private AdsLoader adsLoader;
    private AdsManager adsManager;

    public GoogleIMA3Adapter (Context context) {
        super(context);

        // Resolve the ISO 639 language code; it is only applied when available
        String language = Locale.getDefault().getLanguage();
        Debug.v("Init Google IMA3 language=" + (language != null ? language : "null")) ;

        sdkFactory = ImaSdkFactory.getInstance();
        // Settings are prepared before the loader is created because they are handed to
        // createAdsLoader.
        sdkSettings = sdkFactory.createImaSdkSettings();

        if (language != null && language.length() > 0) {
            sdkSettings.setLanguage(language);
        }

        adsLoader = sdkFactory.createAdsLoader(context, sdkSettings);


        videoPlayer = new GoogleAdPlayer(context);
        RelativeLayout.LayoutParams videoViewLayoutParams = new RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        videoViewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        // The player is added first so the ad UI container, added next, is drawn on top of the
        // video.
        addView(videoPlayer, videoViewLayoutParams);

        adUiContainer = new FrameLayout(getContext());

        addView(adUiContainer, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Links the SDK to the player for playback and to the frame for its ad UI.
        container = sdkFactory.createAdDisplayContainer();
        container.setPlayer(videoPlayer);
        container.setAdContainer(adUiContainer);
    }

    public String getTAG () {
        return "GIMA";
    }

    @Override
    protected void initialize () {
        Debug.v("Initializing GoogleIMA3 Adapter");

        // Resetting both flags lets an adapter be initialized again after destroy, which removed
        // the loader listeners that are re-added below.
        receivedAdsLoaded = false;
        destroyed = false;

        String tagUrl = getThirdPartyParameter("adTagUrl");

        // Null tags and any tag of four characters or fewer, such as "" or "http", fail with error
        // 901 and no request is made.
        if (tagUrl == null || tagUrl.length() <= 4) {
            dispatchErrorEvent(901, "Failed to retrieve Google IMA tagUrl.");
            return;
        }

        Debug.d("Google Adapter requesting ads for tagUrl=" + tagUrl);

        AdsRequest request = sdkFactory.createAdsRequest();
        request.setAdTagUrl(tagUrl);
        request.setAdDisplayContainer(container);

        // Listeners are attached before requestAds so the loaded or error callback has a receiver
        // when it fires.
        adsLoader.addAdErrorListener(imaAdErrorListener);
        adsLoader.addAdsLoadedListener(imaAdsLoadedListener);

        adsLoader.requestAds(request);
    }

    /**
     * Both checks report error 901 instead of throwing: the manager must exist and its first
     * LOADED event must have been seen.
     */
    public void startAd () {
        if (adsManager == null) {
            dispatchErrorEvent(901, "Cannot start Google ad because adsManager==null");
            return;
        }
        if (!receivedAdsLoaded) {
            dispatchErrorEvent(901, "Cannot start Google ad because adsManager is not loaded yet.");
            return;
        }

        Debug.v("Google IMA calling adsManager.start()");
        adsManager.start();
    }

    public boolean supportsFeature (AdapterFeature feature) {
        // The switch has only a default branch, so every feature reports false.
        switch (feature) {
            default:
                return false;
        }
    }

    /**
     * Acts only while the ad has started and is playing; isAdPlaying itself is changed only by the
     * PAUSED and RESUMED event handlers, not here.
     */
    public void pauseAd () {
        if (videoPlayer == null || destroyed) {
            return;
        }

        if (isAdStarted && isAdPlaying) {
            Debug.v("Google pausing ad");

            videoPlayer.pauseAd();
            videoPlayer.savePosition();
        }
    }

    public void resumeAd () {
        if (videoPlayer == null || destroyed) {
            return;
        }

        // Resumes only a started ad that the flags show as paused.
        if (isAdStarted && !isAdPlaying) {
            Debug.v("Google resuming ad");

            videoPlayer.resumeAd();
        }
    }

    /**
     * Stopping destroys the adapter, so afterwards pause and resume return early and the time
     * getters return -2.
     */
    public void stopAd () {
        if (destroyed) {
            return;
        }
        Debug.v("Google stop current ad...");
        destroy();
    }

    /**
     * Truncates the SDK's duration to an int, e.g. 15.7 becomes 15; returns -2 when the ad has not
     * started, is destroyed, or reports a duration of 0 or less.
     */
    public int getAdDuration () {
        if (videoPlayer != null && isAdStarted && !destroyed) {
            VideoProgressUpdate vpu = videoPlayer.getProgress();
            int i = (int)vpu.getDuration();
            if (i > 0) {
                return i;
            }
        }

        return -2;
    }

    public int getAdRemainingTime () {
        if (videoPlayer != null && isAdStarted && !destroyed) {
            VideoProgressUpdate vpu = videoPlayer.getProgress();
            // Remaining time is duration minus current time, truncated: 30.0 minus 12.4 gives
            // 17.6, returned as 17. Zero is returned, but a negative result falls through to -2.
            int i = (int)(vpu.getDuration() - vpu.getCurrentTime());
            if (i >= 0) {
                return i;
            }
        }

        return -2;
    }

    @Override
    public void destroy () {
        if (!destroyed) {
            Debug.v("Google IMA adapter destroy");
            // pauseAd runs before destroyed is set, because it returns early once that flag is
            // true.
            if (isAdPlaying) {
                pauseAd();
            }

            if (adsLoader != null) {
                adsLoader.removeAdErrorListener(imaAdErrorListener);
                adsLoader.removeAdsLoadedListener(imaAdsLoadedListener);
            }
            if (adsManager != null) {
                adsManager.removeAdErrorListener(imaAdsManager_AdErrorListener);
                adsManager.removeAdEventListener(imaAdsManager_AdEventListener);
                adsManager.destroy();
            }
        }

        // The flags are reset even when destroy is called again on an already destroyed adapter.
        receivedAdsLoaded = false;
        destroyed = true;
    }

    /**
     * Fires when the loader's ad request fails; the SDK message, or "unknown error" when none is
     * given, is reported as error 901.
     */
    private AdErrorEvent.AdErrorListener imaAdErrorListener = new AdErrorEvent.AdErrorListener() {
        public void onAdError (AdErrorEvent ev) {
            if (!destroyed) {
                AdError err = ev.getError();
                String s = err != null ? err.getMessage() : "unknown error";
                dispatchErrorEvent(901, "Google IMA init failed: " + s);
            }
        }
    };

    private AdsLoader.AdsLoadedListener imaAdsLoadedListener = new AdsLoader.AdsLoadedListener() {
        // Stores the manager, attaches its listeners and calls init; once destroyed, the delivered
        // manager is neither stored nor initialized.
        public void onAdsManagerLoaded (AdsManagerLoadedEvent ev) {
            Debug.v("Google onAdsManagerLoaded() received");
            if (!destroyed) {
                adsManager = ev.getAdsManager();
                adsManager.addAdErrorListener(imaAdsManager_AdErrorListener);
                adsManager.addAdEventListener(imaAdsManager_AdEventListener);

                Debug.d("Google calling adsManager.init()");
                adsManager.init();
            }
        }
    };

    /**
     * Reports errors raised by the manager while loading or playing, also as error 901.
     */
    private AdErrorEvent.AdErrorListener imaAdsManager_AdErrorListener = new AdErrorEvent.AdErrorListener() {
        public void onAdError (AdErrorEvent ev)  {
            if (!destroyed) {
                AdError err = ev.getError();
                String s = err != null ? err.getMessage() : "unknown error";
                dispatchErrorEvent(901, "Google IMA error: " + s);
            }
        }
    };

    private AdEvent.AdEventListener imaAdsManager_AdEventListener = new AdEvent.AdEventListener() {
        // Maps SDK event types to VPAID event names and updates the playback flags; types not
        // listed are ignored.
        public void onAdEvent (AdEvent ev) {
            Debug.v("Google received Event=" + ev.getType());
            if (!destroyed) {
                switch (ev.getType()) {
                    case ALL_ADS_COMPLETED:
                        // All ads finishing clears both flags without dispatching an event.
                        isAdStarted = false;
                        isAdPlaying = false;
                        break;
                    case CLICKED:
                        dispatchEvent(new VPAIDEvent("AdClickThru"));
                        break;
                    case COMPLETED:
                        isAdStarted = false;
                        isAdPlaying = false;
                        dispatchEvent(new VPAIDEvent("AdVideoComplete"));
                        break;
                    case CONTENT_PAUSE_REQUESTED:
                        // The SDK asking for content to pause is reported as AdStarted, and its
                        // request to resume content as AdStopped.
                        dispatchEvent(new VPAIDEvent("AdStarted"));
                        break;
                    case CONTENT_RESUME_REQUESTED:
                        dispatchEvent(new VPAIDEvent("AdStopped"));
                        break;
                    case FIRST_QUARTILE:
                        dispatchEvent(new VPAIDEvent("AdVideoFirstQuartile"));
                        break;
                    case MIDPOINT:
                        dispatchEvent(new VPAIDEvent("AdVideoMidpoint"));
                        break;
                    case PAUSED:
                        isAdPlaying = false;
                        dispatchEvent(new VPAIDEvent("AdPaused"));
                        break;
                    case RESUMED:
                        isAdPlaying = true;
                        dispatchEvent(new VPAIDEvent("AdPlaying"));
                        break;
                    case SKIPPED:
                        dispatchEvent(new VPAIDEvent("AdSkipped"));
                        break;
                    case STARTED:
                        // AdVideoStart is dispatched before AdImpression, and both flags become
                        // true so pause and the time getters start working.
                        isAdStarted = true;
                        isAdPlaying = true;
                        dispatchEvent(new VPAIDEvent("AdVideoStart"));
                        dispatchEvent(new VPAIDEvent("AdImpression"));
                        break;
                    case THIRD_QUARTILE:
                        dispatchEvent(new VPAIDEvent("AdVideoThirdQuartile"));
                        break;
                    case LOADED:
                        // The first LOADED sets the flag that startAd requires and reports
                        // AdLoaded.
                        if (!receivedAdsLoaded) {
                            receivedAdsLoaded = true;
                            dispatchEvent(new VPAIDEvent("AdLoaded"));
                        } else {
                            // Any later load starts playback right away
                            if (adsManager != null) {
                                adsManager.start();
                            }
                        }
                        break;
                }
            }
        }
    };
}
