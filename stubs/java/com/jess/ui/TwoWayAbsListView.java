/*
 * Stand-in for the two-way grid library's com.jess.ui.TwoWayAbsListView (not served by any
 * registry): the base of the adapter lists, and the LayoutParams their item views carry.
 */
package com.jess.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public abstract class TwoWayAbsListView extends TwoWayAdapterView<ListAdapter> {

	public TwoWayAbsListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(p.width, p.height);
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	/** Size of one item view: pixels, or MATCH_PARENT / WRAP_CONTENT (then the cell's size). */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public LayoutParams(int width, int height) {
			super(width, height);
		}

		public LayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);
		}
	}
}
