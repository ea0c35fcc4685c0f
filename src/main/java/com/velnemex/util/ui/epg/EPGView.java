/*
 * Lays out a scrollable program-guide grid. One axis holds channels, each sized in dips by the
 * adapter, and the other holds time, converted to pixels through mSecForOnePixel. The scroll
 * offset lives in mScrollX/mScrollY instead of the View scroll. scrollTo clamps it, shifts every
 * active child by the change, recomputes the visible channels and time window, requests layout and
 * realigns the optional channel and time header lists. onLayout rebuilds the channel metrics and
 * content size when needed, then updateCells fetches the visible programs and refreshWaitZones
 * fills the uncovered parts of each visible channel with wait views. Touches become drags, flings
 * driven by ScrollerManager, optional snaps to channel starts, or clicks on the program under the
 * touch-down point.
 */
package com.velnemex.util.ui.epg;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Scroller;

import com.velnemex.util.ui.epg.twlv.TwoWayAbsListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Interactive Grid-based view.
 *
 */
public class EPGView extends ViewGroup {

	private static final String TAG = "EPGView";
	
	/**
	 * Minimum time in animation milliseconds between two smoothScrollBy calls for the second one
	 * to animate; calls closer together jump directly.
	 */
	private static final int ANIMATED_SCROLL_GAP = 250;

	/**
	 * Per-gesture axis lock: NOT_SET means undecided until the first move of a touch sequence, and
	 * NONE means both axes keep moving.
	 */
	private static final int SCROLL_LOCK_NONE = -1;
	private static final int SCROLL_LOCK_NOT_SET = 0;
	private static final int SCROLL_LOCK_VERTICAL = 1;
	private static final int SCROLL_LOCK_HORIZONTAL = 2;

	/**
	 * In HORIZONTAL, time runs along x and channels stack along y; VERTICAL swaps the two axes.
	 */
	public static final int HORIZONTAL = 0;
	public static final int VERTICAL = 1;

	/**
	 * The Adapter which contains all data
	 */
	protected EPGAdapter mAdapter;

	/**
	 * Total content size in pixels, not the view size; onLayout sets it from the channel sizes and
	 * the adapter duration.
	 */
	private int mWidth;
	private int mHeight;
	
	/**
	 * Adapter start time; program times are converted to pixels relative to it.
	 */
	private long mStartTimeStamp;
	private long mDuration;
	/**
	 * Seconds of guide time covered by one pixel along the time axis; derived from the adapter's
	 * seconds-per-dip in onLayout.
	 */
	private float mSecForOnePixel;

	/**
	 * Inclusive indices of the first and last channel that intersect the visible rectangle, kept
	 * current by computeVisibleTimeAndChannels.
	 */
	private int mVisibleFirstChannel;
	private int mVisibleLastChannel;

	private long mLastScroll;

	/**
	 * Content offset in pixels, clamped by scrollTo to 0..(content size - view size). Children are
	 * laid out at content position minus this offset.
	 */
	private int mScrollX;
	private int mScrollY;

	/**
	 * Absolute timestamps at the leading and trailing edges of the visible window.
	 */
	private long mVisibleStartTime;
	private long mVisibleEndTime;

	private OnItemClickListener mOnItemClickListener;

	protected AdapterDataSetObserver mDataSetObserver;

	/**
	 * Set once a move exceeds the touch slop, or on a touch-down during a running fling; while it
	 * is true, moves are intercepted from children.
	 */
	private boolean mIsBeingDragged = false;
	private float mLastMotionX;
	private float mLastMotionY;

	/**
	 * Touch-down point; moving more than 10 raw pixels away from it cancels the pending click.
	 */
	private float mFirstMotionX;
	private float mFirstMotionY;

	/**
	 * Program under the touch-down point, kept as the click candidate until the finger moves away
	 * or lifts.
	 */
	private EPGAdapter.ProgramInfo mSelectedProgramInfo;

	private int mTouchSlop;

	private boolean mScrollLockEnabled = false;
	private boolean mMagneticLockEnabled = false;

	private int mScrollLock = SCROLL_LOCK_NOT_SET;
	private int mOrientation = HORIZONTAL;

	private TwoWayAbsListView mChannelListView;
	private TwoWayAbsListView mTimeListView;

	/**
	 * Start offset and extent in pixels of each channel along the channel axis; null means
	 * onLayout must rebuild it, and data-set changes reset it to null.
	 */
	private ChannelMetrics[] mChannelMetrics;

	private ScrollerManager mScrollerManager;

	private int mMinimumVelocity;
	private int mMaximumVelocity;
	private VelocityTracker mVelocityTracker;

	/**
	 * Program cells live in mRecycler keyed by program; placeholder cells for uncovered areas live
	 * in mWaitRecycler.
	 */
	RecycleBin mRecycler = new RecycleBin();
	WaitRecycleBin mWaitRecycler = new WaitRecycleBin();

	/**
	 * Interface definition for a callback to be invoked when an item in this
	 * view has been clicked.
	 */
	public interface OnItemClickListener {
		void onItemClick(EPGView parent, View view,
				EPGAdapter.ProgramInfo programInfo);
	}

	public EPGView(Context context) {
		this(context, null);
	}

	public EPGView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public EPGView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		mScrollerManager = new ScrollerManager();

		setFocusable(true);
		// The grid takes focus only when none of its cells wants it.
		setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
		setWillNotDraw(false);

		final ViewConfiguration configuration = ViewConfiguration
				.get(getContext());
		mTouchSlop = configuration.getScaledTouchSlop();
		mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
		mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();

