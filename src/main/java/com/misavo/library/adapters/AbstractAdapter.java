package com.misavo.library.adapters;

import android.content.Context;
import android.widget.RelativeLayout;

import com.misavo.library.dev.Debug;
import com.misavo.library.events.VPAIDEvent;
import com.misavo.library.events.VPAIDEventListener;

import java.util.HashMap;
import java.util.Map;

/**
 * A third-party ad player behind the video-ad view: it gets the ad's parameters and tells its
 * progress as VPAID events ("AdLoaded", "AdImpression", "AdStopped", "AdError", ...).
 */
public abstract class AbstractAdapter extends RelativeLayout {

    private Map<String, String> mThirdPartyParameters = new HashMap<String, String>();
    private VPAIDEventListener mListener;

    public AbstractAdapter(Context context) {
        super(context);
    }

    /** Starts loading an ad with the given parameters; its events go to listener. */
    public void initAd(Map<String, String> thirdPartyParameters, VPAIDEventListener listener) {
        mThirdPartyParameters = thirdPartyParameters;
        mListener = listener;
        initialize();
    }

    protected abstract void initialize();

    public abstract void startAd();

    public abstract void stopAd();

    public void destroy() {
        mListener = null;
    }

    protected String getThirdPartyParameter(String name) {
        return mThirdPartyParameters.get(name);
    }

    protected void dispatchErrorEvent(int code, String message) {
        Debug.d("ad error " + code + ": " + message);
        dispatchEvent(new VPAIDEvent("AdError"));
    }

    protected void dispatchEvent(VPAIDEvent event) {
        if (mListener != null)
            mListener.onEvent(event);
    }
}
