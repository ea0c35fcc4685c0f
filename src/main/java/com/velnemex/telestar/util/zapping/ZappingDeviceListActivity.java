/*
 * Popup listing the ZappingHelper's devices as tappable cells and activating the one tapped. It
 * finishes at once when no helper exists; otherwise it rebuilds the list on the UI thread whenever
 * a device connects, disconnects or the list changes. Tapping a cell asks the helper to activate
 * that device. On success it opens the device's remote over this popup, rebuilds the list and
 * sends NO_ERROR to the intent's ResultReceiver; on failure it only rebuilds.
 */
package com.velnemex.telestar.util.zapping;

import android.app.Activity;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velnemex.telestar.R;
import com.velnemex.telestar.ui.core.FontManager;
import com.ubikod.capptain.android.sdk.CapptainAgent;

import java.util.List;

public class ZappingDeviceListActivity extends Activity implements ZappingHelper.ZappingHelperListener {
	
	public static final String EXTRA_RESULT_RECEIVER = "EXTRA_RESULT_RECEIVER";
	
	public static final int NO_ERROR = 0;
	public static final int ERROR_BACK_PRESSED = -1;
	
	private ResultReceiver mReceiver;
	private boolean mIsTablet;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_popup_device_selection);
		
		// Registered before the helper check, so even the early-finish path is paired with
		// removeListener in onDestroy.
		ZappingHelper.addListener(this);
		mReceiver = (ResultReceiver) getIntent().getParcelableExtra(EXTRA_RESULT_RECEIVER);
		
	    ZappingHelper zappingHelper = ZappingHelper.getInstance();
	    
	    // With no helper instance the popup finishes before building anything.
	    if (zappingHelper == null) {
	    	finish();
	    } else {
	    	ImageView close = (ImageView) findViewById(R.id.btnClose);
	    	close.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					finish();
				}
			});
	    	
	    	FontManager.getInstance().setFont(this, R.id.textViewTitle, 3);
	    	FontManager.getInstance().setFont(this, R.id.textViewTitle2, 0);
	    	FontManager.getInstance().setFont(this, R.id.textViewMessage, 0);
	    	mIsTablet = getResources().getBoolean(R.bool.is_tablet);
    		// Tablets widen the window to 700 dp, converted to pixels with the screen density.
    		if (mIsTablet) {
        		WindowManager.LayoutParams wlp = getWindow().getAttributes();
        		wlp.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 700, getResources().getDisplayMetrics());
        		getWindow().setAttributes(wlp);
        	}
	    	
	    	buildDeviceList();
	    }
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		CapptainAgent.getInstance(this).startActivity(this, getResources().getString(R.string.popup_list_remote), null);
	}
	
	private void buildDeviceList() {
    	LinearLayout layoutDevices = (LinearLayout) findViewById(R.id.layoutDevices);
    	List<ZappingDevice> devices = ZappingHelper.getInstance().getDevices();
    	
    	// Rebuilt from scratch each time, so repeated calls from the callbacks don't stack cells.
    	layoutDevices.removeAllViews();
    	for (final ZappingDevice device : devices) {
    		
    		ZappingDeviceListCell deviceCell = new ZappingDeviceListCell(this);
    		deviceCell.setDevice(device);
    		// Cells are square: 200 dp on tablets, 108 dp on phones.
    		int w = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mIsTablet ? 200 : 108, getResources().getDisplayMetrics());
    		int h = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mIsTablet ? 200 : 108, getResources().getDisplayMetrics());
			layoutDevices.addView(deviceCell, new LinearLayout.LayoutParams(w, h));
			
			deviceCell.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Both callbacks post their work with runOnUiThread because they touch views,
					// whatever thread the helper calls them on.
					ZappingHelper.getInstance().setActiveDevice(device, new ZappingHelper.OnDeviceActivationListener() {
						
						@Override
						public void onDeviceActivationSuccess(final ZappingDevice device) {
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									// Opens the remote without finishing this popup, then redraws
									// the list to show the new state.
									device.showRemote(ZappingDeviceListActivity.this);
									buildDeviceList();
									// The opener's listener gets the chosen device.
									if (mReceiver != null) {
										mReceiver.send(NO_ERROR, null);
									}
								}
							});
						}
						
						@Override
						public void onDeviceActivationFailure(ZappingDevice device) {
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									buildDeviceList();
								}
							});
						}
					});
					
				}
			});
    	}
    }
	
	@Override
	protected void onDestroy() {
		ZappingHelper.removeListener(this);
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		if (mReceiver != null) {
			// Back sends ERROR_BACK_PRESSED with a null bundle. The close button sends nothing;
			// NO_ERROR is sent once a tapped device is activated.
			mReceiver.send(ERROR_BACK_PRESSED, null);
		}
		
		super.onBackPressed();
	}
	
	@Override
	public void onDeviceConnected(ZappingHelper helper, ZappingDevice device) {
		// Each helper callback rebuilds on the UI thread because buildDeviceList changes views.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				buildDeviceList();
			}
		});
	}

	@Override
	public void onDeviceDisconnected(ZappingHelper helper, ZappingDevice device) {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				buildDeviceList();
			}
		});
	}

	@Override
	public void onRemoteAvailabilityChanged(ZappingHelper helper, boolean isAvailable) {
		
	}
	
	@Override
	public void onDeviceListChanged(ZappingHelper helper, List<ZappingDevice> devices) {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				buildDeviceList();
			}
		});
	}
}
