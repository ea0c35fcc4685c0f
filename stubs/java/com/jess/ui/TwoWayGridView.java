/*
 * Stand-in for the two-way grid library's com.jess.ui.TwoWayGridView (not served by any
 * registry): a grid of adapter views that scrolls (drag and fling) vertically or horizontally.
 * XML attributes read: android:orientation (horizontal scrolls sideways, default vertical),
 * android:numColumns (columns of a vertical grid), android:rowCount (rows of a horizontal grid),
 * android:horizontalSpacing, android:verticalSpacing. All lines have the size of the first item.
 */
package com.jess.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.Arrays;

public class TwoWayGridView extends TwoWayAbsListView {

	/**
	 * Only these framework attributes are read; the library's own grid attributes, such as its
	 * scroll direction per screen orientation, are not.
	 */
	private static final int[] ATTRS = { android.R.attr.orientation, android.R.attr.numColumns,
			android.R.attr.rowCount, android.R.attr.horizontalSpacing, android.R.attr.verticalSpacing };

	private ListAdapter mAdapter;
	private final boolean mVertical;
	private int mNumColumns;
	private int mNumRows;
	private final int mHorizontalSpacing;
	private final int mVerticalSpacing;

	private int mScroll;
	private int mLineSize;
	private boolean mDataChanged = true;
	private SparseArray<View> mActiveViews = new SparseArray<View>();
	private final SparseArray<ArrayList<View>> mScrapViews = new SparseArray<ArrayList<View>>();

	private final OverScroller mScroller;
	private final int mTouchSlop;
	private final int mMinFling;
	private final int mMaxFling;
	private VelocityTracker mVelocityTracker;
	private float mDownX, mDownY, mLastMotion;
	private boolean mDragging;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			mDataChanged = true;
			requestLayout();
			invalidate();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	public TwoWayGridView(Context context) {
		this(context, null);
	}

