/*
 * Paints a solid color that darkens while its view is pressed. onStateChange records whether
 * state_pressed is in the new state set and invalidates; draw then derives the painted color from
 * the stored base color through filterColor, using the unchanged base color when not pressed.
 */
package com.velnemex.util.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;

public class AutoStateColorDrawable extends ColorDrawable {
	private int m_color;
	private boolean m_pressed = false;
	private boolean m_focused = false;

	public AutoStateColorDrawable(int color) {
		super(color);
		m_color = color;
	}

	@Override
	protected boolean onStateChange(int[] stateSet) {
		Log.d("EZE", "AutoStateColorDrawable.onStateChange");
		// Both flags are reset before the scan so a state set without state_pressed (a release)
		// restores the normal color.
		m_pressed = false;
		m_focused = false;
		for (int state: stateSet) {
			if (state == android.R.attr.state_pressed) m_pressed = true;
		}

		invalidateSelf();
		return true;
	}

	@Override
	public boolean isStateful() {
		return true;
	}

	@Override
	public void draw(Canvas canvas) {
		int color;
		if (m_pressed) {
			// Example: base 0xFF336699 scaled by 0xA0/0xFF per channel gives red 51*160/255=32, so
			// the result is 0xFF204060 with alpha kept at 255.
			color = filterColor(m_color, 0xFFA0A0A0, 0x00000000);
		} else if (m_focused){
			color = filterColor(m_color, 0xFFFF8000, 0x00603010);
		} else {
			color = m_color;
		}
		canvas.drawColor(color);
	}
	
	/**
	 * Keeps each channel within 0..255 so sums of scaled and added values still fit Color.argb.
	 */
	private int colorCap(int component) {
		if (component < 0) {
			component = 0;
		} else if (component > 255) {
			component = 255;
		}
		return component;
	}
	
	// Per-channel multiply by mul, then add add, clamped to 0..255
	private int filterColor(int color, int mul, int add) {
		// Integer division truncates, so a multiplier of 0xFF leaves a channel unchanged while
		// smaller ones round down.
		int da = colorCap(Color.alpha(color) * Color.alpha(mul) / 0x000000FF + Color.alpha(add));
		int dr = colorCap(Color.red(color) * Color.red(mul) / 0x000000FF + Color.red(add));
		int dg = colorCap(Color.green(color) * Color.green(mul) / 0x000000FF + Color.green(add));
		int db = colorCap(Color.blue(color) * Color.blue(mul) / 0x000000FF + Color.blue(add));
		return Color.argb(da, dr, dg, db);
	}
}
