/*
 * Wraps one drawable as the single layer of a LayerDrawable and tints it with a
 * LightingColorFilter while pressed, removing the filter otherwise.
 */
package com.velnemex.util.ui;

import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

public class AutoStateDrawable extends LayerDrawable {
	public AutoStateDrawable(Drawable drawable) {
		super(new Drawable[] { drawable });
	}

	@Override
	protected boolean onStateChange(int[] stateSet) {
		boolean pressed = false;
		boolean focused = false;
		for (int state: stateSet) {
			if (state == android.R.attr.state_pressed) pressed = true;
		}
		if (pressed) {
			// Multiplies RGB by 0xA0/0xFF, roughly 63% brightness, with nothing added.
			this.setColorFilter(new LightingColorFilter(0xFFA0A0A0, 0x00000000));
			invalidateSelf();
		} else if (focused){
			this.setColorFilter(new LightingColorFilter(0xFFFF8000, 0x00603010));
			invalidateSelf();
		} else {
			// A null filter shows the wrapped drawable in its own colors after release.
			this.setColorFilter(null);
			invalidateSelf();
		}
		return true;
	}

	@Override
	public boolean isStateful() {
	return true;
	}

}
