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

import com.norvinex.adUnitJAR.adUnit.Ad;
import com.norvinex.adUnitJAR.sdkimpl.DefaultAFAdSDK;
import com.norvinex.adUnitJAR.utils.AFUtils;

/**
 * A modal ad over the activity: the app's screenshot, title and a store button; closing it
 * removes it and tells the SDK the modal ad is over.
 */
class AFModalView extends LinearLayout {

    private final Ad mAd;
    private final DefaultAFAdSDK mSdk;
    private boolean mDismissed;

    AFModalView(Context context, final Ad ad, Bitmap icon, Bitmap screenshot, DefaultAFAdSDK sdk) {
        super(context);
        mAd = ad;
        mSdk = sdk;
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        ImageView image = new ImageView(context);
        image.setImageBitmap(screenshot != null ? screenshot : icon);
        addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        TextView title = new TextView(context);
        title.setText(ad.getApp().getDisplayableTitle());
        addView(title);
        Button install = new Button(context);
        install.setText(AFUtils.getActionButtonText());
        install.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                AFUtils.launchAppInStore(getContext(), ad.getApp().getId(), ad.getApp().getPkgName(),
                        Ad.AFFlatAdType.AFFlatAdTypeSushi, ad.getUid());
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
        if (getParent() != null)
            ((ViewGroup) getParent()).removeView(this);
        mSdk.onModalAdFinished(mAd.getApp().getId());
    }

    public void pause() {
    }

    public void resume() {
    }
}
