/*
 * List cell showing one zapping device's icon, name and status line. The constructor inflates the
 * cell layout into this frame, sets fonts and adds a foreground drawable; setDevice then fills the
 * views and can be called again to refresh them. Connected devices are drawn opaque with black
 * text and the connected status, others at half opacity (alpha 128 of 255) with the detected
 * status.
 */
package com.velnemex.telestar.util.zapping;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnemex.telestar.R;
import com.velnemex.telestar.ui.core.FontManager;

public class ZappingDeviceListCell extends FrameLayout {
	
	public ZappingDeviceListCell(Context context) {
		super(context);
		View.inflate(context, R.layout.view_device_selection_cell, this);
		
		FontManager.getInstance().setFont(this, R.id.textViewDeviceName, 3);
		FontManager.getInstance().setFont(this, R.id.textViewDeviceStatus, 0);
		// The foreground drawable draws over the inflated content, on top of the icon and text.
		setForeground(getResources().getDrawable(R.drawable.item_background_holo_dark));
	}
	
	@SuppressLint("NewApi")
	public void setDevice(ZappingDevice device) {
		
		ImageView imageView = (ImageView) findViewById(R.id.imageViewDevice);
		TextView textViewName = (TextView) findViewById(R.id.textViewDeviceName);
		TextView textViewStatus = (TextView) findViewById(R.id.textViewDeviceStatus);
		
		if (device.isConnected()) {
			// ImageView.setImageAlpha needs API 16; below it the older setAlpha(int) is used, and
			// the NewApi lint warning is suppressed for this guarded call.
			if (Build.VERSION.SDK_INT >= 16) {
				imageView.setImageAlpha(255);
			} else {
				imageView.setAlpha(255);
			}
			textViewName.setTextColor(Color.BLACK);
			textViewStatus.setTextColor(Color.BLACK);
		} else {
			if (Build.VERSION.SDK_INT >= 16) {
				imageView.setImageAlpha(128);
			} else {
				imageView.setAlpha(128);
			}
			// Half-transparent black text matches the dimmed icon for devices that are only
			// detected.
			textViewName.setTextColor(Color.argb(128, 0, 0, 0));
			textViewStatus.setTextColor(Color.argb(128, 0, 0, 0));
		}
		
		imageView.setImageResource(device.getIconDrawableId());
		textViewName.setText(device.getName());
		if (device.isConnected()) {
			textViewStatus.setText(R.string.zapping_device_status_connected);
		} else {
			textViewStatus.setText(R.string.zapping_device_status_detected);
		}
	}
}
