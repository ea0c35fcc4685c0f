package com.retency.sdk.android.banner;

import android.content.Context;
import android.widget.FrameLayout;

import com.retency.sdk.android.Ad;
import com.retency.sdk.android.AdListener;

import java.util.List;

import stubs.AdStandIn;

/** Stand-in for the Retency SDK's banner: loads the placeholder ad or finds no ad. */
public class AdView extends FrameLayout {
    private AdListener mListener;

    public AdView(Context context, String placementId) {
        super(context);
    }

    public void setAdspaceWidth(int width) {}

    public void setAdspaceHeight(int height) {}

    public void setAdListener(AdListener listener) {
        mListener = listener;
    }

    public void setUserAge(int age) {}

    public void setKeywords(List<String> keywords) {}

    public void loadNextAd() {
        AdStandIn.answer("retency", new Runnable() {
            public void run() {
                if (mListener == null)
                    return;
                removeAllViews();
                addView(AdStandIn.placeholder(getContext()));
                mListener.adLoadSucceeded(new Ad());
            }
        }, new Runnable() {
            public void run() {
                if (mListener != null)
                    mListener.noAdFound();
            }
        });
    }

    public void release() {
        mListener = null;
        removeAllViews();
    }
}
