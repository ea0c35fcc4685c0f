/*
 * Shows ten program categories as two groups of five shapes, each sized by how many of its airings
 * fall in the selected time period, and opens a grid of a category's airings when its shape is
 * tapped. The flow is: onCreateView builds the holders, and the container's first layout starts a
 * load. A period button or a swipe then sets mCurrentSection and requests new data. dataRetieved
 * moves to the UI thread, buckets the airings with parseNewAirings, resizes the shapes with the
 * phone or tablet routine, and schedules a reload one minute later. onBackPressed plays the zoom
 * animations backwards, and onStop cancels pending work.
 */
package com.velnemex.telestar.ui.screens.alltypes;

import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velnemex.telestar.R;
import com.velnemex.telestar.model.TVChannel;
import com.velnemex.telestar.model.TVChannelLineup;
import com.velnemex.telestar.model.TVProgramAiring;
import com.velnemex.telestar.service.DataRetriever;
import com.velnemex.telestar.ui.core.FontManager;
import com.velnemex.telestar.ui.core.PeriodSelector;
import com.velnemex.telestar.ui.core.ScreenFragment;
import com.velnemex.telestar.ui.popups.ProgramDetailsPopupActivity;
import com.velnemex.telestar.ui.screens.nowontv.NowOnTVGridAdapter;
import com.jess.ui.TwoWayAdapterView;
import com.jess.ui.TwoWayGridView;
import com.ubikod.capptain.android.sdk.CapptainAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AllTypesScreenFragment extends ScreenFragment implements PeriodSelector.OnPeriodButtonClickedListener,
		DataRetriever.dataRetrieverListener {

	/**
	 * Phone-only swipe handling between periods. onDown returns true so the detector keeps
	 * tracking the gesture up to onFling. Example: a fling from x=400 to x=250 moves 150 px, which
	 * is over 120, so with a speed above 200 it goes to the next section unless the current one is
	 * 9.
	 */
	private final GestureDetector gesture = new GestureDetector(getActivity(),
			new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onDown(MotionEvent e) {
					return true;
				}

				@Override
				public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
					try {
						// Flings that drift more than 250 px vertically are treated as vertical
						// gestures and leave the period unchanged.
						if (Math.abs(e1.getY() - e2.getY()) > 250.0f)
							return false;
						// right to left swipe

						if (e1.getX() - e2.getX() > 120.0f && Math.abs(velocityX) > 200.0f && mCurrentSection != 9) {
							// The selector page is set first so its buttons match, and
							// onPeriodButtonClicked then starts the load.
							mPeriodSelector.setPage(mCurrentSection + 1);
							onPeriodButtonClicked(mCurrentSection + 1);
						} else if (e2.getX() - e1.getX() > 120.0f && Math.abs(velocityX) > 200.0f && mCurrentSection != 0) {
							mPeriodSelector.setPage(mCurrentSection - 1);
							onPeriodButtonClicked(mCurrentSection - 1);
						}
					} catch (Exception e) {
					}
					return super.onFling(e1, e2, velocityX, velocityY);
				}

			});


	private static final String TAG = "AllTypesScreenFragment";

	private static final int ANIMATION_DURATION = 700;

	/**
	 * A shared retriever instance whose results come back through dataRetieved; this fragment
	 * registers as its listener in onCreateView and again in onResume.
	 */
	private final DataRetriever mDataLoad = DataRetriever.getDtInstance();

	private PeriodSelector mPeriodSelector;
	private TwoWayGridView mGridView;
	private TextView textNoData;
	private ProgressBar mProgressBar;
	private View mViewContainer;

	/**
	 * Category id whose airings the grid shows; parseNewAirings uses it to refresh the open grid
	 * when new data arrives.
	 */
	private int mCurrentDetailCategory;
	/**
	 * Index of the selected period; dataRetieved ignores responses for any other index, and swipes
	 * keep it between 0 and 9.
	 */
	private int mCurrentSection = 0;

	/**
	 * True while the airing grid is shown instead of the shapes; it decides whether resizing
	 * animates and what back does.
	 */
	private boolean mDetailsShown;
	/**
	 * Built on each shape click and replayed in reverse by onBackPressed; onBackPressed only uses
	 * these while mDetailsShown is true, so they are set by then.
	 */
	private AnimationSet mAnimation;
	private AnimationSet mDetailsAnimation;

	/**
	 * Two groups of five holders; every loop in the class assumes exactly this 2 by 5 shape.
	 */
	private ItemViewHolder[][] mItemViewHolders;

	// when non-null, these counts replace the real airing counts when sizing the shapes
	private static final int[][] sDebugValues = null;

	/**
	 * Keyed by the ten holder category ids; the lists are created once and cleared and refilled on
	 * every parse.
	 */
	private Map<Integer, List<TVProgramAiring>> mAiringsMap;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDetailsShown = false;
	}

	/**
	 * Set false when a load starts and true when its data arrives, so the delayed runnable shows
	 * the progress bar only for slow loads.
	 */
	private boolean dataisloaded;

	/**
	 * Set in onStop so onResume knows it must reload.
	 */
	private boolean mStopped;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup v = (ViewGroup) inflater.inflate(R.layout.fragment_screen_alltypes, container, false);

		FontManager.getInstance().setFont(v, R.id.textViewScreenTitle, 3);
		
		// Swipes between periods are handled only on phones; tablets rely on the period buttons.
		if (!mIsTablet) {
			v.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return gesture.onTouchEvent(event);
				}
			});
		}

		// Registered before any load is requested so the first response reaches this fragment.
		mDataLoad.setMyListener(this);

		// Each holder binds a title, a count and a shape to a category id; the first index is the
		// group and the second the position inside it.
		mItemViewHolders = new ItemViewHolder[][] {
				{
						new ItemViewHolder(v, R.id.textViewMagazineTitle, R.id.textViewMagazineCount, R.id.layoutMagazine,
								10),
						new ItemViewHolder(v, R.id.textViewTeensTitle, R.id.textViewTeensCount, R.id.layoutTeens,
								11), new ItemViewHolder(v, R.id.textViewInfoTitle, R.id.textViewInfoCount, R.id.layoutInfo, 21),
						new ItemViewHolder(v, R.id.textViewEntertainmentTitle, R.id.textViewEntertainmentCount, R.id.layoutEntertainment,
								14), new ItemViewHolder(v, R.id.textViewMusicTitle, R.id.textViewMusicCount, R.id.layoutMusic,
								13) },
				{
						new ItemViewHolder(v, R.id.textViewTVShowTitle, R.id.textViewTVShowCount, R.id.layoutTVShow,
								3),
						new ItemViewHolder(v, R.id.textViewFilmTitle, R.id.textViewFilmCount, R.id.layoutFilm, 1),
						new ItemViewHolder(v, R.id.textViewSportTitle, R.id.textViewSportCount, R.id.layoutSport, 19),
						new ItemViewHolder(v, R.id.textViewGameTitle, R.id.textViewGameCount, R.id.layoutGame, 12),
						new ItemViewHolder(v, R.id.textViewCultureTitle, R.id.textViewCultureCount, R.id.layoutCulture,
								5) } };

		// Every category gets an empty list up front, so mAiringsMap.get never returns null for a
		// holder's category.
		mAiringsMap = new HashMap<Integer, List<TVProgramAiring>>();
		for (int j = 0; j < 2; ++j) {
			for (int i = 0; i < 5; ++i) {
				mAiringsMap.put(mItemViewHolders[j][i].category, new ArrayList<TVProgramAiring>());
			}
		}

		for (int j = 0; j < 2; ++j) {
			for (int i = 0; i < 5; ++i) {
				ItemViewHolder h = mItemViewHolders[j][i];
				// The tag lets the single shared click listener find which holder was tapped.
				h.shape.setTag(h);
				h.shape.setOnClickListener(mOnItemClickListener);
			}
		}

		// Start state: progress visible, no-data message hidden, and the container invisible until
		// the first data arrives.
		mProgressBar = (ProgressBar)v.findViewById(R.id.progressBar);
		mProgressBar.setVisibility(View.VISIBLE);
		textNoData = (TextView)v.findViewById(R.id.textNoData);
		textNoData.setVisibility(View.GONE);
		mViewContainer = v.findViewById(R.id.layoutContainer);
		mViewContainer.setVisibility(View.INVISIBLE);
		mViewContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

					@SuppressWarnings("deprecation")
					@Override
					public void onGlobalLayout() {
						// The listener is removed first so it runs only once; the load waits for
						// this first layout because the sizing routines divide by the container's
						// width and height.
						mViewContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						Log.d(TAG, "Container: " + mViewContainer.getWidth() + ", " + mViewContainer.getHeight());
						for (int j = 0; j < 2; ++j) {
							for (int i = 0; i < 5; ++i) {
								ItemViewHolder h = mItemViewHolders[j][i];
								Log.d(TAG, "Title: " + h.title.getText() + ", " + h.title.getWidth() + ", " + h.title.getHeight());
								Log.d(TAG, "Count: " + h.count.getText() + ", " + h.count.getWidth() + ", " + h.count.getHeight());
								Log.d(TAG, "Shape: " + h.shape.getWidth() + ", " + h.shape.getHeight());
							}
						}
						mDataLoad.loadAiringForPredefinedHours(mCurrentSection);
					}
				});

		mGridView = (TwoWayGridView)v.findViewById(R.id.gridView);
		mGridView.setOnItemClickListener(new TwoWayAdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(TwoWayAdapterView<?> parent, View view, int position, long id) {
				TVProgramAiring airing = (TVProgramAiring)mGridView.getAdapter().getItem(position);
				if(airing != null) {
					Intent intent = new Intent(getActivity(), ProgramDetailsPopupActivity.class);
					intent.putExtra("extraProgramAiring", airing);
					startActivity(intent);
				}
			}

		});
		// Cell size for the grid adapter. On a tablet, a third of the grid height at 16:9, so a
		// 900 px high grid gives 300 by 533. On a phone, half the grid width with height
		// w*113/160, so 720 px gives 360 by 254.
		mGridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

					@SuppressWarnings("deprecation")
					@Override
					public void onGlobalLayout() {
						int w = mGridView.getWidth();
						int h = mGridView.getHeight();

						if(mIsTablet) {
							h = h/3;
							w = h*16/9;
						}
						else {
							w = w/2;
							h = w*113/160;

						}

						// The adapter exists only after this layout pass, and both the shape click
						// listener and parseNewAirings cast and use it.
						mGridView.setAdapter(new NowOnTVGridAdapter(getActivity(), w, h));

						mGridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						// The grid stays hidden until a category is opened.
						mGridView.setVisibility(View.GONE);
					}
				});

		mPeriodSelector = new PeriodSelector(v, mCurrentSection);
		mPeriodSelector.setOnPeriodButtonClickedListener(this);

		Button button = (Button)v.findViewById(R.id.buttonCloseDetails);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		FontManager.getInstance().setFont(button, 2);

		return v;
	}

	@Override
	public boolean onBackPressed() {
		// Returns true when back is consumed by closing the details; otherwise the base class
		// decides.
		boolean retValue = true;
		if (mDetailsShown) {
			// The end listener is removed because on the forward run it hides the container, which
			// would undo the reverse run.
			mAnimation.setAnimationListener(null);
			// The same scale, move and fade set runs backwards, bringing the container from its
			// zoomed, faded state back to full size and opacity.
			mAnimation.setInterpolator(new ReverseInterpolator());
			mViewContainer.setVisibility(View.VISIBLE);
			mViewContainer.startAnimation(mAnimation);

			getView().findViewById(R.id.buttonCloseDetails).setVisibility(View.GONE);

			mDetailsShown = false;
			textNoData.setVisibility(View.GONE);

			// The grid is hidden only after its reversed zoom has finished, so it stays visible
			// while it shrinks back toward the shape.
			mDetailsAnimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation anim) {
				}

				@Override
				public void onAnimationRepeat(Animation anim) {
				}

				@Override
				public void onAnimationEnd(Animation anim) {
					mGridView.setVisibility(View.GONE);
				}
			});
			mDetailsAnimation.setInterpolator(new ReverseInterpolator());
			mGridView.startAnimation(mDetailsAnimation);
		}
		else {
			retValue = super.onBackPressed();
		}

		return retValue;
	}

	@Override
	public void onPeriodButtonClicked(int selected) {

		// Sections 0 to 3 also send a named event through CapptainAgent; higher indexes, reachable
		// by swiping, only set the section.
		switch (selected) {
		case 0:
			mCurrentSection = 0;
			CapptainAgent.getInstance(getActivity()).sendEvent(getResources().getString(R.string.event_now), null);
			break;
		case 1:
			mCurrentSection = 1;
			CapptainAgent.getInstance(getActivity()).sendEvent(getResources().getString(R.string.event_next), null);
			break;
		case 2:
			mCurrentSection = 2;
			CapptainAgent.getInstance(getActivity()).sendEvent(getResources().getString(R.string.event_tonight), null);
			break;
		case 3:
			mCurrentSection = 3;
			CapptainAgent.getInstance(getActivity()).sendEvent(getResources().getString(R.string.event_secondepartie), null);
			break;
		default:
			mCurrentSection = selected;
		}

		for (int j = 0; j < 2; ++j) {
			for (int i = 0; i < 5; ++i) {
				ItemViewHolder h = mItemViewHolders[j][i];

				// View.setAlpha needs API 13. Shapes dim to 0.25 while loading, which is the value
				// ChangeSizeAnimation fades up from.
				if (Build.VERSION.SDK_INT >= 13) {
					h.shape.setAlpha(0.25f);
					h.title.setAlpha(0.25f);
				}
			}
		}

		dataisloaded = false;
		// The progress bar appears only if no data has arrived after 500 ms, so fast loads do not
		// flash it.
		mHandler.postDelayed((new Runnable() {
			@Override
			public void run() {
				if(!dataisloaded)
					mProgressBar.setVisibility(View.VISIBLE);
			}
		}), 500);

		mDataLoad.loadAiringForPredefinedHours(mCurrentSection);
	}

	@Override
	public void dataRetieved(int button, final Map<TVChannel, TVProgramAiring> airings) {

		// Drops responses for a period that is no longer selected and responses that arrive after
		// the fragment has lost its activity.
		if (button == mCurrentSection && getActivity() != null) {
			// View updates go through runOnUiThread, whatever thread the retriever calls back on.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {

					if (!mDetailsShown)
						mViewContainer.setVisibility(View.VISIBLE);

					dataisloaded = true;
					mProgressBar.setVisibility(View.INVISIBLE);

					parseNewAirings(airings);
					if (mIsTablet) {
						updateItemShapeSizes_Tablet();
					} else {
						updateItemShapeSizes_Phone();
					}

				}
			});

			// Clears every pending callback on mHandler, including the delayed progress check and
			// any earlier reload, so only one reload is queued. 3600 / 60 * 1000 is 60000 ms, one
			// minute.
			mHandler.removeCallbacksAndMessages(null);
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					mDataLoad.loadAiringForPredefinedHours(mCurrentSection);
				}
			}, 3600 / 60 * 1000);
		}
	}

	/**
	 * Works in three passes: clear every category list, file each airing under its type's
	 * category, then sort each list.
	 */
	private void parseNewAirings(Map<TVChannel, TVProgramAiring> airings) {
		for (int j = 0; j < 2; ++j) {
			for (int i = 0; i < 5; ++i) {
				List<TVProgramAiring> l = mAiringsMap.get(mItemViewHolders[j][i].category);
				l.clear();
			}
		}

		for (TVProgramAiring a : airings.values()) {
			// Airings whose category is not one of the ten holders find no list and are dropped.
			List<TVProgramAiring> list = mAiringsMap.get(a.type.categoryId);
			if (list != null) {
				list.add(a);
			}
		}

		for (int j = 0; j < 2; ++j) {
			for (int i = 0; i < 5; ++i) {
				List<TVProgramAiring> list = mAiringsMap.get(mItemViewHolders[j][i].category);
				// Ascending channel zapCode order; an airing with no channel counts as 0 and sorts
				// first.
				Collections.sort(list, new Comparator<TVProgramAiring>() {

					@Override
					public int compare(TVProgramAiring lhs, TVProgramAiring rhs) {
						return (lhs.channel != null ? lhs.channel.zapCode : 0) - (rhs.channel != null ? rhs.channel.zapCode : 0);
					}
				});
			}
		}

		// With the grid open, it is refilled from the new list of the open category, and the
		// no-data message shows when that list is now empty.
		if (mDetailsShown) {
			NowOnTVGridAdapter adapter = (NowOnTVGridAdapter)mGridView.getAdapter();
			adapter.clear();
			List<TVProgramAiring> list = mAiringsMap.get(mCurrentDetailCategory);
			for (TVProgramAiring a : list) {
				adapter.add(a);
			}
			if (adapter.getCount() == 0) {
				textNoData.setVisibility(View.VISIBLE);
			} else {
				textNoData.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Phone sizing: each group's five shapes are stacked along its height, and every shape keeps
	 * the content view's aspect ratio. The tallest group is scaled to the container height, and
	 * the widest shape is capped at half the container width minus a 4 dp margin.
	 */
	private void updateItemShapeSizes_Phone() {
		Point[][] sizes;
		int[] height, maxWidth, maxWidthIndex;
		int size, maxWid, i, j, lmax, margin;
		float ratio, percentage;

		height = new int[2];
		maxWidth = new int[2];
		maxWidthIndex = new int[2];
		sizes = new Point[2][5];
		maxWidth[0] = maxWidth[1] = 0;
		maxWidthIndex[0] = maxWidthIndex[1] = -1;
		margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());

		for (j = 0; j < 2; ++j) {
			for (i = 0; i < 5; ++i) {
				List<TVProgramAiring> airings = mAiringsMap.get(mItemViewHolders[j][i].category);

				if(sDebugValues != null) {
					percentage = (float)sDebugValues[j][i] / TVChannelLineup.activeInstance().channels.size();
				}
				else {

					// The fraction of active channels showing this category right now.
					percentage = ((float)airings.size()) / TVChannelLineup.activeInstance().channels.size();
				}

				// A base of 50 plus up to 600 by share. Example: 30 airings on 120 channels gives
				// 0.25, so 150+50=200; with a 720 by 1200 content view the width is
				// 720*200/1200=120.
				size = (int)(600 * percentage) + 50;
				height[j] += size;
				maxWid = getContentView().getWidth() * size / getContentView().getHeight();

				if (maxWid > maxWidth[j]) {
					maxWidth[j] = maxWid;
					maxWidthIndex[j] = i;
				}

				sizes[j][i] = new Point(maxWid, size);
			}
		}

		// Example: group heights 900 and 700 in a 1000 px container give a ratio of about 1.11, so
		// the taller group exactly fills the height.
		ratio = ((float)mViewContainer.getHeight()) / Math.max((float)height[0], (float)height[1]);
		// Compound assignment truncates the scaled float back to int.
		maxWidth[0] *= ratio;
		maxWidth[1] *= ratio;

		// Only the wider group is tested; shrinking the ratio to fit it also shrinks the narrower
		// group by the same factor.
		if (maxWidth[0] > maxWidth[1]) {
			if (maxWidth[0] > mViewContainer.getWidth() / 2 - margin) {
				ratio = ratio * ((float)(mViewContainer.getWidth() / 2 - margin) / maxWidth[0]);
			}
		} else {
			if (maxWidth[1] > mViewContainer.getWidth() / 2 - margin) {
				ratio = ratio * ((float)(mViewContainer.getWidth() / 2 - margin) / maxWidth[1]);
			}

		}

		for (j = 0; j < 2; ++j) {
			for (i = 0; i < 5; ++i) {
				Point s = sizes[j][i];

				ItemViewHolder holder = mItemViewHolders[j][i];

				// The title height is taken out of each slot so the shape and its title together
				// fit. The width is then recomputed from the reduced height to keep the aspect
				// ratio.
				lmax = (int)(s.y * ratio) - holder.title.getHeight();

				s.set(getContentView().getWidth() * lmax / getContentView().getHeight(), lmax);

				Animation anim;
				// With the shapes visible, the size change is animated from the current layout
				// size. While the grid covers them it is applied at once, and alpha is restored
				// here because no animation will do it.
				if(!mDetailsShown) {
						anim = new ChangeSizeAnimation(holder.shape, holder.title, s.x, s.y);
						anim.setDuration(ANIMATION_DURATION);
						holder.shape.startAnimation(anim);

				}
				else {
					ViewGroup.LayoutParams par = holder.shape.getLayoutParams();
					par.width = s.x;
					par.height = s.y;
					if (Build.VERSION.SDK_INT >= 13) {
						holder.shape.setAlpha(1.f);
						holder.title.setAlpha(1.f);
					}
					holder.shape.setLayoutParams(par);
				}

				// An empty category is disabled and shows a count of 0.
				holder.shape.setEnabled(mAiringsMap.get(holder.category).size() > 0);
				holder.count.setText("" + mAiringsMap.get(holder.category).size());

			}
		}
	}

	/**
	 * Tablet sizing mirrors the phone routine with the axes swapped. Each group's shapes are
	 * summed along the width and scaled to the container width. The tallest shape is capped at
	 * half the container height minus its own title height and the margin.
	 */
	private void updateItemShapeSizes_Tablet() {
		Point[][] sizes;
		int[] width, maxHeight, maxHeightIndex;
		int size, maxHei, i, j, lmax, margin;
		float ratio, percentage;

		width = new int[2];
		maxHeight = new int[2];
		maxHeightIndex = new int[2];
		sizes = new Point[2][5];
		maxHeight[0] = maxHeight[1] = 0;
		maxHeightIndex[0] = maxHeightIndex[1] = -1;
		margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());

		for (j = 0; j < 2; ++j) {
			for (i = 0; i < 5; ++i) {
				List<TVProgramAiring> airings = mAiringsMap.get(mItemViewHolders[j][i].category);

				if(sDebugValues != null) {
					percentage = (float)sDebugValues[j][i] / TVChannelLineup.activeInstance().channels.size();
				}
				else {
					percentage = ((float)airings.size()) / TVChannelLineup.activeInstance().channels.size();
				}

				size = (int)(600 * percentage) + 50;
				width[j] += size;
				maxHei = getContentView().getHeight() * size / getContentView().getWidth();

				if (maxHei > maxHeight[j]) {
					maxHeight[j] = maxHei;
					maxHeightIndex[j] = i;
				}

				sizes[j][i] = new Point(size, maxHei);
			}
		}

		ratio = ((float)mViewContainer.getWidth()) / Math.max((float)width[0], (float)width[1]);
		maxHeight[0] *= ratio;
		maxHeight[1] *= ratio;
		ItemViewHolder h;

		if (maxHeight[0] > maxHeight[1]) {
			// The title height of the group's tallest shape is used, since that shape sets the
			// height limit.
			h = mItemViewHolders[0][maxHeightIndex[0]];
			if (maxHeight[0] > mViewContainer.getHeight() / 2 - h.title.getHeight() - margin) {
				ratio = ratio * ((float)(mViewContainer.getHeight() / 2 - h.title.getHeight() - margin) / maxHeight[0]);
			}
		} else {
			h = mItemViewHolders[1][maxHeightIndex[1]];
			if (maxHeight[1] > mViewContainer.getHeight() / 2 - h.title.getHeight() - margin) {
				ratio = ratio * ((float)(mViewContainer.getHeight() / 2 - h.title.getHeight() - margin) / maxHeight[1]);
			}

		}

		for (j = 0; j < 2; ++j) {
			for (i = 0; i < 5; ++i) {
				Point s = sizes[j][i];

				h = mItemViewHolders[j][i];

				// Here the margin, not the title height, is taken from each scaled width, and the
				// height follows from the content view's aspect ratio.
				lmax = (int)(s.x * ratio) - margin;

				s.set(lmax, getContentView().getHeight() * lmax / getContentView().getWidth());

				Animation anim;
				if(!mDetailsShown) {
						anim = new ChangeSizeAnimation(h.shape, h.title, s.x, s.y);
						anim.setDuration(ANIMATION_DURATION);
						h.shape.startAnimation(anim);

				}
				else {
					ViewGroup.LayoutParams par = h.shape.getLayoutParams();
					par.width = s.x;
					par.height = s.y;
					if (Build.VERSION.SDK_INT >= 13) {
						h.shape.setAlpha(1.0f);
						h.title.setAlpha(1.0f);
					}
					h.shape.setLayoutParams(par);
				}

				h.shape.setEnabled(mAiringsMap.get(h.category).size() > 0);
				h.count.setText("" + mAiringsMap.get(h.category).size());

			}
		}

	}

	/**
	 * Only categories with airings open. The container is zoomed so the tapped shape fills the
	 * content view while fading out. The grid grows from the shape's place to full size while
	 * fading in.
	 */
	private View.OnClickListener mOnItemClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			ItemViewHolder holder = (ItemViewHolder) v.getTag();
			List<TVProgramAiring> airings = mAiringsMap.get(holder.category);

			if (airings.size() > 0) {
				mCurrentDetailCategory = holder.category;
				// The grid is made visible and filled before the animations start, so the zoom-in
				// shows the real airings.
				mGridView.setVisibility(View.VISIBLE);
				NowOnTVGridAdapter a = (NowOnTVGridAdapter) mGridView.getAdapter();
				a.clear();
				for (TVProgramAiring i : airings) {
					a.add(i);
				}

				mDetailsShown = true;
				Button button = (Button)getView().findViewById(R.id.buttonCloseDetails);
				button.setText(holder.title.getText());
				button.setVisibility(View.VISIBLE);

				int[] myPos = new int[2];
				int[] parentPos = new int[2];
				int[] fragmentPos = new int[2];

				v.getLocationInWindow(myPos);
				getContentView().getLocationInWindow(parentPos);
				mViewContainer.getLocationInWindow(fragmentPos);

				int finalX;
				int finalY;

				// This is the distance from the shape to the container's origin. It is scaled by
				// the zoom factor because the scale pivots on the container's top-left, then
				// shifted by the container's offset. Example: a shape at x=200, 180 wide, in a 720
				// wide content view gives sX=4 and finalX=-800, moving the scaled shape from 800
				// to 0.
				finalX = parentPos[0] - myPos[0] + (fragmentPos[0] - parentPos[0]);
				finalY = parentPos[1] - myPos[1] + (fragmentPos[1] - parentPos[1]);

				float sX = (float)getContentView().getWidth() / v.getWidth();
				float sY = (float)getContentView().getHeight() / v.getHeight();

				finalX *= sX;
				finalY *= sY;

				finalX -= (fragmentPos[0] - parentPos[0]);
				finalY -= (fragmentPos[1] - parentPos[1]);

				TranslateAnimation trans = new TranslateAnimation(0, finalX, 0, finalY);
				trans.setFillBefore(true);
				// Fill after holds the container at its zoomed, transparent end state until the
				// end listener hides it.
				trans.setFillAfter(true);
				trans.setDuration(ANIMATION_DURATION);
				ScaleAnimation scale = new ScaleAnimation(1.f, sX, 1.f, sY);
				scale.setFillBefore(true);
				scale.setFillAfter(true);
				scale.setDuration(ANIMATION_DURATION);

				AlphaAnimation alpha = new AlphaAnimation(1.f, 0.f);
				alpha.setFillBefore(true);
				alpha.setFillAfter(true);
				alpha.setDuration(ANIMATION_DURATION);
				mAnimation = new AnimationSet(true);
				mAnimation.addAnimation(scale);
				mAnimation.addAnimation(trans);
				mAnimation.addAnimation(alpha);
				mAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
				mAnimation.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						mViewContainer.setVisibility(View.GONE);
					}
				});

				mViewContainer.startAnimation(mAnimation);

				// for the gridview animation
				int initialX;
				int initialY;

				// The grid starts at the shape's offset inside the content view and at the shape's
				// size relative to the fragment view, then grows to its normal place and size.
				initialX = myPos[0] - parentPos[0];
				initialY = myPos[1] - parentPos[1];

				sX = (float)v.getWidth() / getView().getWidth();
				sY = (float)v.getHeight() / getView().getHeight();

				trans = new TranslateAnimation(initialX, 0, initialY, 0);
				trans.setFillBefore(true);
				trans.setFillAfter(true);
				trans.setDuration(ANIMATION_DURATION);
				scale = new ScaleAnimation(sX, 1.f, sY, 1.f);
				scale.setFillBefore(true);
				scale.setFillAfter(true);
				scale.setDuration(ANIMATION_DURATION);

				alpha = new AlphaAnimation(0.f, 1.f);
				alpha.setFillBefore(true);
				// Fill after is off for the fade because full opacity is the grid's normal state
				// once the animation ends.
				alpha.setFillAfter(false);
				alpha.setDuration(ANIMATION_DURATION);
				mDetailsAnimation = new AnimationSet(true);
				mDetailsAnimation.addAnimation(scale);
				mDetailsAnimation.addAnimation(trans);
				mDetailsAnimation.addAnimation(alpha);
				mDetailsAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
				mGridView.startAnimation(mDetailsAnimation);
			}
		}
	};

	/**
	 * Plays an animation backwards with the same easing: it returns 1 minus the eased value. An
	 * input of 0 gives 1, an input of 1 gives 0, and an input of 0.5 gives 0.5.
	 */
	private static class ReverseInterpolator extends AccelerateDecelerateInterpolator {

		@Override
		public float getInterpolation(float input) {
			return Math.abs(super.getInterpolation(input) - 1);
		}
	}

	/**
	 * Holds one category's title, count and shape views plus its category id; the title font
	 * differs between tablet and phone.
	 */
	private class ItemViewHolder {
		TextView title;
		TextView count;
		View shape;
		int category;

		ItemViewHolder(View parent, int titleID, int countID, int shapeID, int cat) {
			title = (TextView)parent.findViewById(titleID);
			count = (TextView)parent.findViewById(countID);
			shape = parent.findViewById(shapeID);
			category = cat;

			if(mIsTablet) {
				FontManager.getInstance().setFont(title, 3);
				FontManager.getInstance().setFont(count, 3);
			} else {
				FontManager.getInstance().setFont(title, 2);
				FontManager.getInstance().setFont(count, 3);
			}
		}
	}

	/**
	 * Grows or shrinks a shape by rewriting its layout width and height each frame, and fades the
	 * shape and title from 0.25 to 1 at the same time. Example: from 100 to 200 at time 0.5 the
	 * width is 150.
	 */
	private class ChangeSizeAnimation extends Animation {
		int wFrom, hFrom;
		int wTo, hTo;
		View view;
		TextView title;
		float alpha = 0.25f;

		ChangeSizeAnimation(View v, TextView t, int w, int h) {
			ViewGroup.LayoutParams par = v.getLayoutParams();
			// The start size is read when the animation is created, so a size change starts from
			// whatever size the shape has at that point.
			wFrom = par.width;
			hFrom = par.height;
			wTo = w;
			hTo = h;
			view = v;
			title = t;
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			ViewGroup.LayoutParams par = view.getLayoutParams();
			par.width = wFrom + (int)((wTo - wFrom) * interpolatedTime);
			par.height = hFrom + (int)((hTo - hFrom) * interpolatedTime);
			if (Build.VERSION.SDK_INT >= 13) {
				view.setAlpha(alpha + (1 - alpha) * interpolatedTime);
				title.setAlpha(alpha + (1 - alpha) * interpolatedTime);
			}
			view.setLayoutParams(par);
		}

		@Override
		public boolean willChangeBounds() {
			// Returning true tells the framework that this animation changes the view's layout
			// size.
			return true;
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// The fragment re-registers as the retriever's listener on each resume.
		mDataLoad.setMyListener(this);
		// After a stop, loading restarts here once the container has been laid out; before that,
		// the layout listener starts the first load.
		if (mStopped && mViewContainer.getWidth() > 0) {
			mDataLoad.loadAiringForPredefinedHours(mCurrentSection);
		}
		mStopped = false;
		// Reports this screen to CapptainAgent using the activity_genres string.
		CapptainAgent.getInstance(getActivity()).startActivity(getActivity(), getResources().getString(R.string.activity_genres), null);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Clears the retriever's state and removes every pending callback on mHandler, including
		// the one-minute reload and the progress check, so neither runs while stopped.
		mDataLoad.clear();
		mHandler.removeCallbacksAndMessages(null);
		mStopped = true;
	}
}
