/*
 * ImageButton that wraps images given by resource id in AutoStateDrawable so they dim while
 * pressed; drawables passed straight to setImageDrawable stay unwrapped.
 */
package com.velnemex.util.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * Class for automatic highlight of image buttons on press
 */
public class AutoStateImageButton extends ImageButton {

	public AutoStateImageButton(Context context) {
		super(context);
	}
	
	public AutoStateImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Reads android:src itself and sends it through setImageResource; -1 means the attribute
		// is absent.
		int resid = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", -1);
		if (resid != -1) {
			setImageResource(resid);
		}
	}

	@Override
	public void setImageResource(int resId) {
		// Each call builds a new wrapper around a freshly loaded drawable.
		Drawable d_normal = getResources().getDrawable(resId);
		this.setImageDrawable(new AutoStateDrawable(d_normal));
	}
}
