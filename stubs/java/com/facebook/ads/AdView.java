package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

import stubs.AdStandIn;

/** Stand-in for Facebook Audience Network's banner: loads the placeholder ad or reports no fill. */
public class AdView extends FrameLayout implements Ad {
    private AdListener mListener;
    private boolean mDestroyed;

    /**
     * The placement ID and size are ignored here; the SDK's AdView uses them to request and size
     * its ad.
     */
    public AdView(Context context, String placementId, AdSize size) {
        super(context);
    }

    public void setAdListener(AdListener listener) {
        mListener = listener;
    }

    public void loadAd() {
        AdStandIn.answer("fb", new Runnable() {
            public void run() {
                if (mDestroyed || mListener == null)
                    return;
                addView(AdStandIn.placeholder(getContext()));
                mListener.onAdLoaded(AdView.this);
            }
        }, new Runnable() {
            public void run() {
                if (!mDestroyed && mListener != null)
                    mListener.onError(AdView.this, AdError.NO_FILL);
            }
        });
    }

    public void destroy() {
        mDestroyed = true;
        removeAllViews();
    }
}
