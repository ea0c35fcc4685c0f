/*
 * Variant of TVArtworkImageView whose constructors always pass true for the base view's shadow
 * flag.
 */
package com.velnemex.telestar.ui.components;

import android.content.Context;
import android.util.AttributeSet;

public class TVArtworkShadowedImageView extends TVArtworkImageView {

	public TVArtworkShadowedImageView(Context c) {
		super(true, c);
	}

	public TVArtworkShadowedImageView(Context c, AttributeSet attrs) {
		super(true, c, attrs);
	}

	public TVArtworkShadowedImageView(Context c, AttributeSet attrs, int defs) {
		super(true, c, attrs, defs);
	}
}
