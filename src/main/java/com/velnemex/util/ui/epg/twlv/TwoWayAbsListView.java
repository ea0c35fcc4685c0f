/*
 * Shows the adapter's items in one row or column from a start position and pixel offset, creating
 * only the views needed to fill it. Scrolls and data changes both end in layoutChildren, which
 * rebuilds the active views: place measures and positions each item, reusing the view it had for
 * that position or a recycled one of the same type, and scrap detaches the rest into per-type
 * lists.
 */
package com.velnemex.util.ui.epg.twlv;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * A one-line list of adapter views laid out along one axis (vertical or horizontal), each view
 * keeping its own size along that axis. It is moved by setSelectionFromStart rather than by touch:
 * the EPG grid drives its channel column and hour ruler through it.
 */
public abstract class TwoWayAbsListView extends AdapterView<ListAdapter> {

	private final boolean mVertical;
	private ListAdapter mAdapter;
	/**
	 * Item anchored at the start edge and its pixel offset; setAdapter resets both to 0.
	 */
	private int mStartPosition;
	private int mStartOffset;
	/**
	 * Set by the observer; the next layout recycles every active view so each item is bound
	 * afresh.
	 */
	private boolean mDataChanged;
	private SparseArray<View> mActiveViews = new SparseArray<View>();
	private SparseArray<ArrayList<View>> mScrapViews = new SparseArray<ArrayList<View>>();

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			// Views are rebound in the next layoutChildren.
			mDataChanged = true;
			requestLayout();
			invalidate();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	public TwoWayAbsListView(Context context, AttributeSet attrs, boolean vertical) {
		super(context, attrs);
		mVertical = vertical;
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mObserver);
		}
		// Views made by the previous adapter must not come back as convertView.
		mScrapViews.clear();
		mStartPosition = 0;
		mStartOffset = 0;
		mObserver.onChanged();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
		setSelectionFromStart(position, 0);
	}

	/**
	 * Scrolls so that the item at position starts offset pixels from the list's start edge.
	 */
	public void setSelectionFromStart(int position, int offset) {
		mStartPosition = position;
		mStartOffset = offset;
		layoutChildren();
		invalidate();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		layoutChildren();
	}

	private void layoutChildren() {
		// Before the first layout there is nothing to fill.
		if (getWidth() == 0 && getHeight() == 0) {
			return;
		}
		final int count = mAdapter == null ? 0 : mAdapter.getCount();
		if (mDataChanged) {
			for (int i = 0; i < mActiveViews.size(); i++) {
				scrap(mActiveViews.keyAt(i), mActiveViews.valueAt(i));
			}
			mActiveViews.clear();
			mDataChanged = false;
		}
		final SparseArray<View> old = mActiveViews;
		mActiveViews = new SparseArray<View>();
		final int end = mVertical ? getHeight() - getPaddingBottom() : getWidth() - getPaddingRight();
		final int start = mVertical ? getPaddingTop() : getPaddingLeft();
		// With 10 items, position 15 starts at item 9; with no items first is 0 and neither loop
		// places anything.
		int first = Math.max(0, Math.min(mStartPosition, count - 1));
		int edge = start + mStartOffset;
		// Items before the start position fill any gap left at the start edge.
		int before = first;
		int beforeEdge = edge;
		// Fills a gap at the start backwards: with start 0, offset 50 and 30-pixel items, item
		// first-1 takes 20..50, item first-2 takes -10..20 and the walk stops.
		while (before > 0 && beforeEdge > start) {
			before--;
			beforeEdge -= place(before, old, Integer.MIN_VALUE, beforeEdge);
		}
		// Stops once the end edge is reached, so the last item may be cut off.
		for (int position = first; position < count && edge < end; position++) {
			edge += place(position, old, edge, 0);
		}
		// Views that were active before but were not placed this time are recycled.
		for (int i = 0; i < old.size(); i++) {
			scrap(old.keyAt(i), old.valueAt(i));
		}
	}

	/** Lays out the item at position from edge (or up to endEdge when edge is MIN_VALUE); returns its size. */
	private int place(int position, SparseArray<View> old, int edge, int endEdge) {
		// A view already showing this position is kept without calling the adapter.
		View child = old.get(position);
		if (child != null) {
			old.remove(position);
		} else {
			ArrayList<View> scrap = mScrapViews.get(mAdapter.getItemViewType(position));
			View convert = scrap == null || scrap.isEmpty() ? null : scrap.remove(scrap.size() - 1);
			child = mAdapter.getView(position, convert, this);
			ViewGroup.LayoutParams lp = child.getLayoutParams();
			if (lp == null) {
				lp = generateDefaultLayoutParams();
			}
			// addViewInLayout avoids requesting another layout from inside this one.
			addViewInLayout(child, -1, lp, true);
		}
		mActiveViews.put(position, child);
		final ViewGroup.LayoutParams lp = child.getLayoutParams();
		final int crossSize = mVertical ? getWidth() - getPaddingLeft() - getPaddingRight()
				: getHeight() - getPaddingTop() - getPaddingBottom();
		// With no available size, MATCH_PARENT along the main axis is measured UNSPECIFIED; across
		// the axis, it fills the padded size.
		final int mainSpec = spec(mVertical ? lp.height : lp.width, 0);
		final int crossSpec = spec(mVertical ? lp.width : lp.height, crossSize);
		child.measure(mVertical ? crossSpec : mainSpec, mVertical ? mainSpec : crossSpec);
		final int size = mVertical ? child.getMeasuredHeight() : child.getMeasuredWidth();
		// MIN_VALUE marks a backward placement: the item ends at endEdge.
		final int from = edge == Integer.MIN_VALUE ? endEdge - size : edge;
		if (mVertical) {
			child.layout(getPaddingLeft(), from, getPaddingLeft() + child.getMeasuredWidth(), from + size);
		} else {
			child.layout(from, getPaddingTop(), from + size, getPaddingTop() + child.getMeasuredHeight());
		}
		return size;
	}

	/**
	 * For a row 100 high with 10 padding top and bottom, height 40 gives exactly 40, MATCH_PARENT
	 * exactly 80, and WRAP_CONTENT unspecified.
	 */
	private static int spec(int lpSize, int available) {
		if (lpSize >= 0) {
			return MeasureSpec.makeMeasureSpec(lpSize, MeasureSpec.EXACTLY);
		}
		if (lpSize == ViewGroup.LayoutParams.MATCH_PARENT && available > 0) {
			return MeasureSpec.makeMeasureSpec(available, MeasureSpec.EXACTLY);
		}
		return MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
	}

	private void scrap(int position, View child) {
		removeViewInLayout(child);
		// A position the adapter no longer has is dropped rather than recycled, since its view
		// type is looked up by position.
		if (mAdapter == null || position >= mAdapter.getCount()) {
			return;
		}
		final int type = mAdapter.getItemViewType(position);
		ArrayList<View> scrap = mScrapViews.get(type);
		if (scrap == null) {
			scrap = new ArrayList<View>();
			mScrapViews.put(type, scrap);
		}
		scrap.add(child);
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		// Items wrap their content along the axis and fill across it.
		return new LayoutParams(mVertical ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT,
				mVertical ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT);
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(p.width, p.height);
	}

	/** Size of one item view: width and height in pixels, or MATCH_PARENT / WRAP_CONTENT. */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public LayoutParams(int width, int height) {
			super(width, height);
		}

		public LayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);
		}
	}
}