		mScrollX = 0;
		mScrollY = 0;

	}

	public void setOnItemClickListener(OnItemClickListener oncl) {
		mOnItemClickListener = oncl;
	}

	public void setScrollLockEnabled(boolean b) {
		mScrollLockEnabled = b;
	}

	public void setMagneticScrollEnabled(boolean b) {
		mMagneticLockEnabled = b;
	}

	public void setChannelListView(TwoWayAbsListView channelListView) {
		mChannelListView = channelListView;
	}

	public void setTimeListView(TwoWayAbsListView timeListView) {
		mTimeListView = timeListView;
	}

	/**
	 * Only stores the axis and does not request layout; the new axis applies once onLayout next
	 * rebuilds the metrics.
	 */
	public void setOrientation(int orientation) {

		if (orientation != HORIZONTAL && orientation != VERTICAL)
			throw new IllegalArgumentException(
					"Orientation should only be HORIZONTAL or VERTICAL");

		mOrientation = orientation;

	}

	// ========================================================================
	// // User Interaction
	// ========================================================================

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		/*
		 * This method JUST determines whether we want to intercept the motion.
		 * If we return true, onTouchEvent will be called and we do the actual
		 * scrolling there.
		 */
		final int action = ev.getAction();

		/*
		 * Shortcut the most recurring case: the user is in the dragging state
		 * and he is moving his finger. We want to intercept this motion.
		 */
		if ((action == MotionEvent.ACTION_MOVE) && (mIsBeingDragged)) {
			return true;
		}

		final float y = ev.getY();
		final float x = ev.getX();

		// A move beyond the slop starts a drag; a touch-down starts one only if a fling is still
		// running, so touching during a fling grabs it; up or cancel releases it.
		switch (action) {
		case MotionEvent.ACTION_MOVE:

			// Measured against mLastMotionX/Y, which this method sets only on ACTION_DOWN, so the
			// slop is counted from the touch-down point.
			final int yDiff = (int) Math.abs(y - mLastMotionY);
			final int xDiff = (int) Math.abs(x - mLastMotionX);

			if (yDiff > mTouchSlop || xDiff > mTouchSlop) {
				mIsBeingDragged = true;
			}

			break;

		case MotionEvent.ACTION_DOWN:
			mLastMotionY = y;
			mLastMotionX = x;

			/*
			 * If being flinged and user touches the screen, initiate drag;
			 * otherwise don't.
			 */
			mIsBeingDragged = mScrollerManager.isFinished() == false;
			break;

		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			/* Release the drag */
			mIsBeingDragged = false;
			break;
		}

		// Returning true hands the rest of the gesture to onTouchEvent instead of the cells.
		return mIsBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Touch-downs that begin at a screen edge are left to other handlers.
		if (ev.getAction() == MotionEvent.ACTION_DOWN
				&& ev.getEdgeFlags() != 0) {
			return false;
		}

		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);

		final int action = ev.getAction();
		final float y = ev.getY();
		final float x = ev.getX();

		switch (action) {
		case MotionEvent.ACTION_DOWN: {

			// A new touch stops any fling or smooth scroll in progress.
			if (!mScrollerManager.isFinished()) {
				mScrollerManager.stop();
			}

			mFirstMotionX = x;
			mLastMotionX = x;

			mFirstMotionY = y;
			mLastMotionY = y;

			mSelectedProgramInfo = findProgramInfoAt((int) x, (int) y);

			// The pressed highlight is delayed by 100 ms so a quick drag never flashes it; the
			// check inside sees null if a move has already cleared the candidate.
			postDelayed(new Runnable() {
				public void run() {
					if(mSelectedProgramInfo!=null){
						View v = mRecycler.mActiveViews.get(mSelectedProgramInfo);
						if(v!=null){
							v.setPressed(true);
						}
					}
				}
			}, 100);
			
			Log.v(TAG, "mSelectedProgramInfo = " + mSelectedProgramInfo);

			// Reset the scroll lock for a new touch sequence
			mScrollLock = SCROLL_LOCK_NOT_SET;

			break;
		}
		case MotionEvent.ACTION_MOVE:
			// Delta is last minus current, so the content follows the finger: moving left from
			// x=200 to x=180 gives deltaX=20 and scrolls right by 20.
			final int deltaX = (int) (mLastMotionX - x);
			final int deltaY = (int) (mLastMotionY - y);

			mLastMotionX = x;
			mLastMotionY = y;

			// Compared with the touch-down point in raw pixels, not with mTouchSlop.
			if ((Math.abs(mLastMotionX - mFirstMotionX) > 10)
					|| (Math.abs(mLastMotionY - mFirstMotionY) > 10)) {
				
				if(mSelectedProgramInfo!=null){
					View v = mRecycler.mActiveViews.get(mSelectedProgramInfo);
					if(v!=null){
						v.setPressed(false);
					}
				}
				mSelectedProgramInfo = null;
			}

			/*
			 * Lock scrolling on a certain axis
			 */
			if (mScrollLockEnabled && mScrollLock == SCROLL_LOCK_NOT_SET) {
				// Decided once from the first move of the gesture; a first move of (3,3) or (0,0)
				// sets NONE and leaves both axes free for the rest of it.
				if (Math.abs(deltaX) > Math.abs(deltaY))
					mScrollLock = SCROLL_LOCK_HORIZONTAL;
				else if (Math.abs(deltaX) < Math.abs(deltaY))
					mScrollLock = SCROLL_LOCK_VERTICAL;
				else
					mScrollLock = SCROLL_LOCK_NONE;
			}

			/*
			 * Scroll, but don't mess with axes that are locked.
			 */
			int dx = deltaX;
			int dy = deltaY;

			if (mScrollLock == SCROLL_LOCK_HORIZONTAL)
				dy = 0;

			if (mScrollLock == SCROLL_LOCK_VERTICAL)
				dx = 0;

			if (dy != 0 || dx != 0) {
				scrollBy(dx, dy);
			}

			break;
		case MotionEvent.ACTION_UP:
			final VelocityTracker velocityTracker = mVelocityTracker;
			velocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);

			int initialXVelocity = (int) velocityTracker.getXVelocity();
			int initialYVelocity = (int) velocityTracker.getYVelocity();

			// Flings when the summed speed beats the minimum fling velocity and the grid is not at
			// its bottom edge, unless the gesture is horizontally locked. Otherwise the grid may
			// snap to a channel start.
			if ((Math.abs(initialXVelocity) + Math.abs(initialYVelocity)) > mMinimumVelocity
					&& (mScrollY < mHeight - getHeight() - 1 || mScrollLock == SCROLL_LOCK_HORIZONTAL)) {

				if (mScrollLock == SCROLL_LOCK_HORIZONTAL)
					initialYVelocity = 0;

				if (mScrollLock == SCROLL_LOCK_VERTICAL)
					initialXVelocity = 0;

				// Velocities are negated because the content scrolls opposite to the finger's
				// motion.
				mScrollerManager.startFling(-initialXVelocity,
						-initialYVelocity);
				
			} else {
				doMagneticScroll();
			}

			// The tracker is released after every gesture, and the next touch event obtains a new
			// one.
			if (mVelocityTracker != null) {
				mVelocityTracker.recycle();
				mVelocityTracker = null;
			}
			
			mScrollLock = SCROLL_LOCK_NOT_SET;

			
			// A candidate survives only if the finger stayed within 10 pixels of the touch-down
			// point, so only near-stationary taps click.
			if (mSelectedProgramInfo != null) {
				if (mOnItemClickListener != null) {
					playSoundEffect(SoundEffectConstants.CLICK);
					mOnItemClickListener.onItemClick(EPGView.this,
							mRecycler.mActiveViews.get(mSelectedProgramInfo),mSelectedProgramInfo);
				}

				// The cell is pressed now and unpressed on the next message-loop pass, giving
				// brief visual feedback after the click.
				final View selectedView = mRecycler.mActiveViews.get(mSelectedProgramInfo);
				if(selectedView!=null){
					selectedView.setPressed(true);
				}
				
				post( new Runnable() {
					@Override
					public void run() {
						if(selectedView!=null){
							selectedView.setPressed(false);
						}
					}
				});
				
				mSelectedProgramInfo = null;
			}
			
			break;
		}
		return true;
	}

	/**
	 * Child bounds are in view coordinates, already offset by the scroll, so the raw event
	 * coordinates compare directly. The first match in HashMap iteration order wins.
	 */
	private EPGAdapter.ProgramInfo findProgramInfoAt(int x, int y) {

		List<EPGAdapter.ProgramInfo> actives = new ArrayList<EPGAdapter.ProgramInfo>(mRecycler.mActiveViews.keySet());
		for (EPGAdapter.ProgramInfo info : actives) {

			View v = mRecycler.mActiveViews.get(info);

			Rect viewRect = new Rect(v.getLeft(), v.getTop(), v.getLeft()
					+ v.getWidth(), v.getTop() + v.getHeight());

			if (viewRect.contains(x, y)) {
				return info;
			}

		}

		return null;
	}

	/**
	 * Snaps the channel axis to the start of the first visible channel or of the next one,
	 * whichever is nearer. With 100-pixel channels and mScrollY=130, the first visible channel
	 * starts at 100 and the next at 200; the distances are 30 and 70, so it scrolls to 100.
	 */
	private void doMagneticScroll() {

		if (!mMagneticLockEnabled || mChannelMetrics == null)
			return;

		int target = -1;

		if (mOrientation == HORIZONTAL) {

			// Skipped once the scroll is within one pixel of the content end.
			if (mScrollY < mHeight - getHeight() - 1) {

				int y1 = mChannelMetrics[mVisibleFirstChannel].position;
				int y2 = mChannelMetrics[mVisibleFirstChannel + 1].position;

				int dy1 = Math.abs(mScrollY - y1);
				int dy2 = Math.abs(mScrollY - y2);

				target = (dy1 < dy2) ? y1 : y2;

				smoothScrollTo(mScrollX, target);

			}

		} else {

			if (mScrollX < mWidth - getWidth() - 1) {

				int x1 = mChannelMetrics[mVisibleFirstChannel].position;
				int x2 = mChannelMetrics[mVisibleFirstChannel + 1].position;

				int dx1 = Math.abs(mScrollX - x1);
				int dx2 = Math.abs(mScrollX - x2);

				target = (dx1 < dx2) ? x1 : x2;

				smoothScrollTo(target, mScrollY);

			}

		}

	}

	// ========================================================================
	// // Scrolling
	// ========================================================================
	public final void smoothScrollBy(int dx, int dy) {
		// Animates through the scroller only when more than ANIMATED_SCROLL_GAP has passed since
		// the last call. Otherwise it stops any animation and jumps. mLastScroll is refreshed
		// either way, so a rapid series keeps jumping.
		long duration = AnimationUtils.currentAnimationTimeMillis()
				- mLastScroll;

		if (duration > ANIMATED_SCROLL_GAP) {
			mScrollerManager.scrollBy(dx, dy);
			invalidate();
		} else {
			if (!mScrollerManager.isFinished()) {
				mScrollerManager.stop();
			}
			scrollBy(dx, dy);
		}
		mLastScroll = AnimationUtils.currentAnimationTimeMillis();
	}

	public final void smoothScrollTo(int x, int y) {
		// Turns the target into a delta from the current offset; clamping happens later in
		// scrollTo.
		smoothScrollBy(x - mScrollX, y - mScrollY);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {

		int x = mScrollX;
		int y = mScrollY;

		// Clamps to the new view size, upper bound first and then zero, so content smaller than
		// the view ends at offset 0. Example: content height 1000, view height growing from 600 to
		// 800, mScrollY 350 gives a new offset of 200.
		if (x > mWidth - w)
			x = mWidth - w;
		if (y > mHeight - h)
			y = mHeight - h;

		if (x < 0)
			x = 0;
		if (y < 0)
			y = 0;

		if (x != mScrollX || y != mScrollY) {

			for (View v : mRecycler.mActiveViews.values()) {

				// Children sit at content position minus scroll, so a 150-pixel drop in scroll
				// moves each child 150 pixels toward larger coordinates.
				int l = v.getLeft() - (x - mScrollX);
				int t = v.getTop() - (y - mScrollY);
				int r = v.getRight() - (x - mScrollX);
				int b = v.getBottom() - (y - mScrollY);
				v.layout(l, t, r, b);

			}

			mScrollX = x;
			mScrollY = y;
		}

		invalidate();
		requestLayout();

		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	public void scrollBy(int x, int y) {
		scrollTo(mScrollX + x, mScrollY + y);
	}

	/**
	 * Walks a running total of channel sizes to find the first channel whose end passes the
	 * visible top (or left), then continues until one reaches the bottom (or right). With sizes
	 * 100,100,100, top 150 and bottom 260, the first visible channel is 1 and the last is 2.
	 */
	private void computeVisibleTimeAndChannels() {

		Rect visibleRect = getVisibleRect();

		/*
		 * Find out which channels are visible
		 */
		int firstVisibleChannel = 0;
		int lastVisibleChannel;
		int firstOffset = 0;
		int size = 0;
		int i;

		for (i = 0; i < mChannelMetrics.length; i++) {

			// firstOffset ends up as the start offset of the first visible channel, so the second
			// loop can resume the running total there.
			firstOffset = size;
			size+=mChannelMetrics[i].size;

			if (mOrientation == HORIZONTAL) {

				if (visibleRect.top < size)
					break;

			} else {

				if (visibleRect.left < size)
					break;

			}

			// If the visible edge lies beyond every channel, this reaches the channel count.
			firstVisibleChannel++;

		}

		lastVisibleChannel = firstVisibleChannel;
		size = firstOffset;

		for (i = firstVisibleChannel; i < mChannelMetrics.length; i++) {

			size+=mChannelMetrics[i].size;

			if (mOrientation == HORIZONTAL) {

				if (visibleRect.bottom <= size)
					break;

			} else {

				if (visibleRect.right <= size)
					break;

			}

			lastVisibleChannel++;

		}

		// Clamped because the second loop counts one past the end when the visible area extends
		// past the last channel.
		if (lastVisibleChannel >= mChannelMetrics.length)
			lastVisibleChannel = mChannelMetrics.length - 1;

		/*
		 * Compute visible time range
		 */
		final long start = getTimeStampForSize(mOrientation == HORIZONTAL ? visibleRect.left
				: visibleRect.top);
		final long end = getTimeStampForSize(mOrientation == HORIZONTAL ? visibleRect.right
				: visibleRect.bottom);
		mVisibleStartTime = mStartTimeStamp + start;
		mVisibleEndTime = mStartTimeStamp + end;

		mVisibleFirstChannel = firstVisibleChannel;
		mVisibleLastChannel = lastVisibleChannel;

	}

	@Override
	public void scrollTo(int x, int y) {

		// Same clamping as onSizeChanged, upper bound first so an oversized view pins the offset
		// at 0.
		if (x > mWidth - this.getWidth())
			x = mWidth - this.getWidth();
		if (y > mHeight - this.getHeight())
			y = mHeight - this.getHeight();

		if (x < 0)
			x = 0;
		if (y < 0)
			y = 0;

		if (x != mScrollX || y != mScrollY) {

			// Children move opposite to the scroll change; they are shifted in place, and
			// requestLayout below lets updateCells add newly exposed cells.
			int deltaX = mScrollX - x;
			int deltaY = mScrollY - y;

			for (View v : mRecycler.mActiveViews.values()) {

				int l = v.getLeft() + deltaX;
				int t = v.getTop() + deltaY;
				int r = v.getRight() + deltaX;
				int b = v.getBottom() + deltaY;
				v.layout(l, t, r, b);

			}

			mScrollX = x;
			mScrollY = y;

			if (mChannelMetrics != null) {

				computeVisibleTimeAndChannels();

				requestLayout();

				final Rect visibleRect = getVisibleRect();
				final long start = getTimeStampForSize(mOrientation == HORIZONTAL ? visibleRect.left
						: visibleRect.top);

				// Keep the channel header list aligned with the grid
				if (mChannelListView != null && mChannelMetrics.length > 0) {
					final int position = mVisibleFirstChannel;
					// Offset of the first visible channel's start relative to the view edge; it is
					// negative when that channel is partly scrolled off. Channel start 200 and
					// mScrollY 230 give -30.
					final int offset = mChannelMetrics[position].position
							- (mOrientation == HORIZONTAL ? mScrollY
									: mScrollX);

					mChannelListView.setSelectionFromStart(position, offset);
				}

				// Keep the hourly time list aligned with the grid
				if (mTimeListView != null) {

					// Hour index counted from mStartTimeStamp, not from clock hours. With 10
					// seconds per pixel and mScrollX 500, start is 5000 s, the position is 1, and
					// the hour's pixel is 360, so the offset is -140.
					final int position = (int) (start / (60 * 60));

					final int offset = (int) getSizeForTimeStamp(position * 60
							* 60)
							- (mOrientation == HORIZONTAL ? mScrollX
									: mScrollY);

					mTimeListView.setSelectionFromStart(position, offset);

				}

			}
		}
	}

	/**
	 * Moves the observer from the old adapter to a new one. Nothing here clears mChannelMetrics or
	 * requests layout.
	 */
	public void setAdapter(EPGAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataSetObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mDataSetObserver = new AdapterDataSetObserver();
			mAdapter.registerDataSetObserver(mDataSetObserver);
		}
	}

	public EPGAdapter getAdapter() {
		return mAdapter;
	}

	/**
	 * Seconds to pixels as a float; callers truncate the result to int.
	 */
	private float getSizeForTimeStamp(long timeStamp) {
		return timeStamp / mSecForOnePixel;
	}

	/**
	 * Pixels to seconds, truncated toward zero.
	 */
	private long getTimeStampForSize(float size) {
		return (long) (mSecForOnePixel * size);
	}

	/**
	 * Uses the current view extent to measure how much time is visible, then puts the timestamp at
	 * its middle. At 10 seconds per pixel and width 801, the visible span is 8000 s, so the target
	 * edge is the timestamp minus 4000 s from the start, converted to pixels. scrollTo clamps it
	 * without animation.
	 */
	public void scrollCenterOnTimeStamp(long timeStamp) {

		if (mOrientation == HORIZONTAL) {

			final long start = getTimeStampForSize(mScrollX);
			final long end = getTimeStampForSize(mScrollX + getWidth() - 1);
			final long duration = end - start;
			final int toX = (int) getSizeForTimeStamp(timeStamp
					- mStartTimeStamp - duration / 2);

			scrollTo( toX, mScrollY );

		} else {

			final long start = getTimeStampForSize(mScrollY);
			final long end = getTimeStampForSize(mScrollY + getHeight() - 1);
			final long duration = end - start;
			final int toY = (int) getSizeForTimeStamp(timeStamp
					- mStartTimeStamp - duration / 2);

			scrollTo( mScrollX, toY );

		}

	}

	/**
	 * Needs built metrics and a valid channel index; it scrolls without animation so that channel
	 * starts at the view edge.
	 */
	public void scrollToFirstVisibleChannel(int position) {
		if (mOrientation == HORIZONTAL) {
			scrollTo(mScrollX, mChannelMetrics[position].position);
		} else {
			scrollTo(mChannelMetrics[position].position, mScrollY);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		if (isInEditMode()) {
			return;
		}

		// Geometry is rebuilt on a frame change or after a data-set change nulled the metrics;
		// otherwise only the cells are refreshed.
		if (changed || mChannelMetrics == null) {

			EPGAdapter adapter = getAdapter();
			int nbChannels = adapter.getChannelCount();

			// The metrics array is reused when the channel count is unchanged.
			if (mChannelMetrics == null || nbChannels != mChannelMetrics.length) {

				// Create new array
				mChannelMetrics = new ChannelMetrics[nbChannels];
				for (int i = 0; i < nbChannels; i++) {
					mChannelMetrics[i] = new ChannelMetrics();
				}

			}

			final float mSecForOneDip = getAdapter().getSecForOneDip();
			// Seconds per dip is inverted to dips per second, converted to pixels per second and
			// inverted again. At 30 s per dip and density 2, that gives 1/30 dip/s, 1/15 px/s, and
			// 15 seconds per pixel.
			float mDipForOneSec = 1 / mSecForOneDip;

			mSecForOnePixel = 1 / TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, mDipForOneSec, getContext()
							.getResources().getDisplayMetrics());

			mStartTimeStamp = adapter.getStart();
			mDuration = adapter.getDuration();

			if (mOrientation == HORIZONTAL) {

				mHeight = 0;

				for (int i = 0; i < nbChannels; i++) {

					// Each channel size is converted from dips to pixels and truncated, and
					// positions are cumulative, so each channel starts where the previous one
					// ends.
					int channelHeight = (int) TypedValue.applyDimension(
							TypedValue.COMPLEX_UNIT_DIP,
							adapter.getChannelSize(i), getContext()
									.getResources().getDisplayMetrics());

					mChannelMetrics[i].position = mHeight;
					mChannelMetrics[i].size = channelHeight;

					mHeight += channelHeight;

				}

				// The time axis length is the adapter duration expressed in pixels.
				mWidth = (int) getSizeForTimeStamp(mDuration);

			} else {
				
				mWidth = 0;

				for (int i = 0; i < nbChannels; i++) {

					int channelWidth = (int) TypedValue.applyDimension(
							TypedValue.COMPLEX_UNIT_DIP,
							adapter.getChannelSize(i), getContext()
									.getResources().getDisplayMetrics());

					mChannelMetrics[i].position = mWidth;
					mChannelMetrics[i].size = channelWidth;

					mWidth += channelWidth;

				}

				mHeight = (int) getSizeForTimeStamp(mDuration);

			}

			Log.d(TAG, "new size: " + mWidth + "x" + mHeight);
			
			// Every program cell is scrapped so updateCells re-creates cells at the new geometry.
			mRecycler.scrapActiveViews();

			computeVisibleTimeAndChannels();

		}

		// Runs on every layout; a scroll reaches it through the requestLayout in scrollTo.
		updateCells();

		// Trims spare program views that were not reused in this pass.
		mRecycler.pruneScrapViews();

	}

	public int getRealScrollX() {
		return mScrollX;
	}

	public int getRealScrollY() {
		return mScrollY;
	}

	/**
	 * Placeholder views held in plain lists, not keyed, since any wait view can cover any
	 * uncovered area.
	 */
	class WaitRecycleBin {

		/**
		 * Wait views currently laid out on screen.
		 */
		private ArrayList<View> mActiveViews = new ArrayList<View>();

		/**
		 * Unsorted views that can be used by the adapter as a convert view.
		 */
		private ArrayList<View> mScrapViews = new ArrayList<View>();

		public WaitRecycleBin() {
		}

		void addActiveViews(List<View> views) {

			mActiveViews.addAll(views);

		}

		/**
		 * 
		 * @return A view from the ActiveViews list or null if is is empty
		 */
		View getActiveView() {
			// Removes from the front, so each pass of refreshWaitZones reuses the previous pass's
			// views in order, and whatever it leaves is scrapped afterward.
			return mActiveViews.size() > 0 ? mActiveViews.remove(0) : null;
		}

		/**
		 * 
		 * @return A view from the ScrapViews collection. These are unordered.
		 */
		View getScrapView() {

			ArrayList<View> scrapViews = mScrapViews;

			// Last element for performance
			return scrapViews.size() > 0 ? scrapViews.remove(scrapViews.size() - 1)
					: null;

		}

		/**
		 * Put a view as scrap
		 * 
		 * @param scrap
		 */
		void addScrapView(View scrap) {

			mScrapViews.add(scrap);

			// Detached rather than removed, so a reuse can reattach it cheaply with
			// attachViewToParent.
			detachViewFromParent(scrap);

		}

		/**
		 * Move all mActiveViews into mScrapViews
		 */
		void scrapActiveViews() {

			for (View v : mActiveViews) {
				addScrapView(v);
			}
			mActiveViews.clear();

		}

		/**
		 * Removes extra scrap views
		 */
		private void pruneScrapViews() {

			// Spare views beyond the active count are dropped from the end. With 5 scrap and 3
			// active, indices 4 and 3 go.
			int maxViews = mActiveViews.size();
			
			ArrayList<View> scrapPile = mScrapViews;
			
			int size = scrapPile.size();
			
			final int extras = size - maxViews;
			
			size--;
		
			for (int j = 0; j < extras; j++) {
				Log.d(TAG, "pruneScrapViews: remove " + size);
				// Detached views must go through removeDetachedView to be fully dropped.
				removeDetachedView(scrapPile.remove(size--), false);
			}

		}

	}

	/**
	 * Program views keyed by ProgramInfo; lookups depend on how ProgramInfo implements equals and
	 * hashCode.
	 */
	class RecycleBin {

		/**
		 * Program views currently laid out on screen, keyed by their program.
		 */
		private Map<EPGAdapter.ProgramInfo, View> mActiveViews =
				new HashMap<EPGAdapter.ProgramInfo, View>();

		/**
		 * Unsorted views that can be used by the adapter as a convert view.
		 */
		private ArrayList<View> mScrapViews;

		public RecycleBin() {
			mScrapViews = new ArrayList<View>();
		}

		void addActiveView(View v, EPGAdapter.ProgramInfo info) {
			mActiveViews.put(info, v);
		}

		/**
		 * 
		 * @param info
		 * @return The active view for this program or null if there is none
		 */
		View getActiveView(EPGAdapter.ProgramInfo info) {
			return mActiveViews.get(info);
		}

		/**
		 * 
		 * @return A view from the ScrapViews collection. These are unordered.
		 */
		View getScrapView() {

			ArrayList<View> scrapViews = mScrapViews;
			int size = scrapViews.size();

			// Last element for performance
			return size > 0 ? scrapViews.remove(size - 1) : null;

		}

		/**
		 * Put a view as scrap
		 * 
		 * @param scrap
		 * @param info
		 */
		void addScrapView(View scrap, EPGAdapter.ProgramInfo info) {

			mScrapViews.add(scrap);
			// Removing the map entry here is what takes a cell out of the active set.
			mActiveViews.remove(info);
			
			detachViewFromParent(scrap);

		}

		/**
		 * Move all mActiveViews into mScrapViews
		 */
		void scrapActiveViews() {
			final ArrayList<View> mScrapViews = this.mScrapViews;
			// The keys are copied because addScrapView removes entries from the map during the
			// loop.
			final ArrayList<EPGAdapter.ProgramInfo> infos = new ArrayList<EPGAdapter.ProgramInfo>(
					mActiveViews.keySet());
			for (EPGAdapter.ProgramInfo info : infos) {

				addScrapView(mActiveViews.get(info), info);

			}
		}

		/**
		 * Removes extra scrap views
		 */
		private void pruneScrapViews() {

			// Same trimming rule as the wait bin: the scrap pile is cut back to the active count,
			// from the end.
			int maxViews = mActiveViews.size();
			List<View> scrapPile = mScrapViews;
			int size = scrapPile.size();
			final int extras = size - maxViews;
			size--;

			for (int j = 0; j < extras; j++) {
				removeDetachedView(scrapPile.remove(size--), false);
			}

		}

	}

	/**
	 * position is the channel's start offset and size its extent along the channel axis, both in
	 * pixels.
	 */
	private static class ChannelMetrics {
		int position;
		int size;
	}

	private void updateCells() {

		if (mChannelMetrics==null) {
			return;
		}

		// Cleanup runs first so cells that scrolled away are scrapped and available for reuse
		// below.
		cleanupCells();

		final Rect visibleRect = getVisibleRect();
		final long start = getTimeStampForSize(mOrientation == HORIZONTAL ? visibleRect.left
				: visibleRect.top);
		final long end = getTimeStampForSize(mOrientation == HORIZONTAL ? visibleRect.right
				: visibleRect.bottom);

		final EPGAdapter adapter = getAdapter();

		for (int i = mVisibleFirstChannel; i <= mVisibleLastChannel; i++) {

			// Requests programs starting at the visible left (or top) edge as an absolute time,
			// with the visible span as the length.
			List<EPGAdapter.ProgramInfo> array = adapter.getProgramInfoList(i,
					mStartTimeStamp + start, end - start);

			for (EPGAdapter.ProgramInfo info : array) {

				// An existing cell for this program is only repositioned, not re-fetched from the
				// adapter.
				View cell = mRecycler.getActiveView(info);

				Rect cellRect = getRectForProgramInfo(info);

				if (cell == null) {

					boolean recycled = false;

					View scrapView = mRecycler.getScrapView();

					if (scrapView != null) {
						cell = adapter.getView(info, scrapView, this);
						// The adapter ignored the convert view, so it goes back to the scrap pile.
						// It is already detached, so it is only added back to the list.
						if (cell != scrapView) {
							// The adapter returned a different view, so the scrap view goes back
							// on the pile.
							mRecycler.mScrapViews.add(scrapView);
						} else {
							recycled = true;
						}
					} else {
						cell = adapter.getView(info, null, this);
					}

					mRecycler.addActiveView(cell, info);
					InnerViewLayoutParams p = new InnerViewLayoutParams(
							cellRect.left, cellRect.top, cellRect.width(), cellRect
									.height());

					// A recycled view is still a detached child and must be reattached; a new view
					// is added. Index 0 places it beneath existing children in drawing order.
					if (recycled) {
						attachViewToParent(cell, 0, p);
					} else {
						addViewInLayout(cell, 0, p, true);
					}

					int wspec = MeasureSpec.makeMeasureSpec(cellRect.width(),
							MeasureSpec.EXACTLY);
					int hspec = MeasureSpec.makeMeasureSpec(cellRect.height(),
							MeasureSpec.EXACTLY);

					cell.measure(wspec, hspec);

				}

				// Converts content coordinates to view coordinates: a program at content x 900
				// with mScrollX 700 is laid out at x 200.
				cellRect.left -= mScrollX;
				cellRect.right -= mScrollX;
				cellRect.top -= mScrollY;
				cellRect.bottom -= mScrollY;

				cell.layout(cellRect.left, cellRect.top, cellRect.right,
						cellRect.bottom);
				
			}

		}

		// Runs after all program cells are placed, since the wait zones are carved from their
		// final bounds.
		refreshWaitZones();
		
	}

	/**
	 * Starts each visible channel with a strip spanning the whole view along the time axis, in
	 * view coordinates. Each active program on that channel cuts out its span, and every remaining
	 * piece gets a wait view.
	 */
	private void refreshWaitZones() {
		
		// Per visible channel, the areas not yet covered by a program view
		List<Set<Rect>> waitRects = new ArrayList<Set<Rect>>();
		int i;
		
		for( i = mVisibleFirstChannel; i<=mVisibleLastChannel; i++){
			
			Set<Rect> set = new HashSet<Rect>();
			
			if( mOrientation==HORIZONTAL){
				
				Rect r = new Rect(
						0,
						mChannelMetrics[i].position-mScrollY,
						getWidth(),
						mChannelMetrics[i].position+mChannelMetrics[i].size-mScrollY
					);
				
				set.add(r);
				
			} else {
				
				Rect r = new Rect(
						mChannelMetrics[i].position-mScrollX,
						0,
						mChannelMetrics[i].position+mChannelMetrics[i].size-mScrollX,
						getHeight()
					);
				
				set.add(r);
				
			}
			
			waitRects.add( set );
			
		}
		
		List<EPGAdapter.ProgramInfo> actives = new ArrayList<EPGAdapter.ProgramInfo>(mRecycler.mActiveViews.keySet());
		
		for (EPGAdapter.ProgramInfo info : actives) {
			
			// Skips programs outside the visible channel range and channels already fully covered.
			if( info.channel<mVisibleFirstChannel || info.channel>mVisibleLastChannel || waitRects.get( info.channel-mVisibleFirstChannel ).size()==0 ) continue;
			
			View v = mRecycler.mActiveViews.get(info);
			
			Set<Rect> newSet = new HashSet<Rect>();
			
			Rect viewRect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
			
			for(Rect rect : waitRects.get( info.channel-mVisibleFirstChannel )){
			
				// intersect clips viewRect to the overlap, so the pieces are measured against the
				// part of the program inside this strip. A strip 0..800 with a program over
				// 200..500 leaves 0..200 and 500..800.
				if(viewRect.intersect(rect)){
					
					if(mOrientation==HORIZONTAL){
						
						Rect r0 = new Rect( rect.left, rect.top, viewRect.left, rect.bottom );
						Rect r1 = new Rect( viewRect.right, rect.top, rect.right, rect.bottom );
						
						// Zero-width pieces, where the program reaches the strip edge, are
						// dropped.
						if(r0.width()>0){
							newSet.add(r0);
						}
						
						if(!r0.equals(r1)){
							if(r1.width()>0){
								newSet.add(r1);
							}
						}
						 
					} else {
						
						Rect r0 = new Rect( rect.left, rect.top, rect.right, viewRect.top );
						Rect r1 = new Rect( rect.left, viewRect.bottom, rect.right, rect.bottom );
						
						if(r0.height()>0){
							newSet.add(r0);
						}
						
						if(!r0.equals(r1)){
							if(r1.height()>0){
								newSet.add(r1);
							}
						}

					}
					
				} else {
					
					newSet.add( rect );
					
				}
				
			}
			
			waitRects.set(info.channel-mVisibleFirstChannel, newSet);
			
		}
		
		final EPGAdapter adapter = getAdapter();
		final ArrayList<View> allViews = new ArrayList<View>();
		
		for( i = mVisibleFirstChannel; i<=mVisibleLastChannel; i++){
			
			for(Rect rect : waitRects.get( i-mVisibleFirstChannel )){
				
				// Reuses the previous pass's wait views first and takes scrap or new views only
				// when those run out; each view is re-measured and laid out at its piece.
				View cell = mWaitRecycler.getActiveView();
				
				if (cell == null) {

					boolean recycled = false;

					View scrapView = mWaitRecycler.getScrapView();

					if (scrapView != null) {
						// The wait view is requested by channel index, so the adapter can style it
						// per channel.
						cell = adapter.getWaitView( i, scrapView, this);
						
						if (cell != scrapView) {
							mWaitRecycler.mScrapViews.add(scrapView);
						} else {
							recycled = true;
						}
					} else {
						cell = adapter.getWaitView( i, null, this);
					}

					InnerViewLayoutParams p = new InnerViewLayoutParams(
							rect.left, rect.top, rect.width(), rect.height());

					if (recycled) {
						attachViewToParent(cell, 0, p);
					} else {
						addViewInLayout(cell, 0, p, true);
					}

				}
				
				int wspec = MeasureSpec.makeMeasureSpec(rect.width(),
						MeasureSpec.EXACTLY);
				int hspec = MeasureSpec.makeMeasureSpec(rect.height(),
						MeasureSpec.EXACTLY);

				cell.measure(wspec, hspec);

				cell.layout(rect.left, rect.top, rect.right,
						rect.bottom);
				
				allViews.add(cell);
				
			}
			
		}
		
		// Views not reused in this pass are scrapped, and the views placed in this pass become the
		// active set for the next one.
		mWaitRecycler.scrapActiveViews();
		mWaitRecycler.addActiveViews(allViews);
		
		mWaitRecycler.pruneScrapViews();
		
	}
	
	/**
	 * Visible area in content coordinates.
	 */
	private final Rect getVisibleRect() {

		return new Rect(mScrollX, mScrollY, mScrollX + getWidth(), mScrollY
				+ getHeight());

	}

	private final Rect getRectForProgramInfo(
			EPGAdapter.ProgramInfo programInfo) {

		// In content coordinates: the start offset and duration are truncated to pixels
		// separately. At 15 seconds per pixel, a program 1800 s after the start lasting 3600 s
		// spans 120..360.
		return(mOrientation == HORIZONTAL ? new Rect(
				(int) getSizeForTimeStamp(programInfo.start - mStartTimeStamp),
				mChannelMetrics[programInfo.channel].position,
				(int) getSizeForTimeStamp(programInfo.start - mStartTimeStamp)
						+ (int) getSizeForTimeStamp(programInfo.duration),
				mChannelMetrics[programInfo.channel].position
						+ mChannelMetrics[programInfo.channel].size) : new Rect(
				mChannelMetrics[programInfo.channel].position,
				(int) getSizeForTimeStamp(programInfo.start - mStartTimeStamp),
				mChannelMetrics[programInfo.channel].position
						+ mChannelMetrics[programInfo.channel].size,
				(int) getSizeForTimeStamp(programInfo.start - mStartTimeStamp)
						+ (int) getSizeForTimeStamp(programInfo.duration)));

	}
	
	private void cleanupCells() {
		
		// Remove out of bounds cells
		
		Rect visibleRect = new Rect(0, 0, getWidth(), getHeight());
		
		List<EPGAdapter.ProgramInfo> actives = new ArrayList<EPGAdapter.ProgramInfo>(mRecycler.mActiveViews.keySet());
		for (EPGAdapter.ProgramInfo info : actives) {
			
			View v = mRecycler.mActiveViews.get(info);
			
			Rect viewRect = new Rect(v.getLeft(), v.getTop(), v.getLeft() +v.getWidth(), v.getTop() + v.getHeight());
			
			// Programs flagged isEmpty are scrapped even when on screen, and updateCells may then
			// add them again.
			if (info.isEmpty ||  !Rect.intersects(viewRect, visibleRect)) {
				mRecycler.addScrapView(v, info);
			}
			
		}

	}

	class AdapterDataSetObserver extends DataSetObserver {

		private Parcelable mInstanceState = null;

		@Override
		public void onChanged() {

			// Nulling the metrics makes the next onLayout rebuild the geometry even if the frame
			// did not change.
			mChannelMetrics = null;

			requestLayout();

		}

		@Override
		public void onInvalidated() {

			mChannelMetrics = null;

			requestLayout();
		}

		public void clearSavedState() {
			mInstanceState = null;
		}

	}

	/**
	 * Passes width and height to the base params and keeps the origin the cell was created at.
	 */
	static class InnerViewLayoutParams extends ViewGroup.LayoutParams {

		public InnerViewLayoutParams(int x, int y, int width, int height) {
			super(width, height);
			this.x = x;
			this.y = y;
		}
		
		public int x;
		public int y;
	}

	private class ScrollerManager implements Runnable {

		private final Scroller mScroller;
		private int mLastX = 0;
		private int mLastY = 0;

		ScrollerManager() {
			mScroller = new Scroller(getContext());
		}

		void startFling(int velocityX, int velocityY) {

			// Flings within the scrollable range 0..(content size - view size) on both axes.
			mScroller.fling(mScrollX, mScrollY, velocityX, velocityY, 0, mWidth
					- getWidth(), 0, mHeight - getHeight());

			if (mMagneticLockEnabled && mChannelMetrics != null) {

				if (mOrientation == HORIZONTAL) {

					// When magnetic scrolling is on, the fling end is moved to a channel start
					// unless the fling ends at the content end.
					if (mScroller.getFinalY() != mHeight - getHeight() - 1) {

						int firstVisibleChannel = 0;
						int size = 0;
						// Finds the channel containing the fling's final offset, then snaps to
						// that channel's start or the next one's, whichever is nearer the current
						// scroll position.
						for (int i = 0; i < mChannelMetrics.length; i++) {
							size += mChannelMetrics[i].size;
							if (mScroller.getFinalY() < size)
								break;
							firstVisibleChannel++;
						}

						int y1 = mChannelMetrics[firstVisibleChannel].position;
						int y2 = mChannelMetrics[firstVisibleChannel + 1].position;

						int dy1 = Math.abs(mScrollY - y1);
						int dy2 = Math.abs(mScrollY - y2);

						int target = (dy1 < dy2) ? y1 : y2;

						mScroller.setFinalY(target);

					}

				} else {

					if (mScroller.getFinalX() != mWidth - getWidth() - 1) {

						int firstVisibleChannel = 0;
						int size = 0;
						for (int i = 0; i < mChannelMetrics.length; i++) {
							size += mChannelMetrics[i].size;
							if (mScroller.getFinalX() < size)
								break;
							firstVisibleChannel++;
						}

						int x1 = mChannelMetrics[firstVisibleChannel].position;
						int x2 = mChannelMetrics[firstVisibleChannel + 1].position;

						int dx1 = Math.abs(mScrollX - x1);
						int dx2 = Math.abs(mScrollX - x2);

						int target = (dx1 < dx2) ? x1 : x2;

						mScroller.setFinalX(target);

					}

				}

			}

			// The last values start at the current offset so the first frame only scrolls if the
			// scroller has moved.
			mLastX = mScrollX;
			mLastY = mScrollY;
			post(this);

		}

		void scrollBy(int dx, int dy) {
			// Uses the Scroller's default duration for the animated move.
			mScroller.startScroll(mScrollX, mScrollY, dx, dy);
			mLastX = mScrollX;
			mLastY = mScrollY;
			post(this);

		}

		/**
		 * Runs once per posted message: it advances the scroller, applies the new offset through
		 * scrollTo only when it changed, and reposts itself. The loop ends on the first run after
		 * the scroller finishes.
		 */
		public void run() {

			if (mScroller.isFinished()) {
				Log.i(TAG, "scroller is finished, done with fling");
				return;
			}

			mScroller.computeScrollOffset();
			final int x = mScroller.getCurrX();
			final int y = mScroller.getCurrY();

			if (x != mLastX || y != mLastY) {
				scrollTo(x, y);
				mLastX = x;
				mLastY = y;
			}

			post(this);
		}

		boolean isFinished() {
			return mScroller.isFinished();
		}

		/**
		 * Forcing the scroller finished makes the next posted run return without reposting.
		 */
		void stop() {
			if (!mScroller.isFinished()) {
				mScroller.forceFinished(true);
				mScroller.abortAnimation();
			}
		}
	}

}
