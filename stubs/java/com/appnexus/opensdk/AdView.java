package com.appnexus.opensdk;

import android.content.Context;
import android.widget.FrameLayout;

import stubs.AdStandIn;

/** Stand-in for the AppNexus SDK's ad views: placement, targeting and one load at a time. */
public abstract class AdView extends FrameLayout {

    public enum GENDER {
        MALE, FEMALE, UNKNOWN
    }

    AdListener mAdListener;

    AdView(Context context) {
        super(context);
    }

    public void setPlacementID(String placementId) {}

    public void setOpensNativeBrowser(boolean opensNativeBrowser) {}

    public void setAdListener(AdListener listener) {
        mAdListener = listener;
    }

    public void addCustomKeywords(String key, String value) {}

    public void setAge(String age) {}

    public void setGender(GENDER gender) {}

    /** Asks the stand-in network; onLoaded runs before the listener hears of a fill. */
    void load(final Runnable onLoaded) {
        AdStandIn.answer("appnexus", new Runnable() {
            public void run() {
                onLoaded.run();
                if (mAdListener != null)
                    mAdListener.onAdLoaded(AdView.this);
            }
        }, new Runnable() {
            public void run() {
                if (mAdListener != null)
                    mAdListener.onAdRequestFailed(AdView.this, ResultCode.UNABLE_TO_FILL);
            }
        });
    }
}
