package com.velnemex.util.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Class for automatic highlight of buttons on press: the background is darkened while pressed.
 */
public class AutoStateButton extends Button {

	public AutoStateButton(Context context) {
		super(context);
	}

	public AutoStateButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Wraps the background given in XML, if any.
		Drawable background = getBackground();
		if (background != null) {
			setBackgroundDrawable(new AutoStateDrawable(background));
		}
	}
}
