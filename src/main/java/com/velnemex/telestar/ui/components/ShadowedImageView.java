/*
 * Draws an inner shadow over whatever image an ImageView shows, by stacking the image and a shadow
 * drawable in a LayerDrawable. setImageDrawable wraps each image it is given, and getDrawable
 * unwraps it, so callers get back what they set and null when only the shadow shows. Constructors
 * taking false leave mShadow null, and then images pass through unwrapped.
 */
package com.velnemex.telestar.ui.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.velnemex.telestar.R;

/**
 * ShadowedImageView : An ImageView that display an inner shadow.
 */
public class ShadowedImageView extends ImageView {
	private Drawable mShadow;

	public ShadowedImageView(Context context) {
		super(context);
		mShadow = context.getResources().getDrawable(R.drawable.inner_shadow);
		// super's constructor may set an XML image through the override while mShadow is still
		// null, leaving it unwrapped. Setting it again now adds the shadow, and with no image the
		// shadow alone is shown.
		setImageDrawable(super.getDrawable());
	}

	public ShadowedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mShadow = context.getResources().getDrawable(R.drawable.inner_shadow);
		setImageDrawable(super.getDrawable());
	}

	public ShadowedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mShadow = context.getResources().getDrawable(R.drawable.inner_shadow);
		setImageDrawable(super.getDrawable());
	}

	public ShadowedImageView(boolean displayShadow, Context context) {
		super(context);
		mShadow = displayShadow ? context.getResources().getDrawable(R.drawable.inner_shadow)
				: null;
		setImageDrawable(super.getDrawable());
	}

	public ShadowedImageView(boolean displayShadow, Context context, AttributeSet attrs) {
		super(context, attrs);
		mShadow = displayShadow ? context.getResources().getDrawable(R.drawable.inner_shadow)
				: null;
		setImageDrawable(super.getDrawable());
	}

	public ShadowedImageView(boolean displayShadow, Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mShadow = displayShadow ? context.getResources().getDrawable(R.drawable.inner_shadow)
				: null;
		setImageDrawable(super.getDrawable());
	}

	/**
	 * A new drawable for each bitmap, as older platforms made: newer ones reuse one and empty it
	 * once another drawable (the shadow layer) is shown instead.
	 */
	@Override
	public void setImageBitmap(Bitmap bm) {
		setImageDrawable(new BitmapDrawable(getResources(), bm));
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		if(drawable == null) {
			// No image shows the shadow alone, or nothing when the shadow is off.
			super.setImageDrawable(mShadow);
		} else if(mShadow != null) {
			// The image is layer 0 and the shadow is layer 1, so the shadow is drawn on top;
			// getDrawable relies on this order.
			super.setImageDrawable(new LayerDrawable(new Drawable[] { drawable, mShadow }));
		} else {
			super.setImageDrawable(drawable);
		}
	}

	@Override
	public Drawable getDrawable() {
		Drawable d = super.getDrawable();
		// The shadow shown alone stands for no image.
		if(d == mShadow) {
			return null;
		}
		if(d instanceof LayerDrawable) {
			// Layer 0 is the image passed to setImageDrawable, returned in place of the wrapper.
			d = ((LayerDrawable) d).getDrawable(0);
		}
		return d;
	}
}
