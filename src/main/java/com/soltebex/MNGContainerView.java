package com.soltebex;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;

import com.soltebex.listener.MNGBannerListener;
import com.soltebex.util.MNGDebugLog;
import com.soltebex.util.MNGFrame;
import com.soltebex.util.MNGPreference;

/**
 * Displays banner fetched from {@link SolteBexFactory} object.<br> 
 * The banner view can be refresh if set a time interval.<br> 
 * 
 * It wont request ads if the {@link MNGContainerView} is not displayed.<br>
 * Therefore it prevent unnecessary allocations.
 *
 */

class MNGContainerView extends RelativeLayout implements MNGBannerListener	{


	/** Refresh the banner when the banner view is shown */
	private SolteBexFactory mFirstBannerFactory;
	/** Hold the factory of the currently displayed banner */
	private SolteBexFactory mSecondBannerFactory;

	/** Refresh rate in millisecond */
	private int mRefreshRate;
	/** Placement id used to request the banner */
	private String mPlacementId;
	private MNGFrame mMNGFrame;
	private Context mContext;
	
	private boolean mIsAttachedToWindow = false;
	private boolean mIsReleased = false;
	
	/** Handler for ads refreshing */
	private Handler mHandler;
	/** Runnable used in postdelayed, used for refreshing banner */
	private Runnable mRunnable;
	private final String TAG = SolteBexFactory.class.getSimpleName();
	private SolteBexAdapter mInitAdapter;
	private MNGPreference mMNGPreference;

	/**
	 * Create banner view for placement id
	 */
	public MNGContainerView(Context context, MNGFrame frame, MNGPreference preference, String placmentId, int refreshRate, SolteBexAdapter initFactory) {
		super(context);
		mMNGFrame = frame;
		this.mContext = context;
		mPlacementId = placmentId;
		// The refresh rate arrives in seconds and is kept in milliseconds, so 30 becomes 30000.
		// Only a positive value starts the refresh cycle in onAttachedToWindow.
		mRefreshRate = refreshRate * 1000;
		this.mMNGPreference = preference;
		this.mInitAdapter = initFactory;
		mHandler = new Handler();
		mRunnable = new Runnable() {
			@Override
			public void run() {
				refreshBanner();
			}
		};
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		mIsAttachedToWindow = true;
		if (mRefreshRate > 0 && mHandler != null) {
			// Removing first keeps a detach followed by a reattach from queuing a second refresh.
			mHandler.removeCallbacks(mRunnable);
			// While a request is in flight, its load or fail callback posts the next refresh, so
			// none is queued here.
			if (mFirstBannerFactory == null || !mFirstBannerFactory.isBusy()) {
				mHandler.postDelayed(mRunnable, mRefreshRate);
				
			}
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		mIsAttachedToWindow = false;
		if (mHandler != null) {
			mHandler.removeCallbacks(mRunnable);
		}
		super.onDetachedFromWindow();
	}

	/**
	 * Method to release the memory and avoid memory leak from the banner factory if any
	 */
	void releaseMemory() {
		// Set first so a refresh already running on the handler stops before requesting.
		mIsReleased = true;
		removeAllViews();
		if (mHandler != null) {
			mHandler.removeCallbacks(mRunnable);
			// With the handler gone, later load or fail callbacks cannot schedule another refresh.
			mHandler = null;
		}
		if (mFirstBannerFactory != null) {
			mFirstBannerFactory.releaseMemory();
			mFirstBannerFactory = null;
		}
		if (mSecondBannerFactory != null) {
			mSecondBannerFactory.releaseMemory();
			mSecondBannerFactory = null;
		}
	}
	
	private void refreshBanner() {
		if (mIsAttachedToWindow && !mIsReleased && mPlacementId != null) {
			// isShown also needs every ancestor to be visible. A hidden banner makes no request
			// and checks again after one interval.
			if (isShown()) {
				if (mFirstBannerFactory == null) {
					mFirstBannerFactory = new SolteBexFactory(mContext);
				}
				mFirstBannerFactory.setPlacementId(mPlacementId);
				mFirstBannerFactory.setRefreshableBanner(false);
				mFirstBannerFactory.setBannerListener(this);
				mFirstBannerFactory.createBanner(mMNGFrame, mMNGPreference);
	
			} else {
				// The banner is not visible so verify when will be necessary to refresh
				if (mHandler != null) {
					mHandler.postDelayed(mRunnable, mRefreshRate);
				}
			}
		}
	}

	@Override
	public void bannerDidLoad(View contentView) {
		MNGDebugLog.d(TAG, "Banner did refresh");
		removeAllViews();
		addView(contentView);
		// The adapter that supplied the first banner is released once a refreshed banner replaces
		// it.
		if (mInitAdapter != null) {
			mInitAdapter.releaseMemory();
			mInitAdapter = null;
		}
		// The old factory is released only after its view was removed above. The new one is kept
		// so its view stays valid, and mFirstBannerFactory is cleared so the next refresh builds a
		// new factory.
		if (mSecondBannerFactory != null) {
			mSecondBannerFactory.releaseMemory();
		}
		// Hold reference to the successful factory
		mSecondBannerFactory = mFirstBannerFactory;
		mFirstBannerFactory = null;
		if (mHandler != null && mIsAttachedToWindow &&  !mIsReleased) {
			mHandler.postDelayed(mRunnable, mRefreshRate);
		}
	}

	@Override
	public void bannerDidFail(Exception exception) {
		// On failure the current banner stays, and another try comes after one interval.
		MNGDebugLog.e(TAG, "Banner did fail to refresh " + exception.toString());
		if (mHandler != null && mIsAttachedToWindow && !mIsReleased) {
			mHandler.postDelayed(mRunnable, mRefreshRate);
		}
	}
}