	public TwoWayGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		int[] sorted = ATTRS.clone();
		Arrays.sort(sorted);
		TypedArray a = context.obtainStyledAttributes(attrs, sorted);
		mVertical = a.getInt(Arrays.binarySearch(sorted, android.R.attr.orientation), 1) == 1;
		mNumColumns = Math.max(1, a.getInt(Arrays.binarySearch(sorted, android.R.attr.numColumns), 1));
		mNumRows = Math.max(1, a.getInt(Arrays.binarySearch(sorted, android.R.attr.rowCount), 1));
		mHorizontalSpacing = a.getDimensionPixelSize(Arrays.binarySearch(sorted, android.R.attr.horizontalSpacing), 0);
		mVerticalSpacing = a.getDimensionPixelSize(Arrays.binarySearch(sorted, android.R.attr.verticalSpacing), 0);
		a.recycle();
		mScroller = new OverScroller(context);
		ViewConfiguration vc = ViewConfiguration.get(context);
		mTouchSlop = vc.getScaledTouchSlop();
		mMinFling = vc.getScaledMinimumFlingVelocity();
		mMaxFling = vc.getScaledMaximumFlingVelocity();
		setWillNotDraw(false);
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
		recycleAll();
		mScrapViews.clear();
		mScroll = 0;
		mObserver.onChanged();
	}

	public int getNumColums() {
		return mNumColumns;
	}

	public void setNumColumns(int numColumns) {
		mNumColumns = Math.max(1, numColumns);
		mObserver.onChanged();
	}

	public int getNumRows() {
		return mNumRows;
	}

	public void setNumRows(int numRows) {
		mNumRows = Math.max(1, numRows);
		mObserver.onChanged();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		layoutChildren();
	}

	private int perLine() {
		return mVertical ? mNumColumns : mNumRows;
	}

	private int mainSpacing() {
		return mVertical ? mVerticalSpacing : mHorizontalSpacing;
	}

	private int mainStart() {
		return mVertical ? getPaddingTop() : getPaddingLeft();
	}

	private int mainAvailable() {
		return mVertical ? getHeight() - getPaddingTop() - getPaddingBottom()
				: getWidth() - getPaddingLeft() - getPaddingRight();
	}

	private int cellCrossSize() {
		int avail = mVertical ? getWidth() - getPaddingLeft() - getPaddingRight()
				: getHeight() - getPaddingTop() - getPaddingBottom();
		int spacing = mVertical ? mHorizontalSpacing : mVerticalSpacing;
		return Math.max(0, (avail - (perLine() - 1) * spacing) / perLine());
	}

	private int maxScroll() {
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		int lines = (count + perLine() - 1) / perLine();
		return Math.max(0, lines * (mLineSize + mainSpacing()) - mainSpacing() - mainAvailable());
	}

	private void layoutChildren() {
		if (getWidth() == 0 || getHeight() == 0) {
			return;
		}
		if (mDataChanged) {
			recycleAll();
			mLineSize = 0;
			mDataChanged = false;
		}
		final int count = mAdapter == null ? 0 : mAdapter.getCount();
		if (count > 0 && mLineSize == 0) {
			View first = obtainView(0, null);
			mLineSize = Math.max(1, measureChild(first));
			addScrap(0, first);
		}
		mScroll = Math.max(0, Math.min(mScroll, maxScroll()));
		final SparseArray<View> old = mActiveViews;
		mActiveViews = new SparseArray<View>();
		detachAllViewsFromParent();
		final int lineStep = mLineSize + mainSpacing();
		final int cross = cellCrossSize();
		final int crossStep = cross + (mVertical ? mHorizontalSpacing : mVerticalSpacing);
		final int crossStart = mVertical ? getPaddingLeft() : getPaddingTop();
		mFirstPosition = count == 0 ? 0 : (mScroll / lineStep) * perLine();
		int index = 0;
		for (int position = mFirstPosition; position < count; position++, index++) {
			final int main = mainStart() + (position / perLine()) * lineStep - mScroll;
			if (main >= mainStart() + mainAvailable()) {
				break;
			}
			final boolean kept = old.get(position) != null;
			View child = obtainView(position, old);
			if (kept) {
				attachViewToParent(child, index, child.getLayoutParams());
			} else {
				addViewInLayout(child, index, child.getLayoutParams(), true);
			}
			mActiveViews.put(position, child);
			measureChild(child);
			final int c = crossStart + (position % perLine()) * crossStep;
			final int w = child.getMeasuredWidth();
			final int h = child.getMeasuredHeight();
			if (mVertical) {
				child.layout(c, main, c + w, main + h);
			} else {
				child.layout(main, c, main + w, c + h);
			}
		}
		for (int i = 0; i < old.size(); i++) {
			removeDetachedView(old.valueAt(i), false);
			addScrap(old.keyAt(i), old.valueAt(i));
		}
	}

	/** The view for position: kept from the last layout when there, else from the adapter. */
	private View obtainView(int position, SparseArray<View> old) {
		View child = old == null ? null : old.get(position);
		if (child != null) {
			old.remove(position);
			return child;
		}
		ArrayList<View> scrap = mScrapViews.get(mAdapter.getItemViewType(position));
		View convert = scrap == null || scrap.isEmpty() ? null : scrap.remove(scrap.size() - 1);
		child = mAdapter.getView(position, convert, this);
		if (!checkLayoutParams(child.getLayoutParams())) {
			child.setLayoutParams(child.getLayoutParams() == null ? generateDefaultLayoutParams()
					: generateLayoutParams(child.getLayoutParams()));
		}
		return child;
	}

	/** Measures child in its cell; returns its size along the scrolling axis. */
	private int measureChild(View child) {
		ViewGroup.LayoutParams lp = child.getLayoutParams();
		int cross = cellCrossSize();
		int crossSpec = spec(mVertical ? lp.width : lp.height, cross);
		int mainSpec = spec(mVertical ? lp.height : lp.width, 0);
		if (mVertical) {
			child.measure(crossSpec, mainSpec);
			return child.getMeasuredHeight();
		}
		child.measure(mainSpec, crossSpec);
		return child.getMeasuredWidth();
	}

	private static int spec(int lpSize, int cell) {
		if (lpSize >= 0) {
			return MeasureSpec.makeMeasureSpec(lpSize, MeasureSpec.EXACTLY);
		}
		if (cell > 0) {
			return MeasureSpec.makeMeasureSpec(cell, lpSize == LayoutParams.MATCH_PARENT ? MeasureSpec.EXACTLY
					: MeasureSpec.AT_MOST);
		}
		return MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
	}

	private void recycleAll() {
		for (int i = 0; i < mActiveViews.size(); i++) {
			addScrap(mActiveViews.keyAt(i), mActiveViews.valueAt(i));
		}
		mActiveViews.clear();
		removeAllViewsInLayout();
	}

	private void addScrap(int position, View child) {
		if (mAdapter == null || position >= mAdapter.getCount()) {
			return;
		}
		int type = mAdapter.getItemViewType(position);
		ArrayList<View> scrap = mScrapViews.get(type);
		if (scrap == null) {
			scrap = new ArrayList<View>();
			mScrapViews.put(type, scrap);
		}
		scrap.add(child);
	}

	private void scrollTo(int scroll) {
		int s = Math.max(0, Math.min(scroll, maxScroll()));
		if (s != mScroll) {
			mScroll = s;
			layoutChildren();
			invalidate();
		}
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mVertical ? mScroller.getCurrY() : mScroller.getCurrX());
			postInvalidateOnAnimation();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			startGesture(ev);
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
				mDragging = true;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			trackMove(ev);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			endGesture();
			break;
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!isEnabled()) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			startGesture(ev);
			mScroller.abortAnimation();
			return true;
		case MotionEvent.ACTION_MOVE:
			if (mVelocityTracker == null) {
				startGesture(ev);
			}
			trackMove(ev);
			return true;
		case MotionEvent.ACTION_UP:
			if (mVelocityTracker == null) {
				return true;
			}
			mVelocityTracker.addMovement(ev);
			if (mDragging) {
				mVelocityTracker.computeCurrentVelocity(1000, mMaxFling);
				int v = (int) -(mVertical ? mVelocityTracker.getYVelocity() : mVelocityTracker.getXVelocity());
				if (Math.abs(v) > mMinFling) {
					mScroller.fling(mVertical ? 0 : mScroll, mVertical ? mScroll : 0, mVertical ? 0 : v,
							mVertical ? v : 0, 0, mVertical ? 0 : maxScroll(), 0, mVertical ? maxScroll() : 0);
					postInvalidateOnAnimation();
				}
			} else {
				clickAt((int) ev.getX(), (int) ev.getY());
			}
			endGesture();
			return true;
		case MotionEvent.ACTION_CANCEL:
			endGesture();
			return true;
		}
		return false;
	}

	private void startGesture(MotionEvent ev) {
		mDownX = ev.getX();
		mDownY = ev.getY();
		mLastMotion = mVertical ? mDownY : mDownX;
		mDragging = false;
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
		}
		mVelocityTracker = VelocityTracker.obtain();
		mVelocityTracker.addMovement(ev);
	}

	private void trackMove(MotionEvent ev) {
		if (mVelocityTracker == null) {
			return;
		}
		mVelocityTracker.addMovement(ev);
		float pos = mVertical ? ev.getY() : ev.getX();
		if (!mDragging && Math.abs(pos - (mVertical ? mDownY : mDownX)) > mTouchSlop) {
			mDragging = true;
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		if (mDragging) {
			scrollTo(mScroll + (int) (mLastMotion - pos));
			mLastMotion = pos;
		}
	}

	private void endGesture() {
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
		mDragging = false;
	}

	/**
	 * Only a finished tap reaches the click listener here; the library, built on GridView's code,
	 * also has long press and a pressed-state selector.
	 */
	private void clickAt(int x, int y) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
				int position = mFirstPosition + i;
				performItemClick(child, position, mAdapter.getItemId(position));
				return;
			}
		}
	}
}
