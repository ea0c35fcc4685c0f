/*
 * Builds a vertical layout showing one ad and reports its lifecycle to the SDK. Attaching to a
 * window triggers the shown event and the display callbacks. Either button leads to onAdDismissed,
 * which detaches the view, tells the SDK the app id and runs the dismiss callbacks. Every tracked
 * event carries the target app id, the campaign uid and the Sushi format code.
 */
package com.norvinex.adUnitJAR.display;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.norvinex.adUnitJAR.adUnit.Ad;
import com.norvinex.adUnitJAR.sdk.AFAdSDKEventsDelegate;
import com.norvinex.adUnitJAR.sdkimpl.DefaultAFAdSDK;
import com.norvinex.adUnitJAR.utils.AFUtils;

/**
 * A modal ad over the activity: the app's screenshot, title and a store button. It tells the SDK's
 * delegates when it shows and closes and reports 100 (shown), 101 (store button), 102/107
 * (closed by the user or not); closing removes it and tells the SDK the modal ad is over.
 */
class AFModalView extends LinearLayout {

    private final Ad mAd;
    private final DefaultAFAdSDK mSdk;
    /**
     * Guards onAdDismissed, so a second call from a button or the SDK tracks and notifies nothing
     * more.
     */
    private boolean mDismissed;

    AFModalView(Context context, final Ad ad, Bitmap icon, Bitmap screenshot, DefaultAFAdSDK sdk) {
        super(context);
        mAd = ad;
        mSdk = sdk;
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        ImageView image = new ImageView(context);
        // Falls back to the icon when no screenshot is given; weight 1 gives the image all spare
        // height.
        image.setImageBitmap(screenshot != null ? screenshot : icon);
        addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        TextView title = new TextView(context);
        title.setText(ad.getApp().getDisplayableTitle());
        addView(title);
        Button install = new Button(context);
        install.setText(AFUtils.getActionButtonText());
        install.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                track(101);
                AFUtils.launchAppInStore(getContext(), ad.getApp().getId(), ad.getApp().getPkgName(),
                        Ad.AFFlatAdType.AFFlatAdTypeSushi, ad.getUid());
                // After the store launch the ad closes as a user dismissal, so a store tap tracks
                // 101 and then 102.
                onAdDismissed(true);
            }
        });
        addView(install);
        Button close = new Button(context);
        close.setText("Close");
        close.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                onAdDismissed(true);
            }
        });
        addView(close);
    }

    /** Removes the ad; byUser tells whether the user closed it. */
    public void onAdDismissed(boolean byUser) {
        if (mDismissed)
            return;
        mDismissed = true;
        track(byUser ? 102 : 107);
        // Removes the view only when it is attached; a view never added still finishes in the SDK
        // and fires the callbacks.
        if (getParent() != null)
            ((ViewGroup) getParent()).removeView(this);
        mSdk.onModalAdFinished(mAd.getApp().getId());
        for (AFAdSDKEventsDelegate delegate : delegates()) {
            // Each delegate gets pre-dismiss and then dismissed back to back, after the view is
            // already removed.
            delegate.onModalAdPreDismiss();
            delegate.onModalAdDismissed();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Tracked on every attach, so detaching and reattaching the same view reports 100 again.
        track(100);
        for (AFAdSDKEventsDelegate delegate : delegates()) {
            delegate.onModalAdPreDisplay();
            delegate.onModalAdDisplayed();
        }
    }

    private List<AFAdSDKEventsDelegate> delegates() {
        // Merges the SDK's delegate list with its single delegate, skipping it when it is already
        // listed so no delegate is called twice.
        List<AFAdSDKEventsDelegate> delegates = new ArrayList<AFAdSDKEventsDelegate>(mSdk.getEventsDelegateList());
        if (mSdk.getEventsDelegate() != null && !delegates.contains(mSdk.getEventsDelegate()))
            delegates.add(mSdk.getEventsDelegate());
        return delegates;
    }

    private void track(int eventType) {
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("target_app_id", String.valueOf(mAd.getApp().getId()));
        parameters.put("campaign_id", String.valueOf(mAd.getUid()));
        parameters.put("ad_format", String.valueOf(AFUtils.getEventAdFormat(Ad.AFFlatAdType.AFFlatAdTypeSushi)));
        mSdk.trackEvent(eventType, parameters);
    }

    public void pause() {
    }

    public void resume() {
    }
}
