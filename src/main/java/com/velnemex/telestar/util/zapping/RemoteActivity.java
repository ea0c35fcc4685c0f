/*
 * Hosts a remote-control popup with a layout chosen by the active channel lineup's name and a
 * fragment whose class comes from the intent. It listens to ZappingHelper from onCreate to
 * onDestroy and closes itself when the device that was active at the last resume disconnects.
 * Digits passed to onNumericKeyPressed build a channel number shown in an overlay. One second
 * after the last digit, mShouldZapRunnable hands that number to the numeric-zapping listener and
 * resets it.
 */
package com.velnemex.telestar.util.zapping;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.velnemex.telestar.R;
import com.velnemex.telestar.model.TVChannelLineup;
import com.velnemex.telestar.ui.core.FontManager;
import com.velnemex.telestar.ui.core.PopupActivity;
import com.ubikod.capptain.android.sdk.CapptainAgent;

import java.util.List;

public class RemoteActivity extends PopupActivity implements ZappingHelper.ZappingHelperListener {

	public static final String EXTRA_FRAGMENT_CLASS = "EXTRA_FRAGMENT_CLASS";
	/**
	 * Milliseconds the typed number waits after the last digit before it is sent.
	 */
	private static final int CANALSAT_REMOTE_ZAPPING_DELAY = 1000;
	
	private TextView mTextViewChannelNumber;
	private Handler mHandler = new Handler();
	/**
	 * Number typed so far, kept below mMaxZapCode and reset to 0 after each send.
	 */
	private int mCurrentZapCode;
	/**
	 * Exclusive bound on the typed number: 1000 (three digits) unless setMaxZapCodeDigitCount
	 * changes it.
	 */
	private int mMaxZapCode;
	private OnNumericZappingListener mOnNumericZappingListener;
	private Runnable mShouldZapRunnable = new Runnable() {
		@Override
		public void run() {
			// Drops any other queued run of this runnable so the number is delivered once.
			mHandler.removeCallbacks(mShouldZapRunnable);
			mTextViewChannelNumber.setVisibility(View.GONE);
			if (mOnNumericZappingListener != null) {
				mOnNumericZappingListener.onNumericZapping(mCurrentZapCode);
			}
			
			mCurrentZapCode = 0;
		}
	};
	
	private ZappingDevice mDevice;
	
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		
		String lineUpName = TVChannelLineup.activeInstance().name;
		// A case-insensitive match on the lineup name picks the alternate layout.
		if(lineUpName.equalsIgnoreCase("orange")) {
			setContentView(R.layout.activity_remote_orange);
		} else {
			setContentView(R.layout.activity_remote);
		}

		@SuppressWarnings("unchecked")
		Class<Fragment> fragmentClass = (Class<Fragment>) getIntent().getSerializableExtra(EXTRA_FRAGMENT_CLASS);
		try {
			Fragment fragment = fragmentClass.newInstance();
			FragmentManager fm = getSupportFragmentManager();
	        FragmentTransaction ft = fm.beginTransaction();
	        ft.replace(R.id.frameRemoteContent, fragment);
	        ft.commit();
		} catch (InstantiationException e) {
			e.printStackTrace();
			finish();
			return;
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			finish();
			return;
		}
		// Registered here and removed in onDestroy.
		ZappingHelper.addListener(this);
		mTextViewChannelNumber = (TextView) findViewById(R.id.textViewChannelNumber);
		mTextViewChannelNumber.setVisibility(View.GONE);
		FontManager.getInstance().setFont(mTextViewChannelNumber, 2);
		mCurrentZapCode = 0;
		mMaxZapCode = 1000;
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Refreshed on every resume; onDeviceDisconnected compares against this device.
		mDevice = ZappingHelper.getInstance().getActiveDevice();
		
		Bundle bundle = new Bundle();
		// The event data joins the device name and lineup name with ", ".
		bundle.putString("nomtelecommande", mDevice.getName() + ", "
			+ TVChannelLineup.activeInstance().name);
		CapptainAgent.getInstance(this).startActivity(this, getResources().getString(R.string.popup_remote), bundle);
	}
	
	@Override
	protected void onDestroy() {
		ZappingHelper.removeListener(this);
		super.onDestroy();
	}

	@Override
	public void onDeviceConnected(ZappingHelper helper, ZappingDevice device) {
	
	}

	@Override
	public void onDeviceDisconnected(ZappingHelper helper, ZappingDevice device) {
		if (device.equals(mDevice)) {
			finish();
		}
	}

	@Override
	public void onRemoteAvailabilityChanged(ZappingHelper helper, boolean isAvailable) {
		
	}
	
	@Override
	public void onDeviceListChanged(ZappingHelper helper, List<ZappingDevice> devices) {
		
	}

	public void setOnNumericZappingListener(OnNumericZappingListener onNumericZappingListener) {
		mOnNumericZappingListener = onNumericZappingListener;
	}
	
	public void setMaxZapCodeDigitCount(int maxZapCodeDigitCount) {
		// Example: 2 digits gives 100, so the typed number keeps only its last two digits.
		mMaxZapCode = (int) Math.pow(10, maxZapCodeDigitCount);
	}
	
	public void onNumericKeyPressed(int digit) {
		// Appends the digit and keeps only the allowed trailing digits; with the default 1000,
		// typing 1, 2, 3, 4 gives 1, 12, 123, then 1234 % 1000 = 234.
		mCurrentZapCode = (mCurrentZapCode * 10 + digit) % mMaxZapCode;
		mTextViewChannelNumber.setVisibility(View.VISIBLE);
		mTextViewChannelNumber.setText(mCurrentZapCode + "");
		// Restarting the delay on each key means only the final number is sent.
		mHandler.removeCallbacks(mShouldZapRunnable);
		mHandler.postDelayed(mShouldZapRunnable, CANALSAT_REMOTE_ZAPPING_DELAY);
	}
	
	public interface OnNumericZappingListener {
		public void onNumericZapping(int code);
	}
}
