/*
 * Adds children to a GridLayout, sizing each from the grid's current size along its orientation,
 * its cell span and an aspect ratio. addView hands off to addViewInternal right away when that
 * size is known. Otherwise it waits for the first layout pass through a one-shot global layout
 * listener. The row or column count must be set before adding, since sizes are divided by it.
 */
package com.velnemex.telestar.ui.components;

import android.content.Context;
import android.widget.GridLayout;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

public class MosaicLayout extends GridLayout {
	private static final String TAG = "MosaicLayout";

	public MosaicLayout(Context context) {
		super(context);
		init();
	}

	public MosaicLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MosaicLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
	}

	/**
	 * col and row give the start cell, width and height the span in cells, and ratio is width over
	 * height.
	 */
	public void addView(final View child, final int col, final int row, final int width, final int height, final float ratio) {
		Log.d(TAG, "size = " + getWidth() + " x " + getHeight() + ", " + getOrientation());
		// Wait for the first layout pass when the size along the orientation is not known yet
		if((getOrientation() == VERTICAL && getHeight() == 0) ||
				(getOrientation() == HORIZONTAL && getWidth() == 0)) {
			final ViewTreeObserver vto = getViewTreeObserver();
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					Log.d(TAG, "onGlobalLayout, size = " + getWidth() + " x " + getHeight());
					addViewInternal(child, col, row, width, height, ratio);
					final ViewTreeObserver vto = getViewTreeObserver();
					// Removing the listener makes the deferred add run only once; left in place,
					// every later layout pass would add the child again.
					vto.removeGlobalOnLayoutListener(this);
				}
			});
		} else {
			addViewInternal(child, col, row, width, height, ratio);
		}
	}

	private void addViewInternal(final View child, final int col, final int row, final int width, final int height, final float ratio) {
		LayoutParams lp = new GridLayout.LayoutParams();
		if(getOrientation() == VERTICAL) {
			int maxRow = getRowCount();
			// Vertical example: a height of 900 px, 3 rows and a span of 1 give 300 px tall, and a
			// ratio of 1.5 gives 450 px wide. Horizontally, a width of 1200 px, 4 columns and a
			// span of 2 give 600 px wide and 400 px tall.
			lp.height = getHeight() * height / maxRow;
			lp.width = (int)(lp.height * ratio);
		} else {
			int maxCol = getColumnCount();
			lp.width = getWidth() * width / maxCol;
			lp.height = (int)(lp.width / ratio);
		}
		lp.columnSpec = GridLayout.spec(col, width);
		lp.rowSpec = GridLayout.spec(row, height);
		addView(child, lp);
	}

}
