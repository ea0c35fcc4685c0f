package com.misavo.library;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.misavo.library.adapters.AbstractAdapter;
import com.misavo.library.events.VPAIDEvent;
import com.misavo.library.events.VPAIDEventListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the misavo video-ad player. Its ad server answers every publisher with a
 * third-party ad: a Google IMA ad tag for the publisher's verticals, played by the adapter the app
 * bundles (com.misavo.adapters.GoogleIMA3Adapter, loaded by name as the player loads third-party
 * adapters). The adapter's events reach the app's listeners; stopAd ends the ad ("AdStopped").
 * No fill comes from the IMA stand-in ("ima" in stubs.ads.nofill).
 */
public class AdView extends FrameLayout {

    private static final String ADAPTER = "com.misavo.adapters.GoogleIMA3Adapter";

    private final Map<String, VPAIDEventListener> mListeners = new HashMap<String, VPAIDEventListener>();
    private AbstractAdapter mAdapter;
    private boolean mStopping;
    private boolean mEnded;

    public AdView(Context context) {
        super(context);
    }

    public void setDebug(boolean debug) {}

    public void addEventListener(String type, VPAIDEventListener listener) {
        mListeners.put(type, listener);
    }

    public void initAd(Map<String, String> parameters) {
        Map<String, String> ad = new HashMap<String, String>();
        ad.put("adTagUrl", "http://ads.misavo.example/vast?publisher=" + Uri.encode(parameters.get("LR_PUBLISHER_ID"))
                + "&verticals=" + Uri.encode(parameters.get("LR_VERTICALS")));
        try {
            mAdapter = (AbstractAdapter) Class.forName(ADAPTER).getConstructor(Context.class).newInstance(getContext());
        } catch (Exception e) {
            post("AdError");
            return;
        }
        addView(mAdapter, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mAdapter.initAd(ad, new VPAIDEventListener() {
            public void onEvent(VPAIDEvent event) {
                dispatch(event.getType());
            }
        });
    }

    public void startAd() {
        if (mAdapter != null && !mStopping)
            mAdapter.startAd();
    }

    public void stopAd() {
        if (mEnded || mStopping)
            return;
        mStopping = true;
        if (mAdapter != null)
            mAdapter.stopAd();
        post("AdStopped");
    }

    private void post(final String type) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                dispatch(type);
            }
        });
    }

    /** Tells the app's listener; nothing follows the ad's end (AdStopped or AdError). */
    private void dispatch(String type) {
        if (mEnded)
            return;
        mEnded = type.equals("AdStopped") || type.equals("AdError");
        VPAIDEventListener listener = mListeners.get(type);
        if (listener != null)
            listener.onEvent(new VPAIDEvent(type));
    }
}
