/*
 * Lays out a title row and a detail line for one in-stream ad and tracks its life through the
 * SDK's display events. The SDK sets the ids, package, format and event sink with setAppDetails.
 * Before that call, track drops every event, so the order of calls decides which events reach the
 * reports. internalCleanup cuts the sink and empties the view, while finish only disables the tap.
 */
package com.norvinex.adUnitJAR.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvinex.adUnitJAR.adUnit.Ad;
import com.norvinex.adUnitJAR.sdkimpl.AFAdSDKPrivateAdDisplayEvents;
import com.norvinex.adUnitJAR.utils.AFUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * An in-stream (Sashimi) ad: the app's icon, title, category, tagline and price; a tap opens the
 * app in the store. It reports, like the native ad, 106 (details set), 100 (shown), 101 (tap),
 * 102/107 (closed by the user or not). Subclasses are built by the SDK with (Context, AFAdSizeProvider).
 */
public abstract class AFAdSDKSashimiView extends LinearLayout {

    private final TextView mTitle;
    private final TextView mDetails;
    /**
     * Start empty, so setting only the category first shows "Games -  - ".
     */
    private String mCategory = "", mTagline = "", mPrice = "";
    private long mAdAppId;
    private long mCampaignId;
    private String mPackageName;
    private Ad.AFFlatAdType mFlatType;
    private AFAdSDKPrivateAdDisplayEvents mEvents;

    public AFAdSDKSashimiView(Context context, AFAdSDK.AFAdSizeProvider sizeProvider) {
        super(context);
        setOrientation(VERTICAL);
        // The size is read once at construction; a later change in the provider does not resize
        // this view.
        AFAdSDK.AFAdSize size = sizeProvider.provideSize();
        setMinimumWidth(size.width);
        setMinimumHeight(size.height);
        mTitle = new TextView(context);
        mDetails = new TextView(context);
        addView(mTitle);
        addView(mDetails);
        setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                track(101);
                // Uses the ids, package and format stored by setAppDetails at the time of the tap.
                AFUtils.launchAppInStore(getContext(), mAdAppId, mPackageName, mFlatType, mCampaignId);
            }
        });
    }

    public long getAdAppId() {
        return mAdAppId;
    }

    /**
     * Only the icon is shown, to the left of the title; the shown event is tracked even when the
     * icon is null.
     */
    public void onAssetsReceived(Bitmap icon, Bitmap screenshot) {
        if (icon != null)
            mTitle.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), icon), null, null, null);
        track(100);
    }

    public void setTitleText(String title) {
        mTitle.setText(title);
    }

    public void setCategoryText(String category) {
        mCategory = category;
        showDetails();
    }

    public void setTaglineText(String tagline) {
        mTagline = tagline;
        showDetails();
    }

    public void setPriceText(String price) {
        mPrice = price;
        showDetails();
    }

    private void showDetails() {
        mDetails.setText(mCategory + " - " + mTagline + " - " + mPrice);
    }

    /**
     * Stores the event sink, so it must come before the other tracked calls; 106 is the first
     * event that can be sent.
     */
    public void setAppDetails(long appId, long campaignId, String packageName, Ad.AFFlatAdType flatType, AFAdSDKPrivateAdDisplayEvents events) {
        mAdAppId = appId;
        mCampaignId = campaignId;
        mPackageName = packageName;
        mFlatType = flatType;
        mEvents = events;
        track(106);
    }

    /** Records that the ad was closed (by the user or not). */
    public void trackDismissal(boolean byUser) {
        track(byUser ? 102 : 107);
    }

    /**
     * Each event carries the app id, the campaign id and the format code of the stored flat type.
     */
    private void track(int eventType) {
        if (mEvents == null)
            return;
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("target_app_id", String.valueOf(mAdAppId));
        parameters.put("campaign_id", String.valueOf(mCampaignId));
        parameters.put("ad_format", String.valueOf(AFUtils.getEventAdFormat(mFlatType)));
        mEvents.trackEvent(eventType, parameters);
    }

    public void finish() {
        setOnClickListener(null);
    }

    /**
     * Dropping the sink makes any later tap or dismissal track nothing.
     */
    public void internalCleanup() {
        mEvents = null;
        removeAllViews();
    }
}
