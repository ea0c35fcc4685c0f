package com.velnemex.telestar.ui.screens.catchup;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velnemex.telestar.R;
import com.velnemex.telestar.model.Callbacks;
import com.velnemex.telestar.model.TVChannel;
import com.velnemex.telestar.model.TVChannelLineup;
import com.velnemex.telestar.model.TVProgramAiring;
import com.velnemex.telestar.model.TVProgramAiringExtended;
import com.velnemex.telestar.model.TVZapping;
import com.velnemex.telestar.service.DataRetriever;
import com.velnemex.telestar.ui.MainActivity;
import com.velnemex.telestar.ui.core.FontManager;
import com.velnemex.telestar.ui.core.ScreenFragment;
import com.velnemex.telestar.ui.popups.ProgramDetailsPopupActivity;
import com.velnemex.telestar.util.TimeHelper;
import com.velnemex.util.MapSort;
import com.velnemex.util.ui.VideoFragment;
import com.jess.ui.TwoWayAdapterView;
import com.jess.ui.TwoWayGridView;
import com.ubikod.capptain.android.sdk.CapptainAgent;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Class of the screen CatchUpScreen.
 */
@SuppressLint("NewApi")
public class CatchUpScreenFragment extends ScreenFragment implements DataRetriever.dataRetrieverPeriodListener   {
	/**
	 * Bound to the looper of the thread that builds the fragment. Zapping and buzz results are
	 * posted here, and onStop drops any still pending.
	 */
	Handler						mHandler			= new Handler();

	/** The logger tag */
	private static final String	TAG					= "CatchUpScreenFragment";

	/** The list view giving the zappings */
	private TwoWayGridView				mZappingGridView;

	/** The list view giving the buzz emissions */
	private TwoWayGridView				mBuzzGridView;

	private int							buzzType			= 1;
	private List<TVZapping> listZap;

	/** The list view giving the select emissions */
	TwoWayGridView											mSelectionGridView;

	/** The progress bar wait to have a zapping result */
	private View										mZaapingLoadingView;

	/** The progress bar wait to have a buzz result */
	private View										mBuzzLoadingView;

	/** The progress bar wait to have a selection result */
	private View										mSelectionLoadingView;

	/** The text view for the "no results, retry later" message for the zapping */
	private TextView									noZaaping;

	/** The text view for the "no results, retry later" message for buzz emission */
	private TextView									noBuzz;

	/** The text view for the "no results, retry later" message for selection */
	private TextView									noSelection;

	/**
	 * Adapter position of the zapping cell whose play button is shown. It is static, so all
	 * instances share it, and it is reset to 0 when the view is created.
	 */
	public static int									LAST_ZAP_CELL		= 0;

	public VideoFragment								videoFragment;

	public boolean										m_isFullScreen		= false;

	private ScrollView									layoutScreenContent;
	private RelativeLayout								layoutScreenTopBar;

	// RelativeLayout to switch in full screen
	private RelativeLayout								relativeLayoutVideo;

	// RelativeLayout where is put the zapping
	private RelativeLayout								relativeLayoutZapping;

	// RelativeLayout where is put the selection
	private RelativeLayout								relativeLayoutSelection;

	// LinearLayout where is the Zapping title
	private LinearLayout layoutZappingTitle;

	private ImageView									imageViewMediaZapping;

	// Save the basic layout params of the relativeLayoutVideo
	private LinearLayout.LayoutParams								videoLayoutParams;

	// Save the basic Right padding of the relativeLayoutVideo
	private int											paddingRightRelativeLayoutVideo;

	// Save the basic Left padding of the relativeLayoutVideo
	private int											paddingLeftRelativeLayoutVideo;

	// Save the basic Top padding of the relativeLayoutVideo
	private int											paddingTopRelativeLayoutVideo;

	// Save the basic Bottom padding of the relativeLayoutVideo
	private int											paddingBottomRelativeLayoutVideo;

	// Save the basic top margin of the layoutScreenContent
	private int											topMarginLayoutScreenContent;

	// Save the layout params of the layoutScreenContent
	private RelativeLayout.LayoutParams								relativeLayoutParams;

	int										selectionType		= 2;

	final DataRetriever mDataLoad = DataRetriever.getDtInstance();

	@Override
	@SuppressLint("NewApi")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.fragment_screen_catchup, container, false);
		// Reset because the new grid starts empty and no cell is marked yet.
		LAST_ZAP_CELL = 0;
		((LinearLayout) v.findViewById(R.id.layoutfocus)).requestFocus();
		// Registered here and again in onResume, so past airings are delivered to dataRetieved.
		mDataLoad.setMyListener(this);

		layoutScreenContent = (ScrollView) v.findViewById(R.id.layoutScreenContent);
		layoutScreenTopBar = (RelativeLayout) v.findViewById(R.id.layoutScreenTopBar);
		// Initialize the relative layouts
		relativeLayoutVideo = (RelativeLayout) v.findViewById(R.id.layoutVideo);
		relativeLayoutZapping = (RelativeLayout) v.findViewById(R.id.layoutZapping);
		relativeLayoutSelection = (RelativeLayout) v.findViewById(R.id.layoutSelection);

		layoutZappingTitle = (LinearLayout) v.findViewById(R.id.layoutZappingTitle);
		// Get the zapping and buzz list and the loading progress bar
		mZappingGridView = (TwoWayGridView) v.findViewById(R.id.zappingGridView);
		mBuzzGridView = (TwoWayGridView) v.findViewById(R.id.buzzGridView);
		mSelectionGridView = (TwoWayGridView) v.findViewById(R.id.selectionGridView);

		mZaapingLoadingView = v.findViewById(R.id.zappingProgressBar);
		mBuzzLoadingView = v.findViewById(R.id.buzzProgressBar);
		mSelectionLoadingView = v.findViewById(R.id.selectionProgressBar);
		// Get the no results message
		noZaaping = (TextView) v.findViewById(R.id.zappingNoResult);
		noBuzz = (TextView) v.findViewById(R.id.buzzNoResult);
		noSelection = (TextView) v.findViewById(R.id.selectionNoResult);
		imageViewMediaZapping = (ImageView) v.findViewById(R.id.imageViewMediaZapping);

		FontManager.getInstance().setFont((ViewGroup) v, R.id.textViewScreenTitle, 3);
		FontManager.getInstance().setFont((ViewGroup) v, R.id.textViewTitleZapping, 3);
		FontManager.getInstance().setFont((ViewGroup) v, R.id.textViewTitleBuzz, 3);
		FontManager.getInstance().setFont((ViewGroup) v, R.id.textViewTitleSelection, 3);
		FontManager.getInstance().setFont((ViewGroup) v, R.id.zappingNoResult, 3);
		FontManager.getInstance().setFont((ViewGroup) v, R.id.buzzNoResult, 3);
		FontManager.getInstance().setFont((ViewGroup) v, R.id.selectionNoResult, 3);

		// Callback which set to the zapping Grid View its adapter once its size has been defined.
		ViewTreeObserver vto = mZappingGridView.getViewTreeObserver();
		// getHeight() is 0 until the first layout pass, so the adapter is sized only once the grid
		// has a height.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Log.e(TAG, "::onCreateView:Zapping");

				// The item width is derived from the height of the zapping list view:
				// 16/9 on tablets, 160/113 on phones.
				final int itemH;
				final int itemW;
				if (mIsTablet) {
					itemH = mZappingGridView.getHeight();
					// For example, a height of 180 gives 180 * 16 / 9 = 320.
					itemW = itemH * 16 / 9;
				} else {
					itemH = mZappingGridView.getHeight();
					// Integer division, so a height of 200 gives 32000 / 113 = 283. A height of
					// 113 gives 160.
					itemW = itemH * 160 / 113;
				}

				mZappingGridView.setAdapter(new CatchupZappingAdapter(getActivity(), itemW, itemH));

				// Get zapping
				TVZapping.zappings(new Callbacks.ZappingsCallback() {

					@Override
					public void run(final List<TVZapping> zappings) {
						Log.d(TAG, "zappings: ");

						// Update UI from UI thread
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								showZapping(zappings);
							}
						});
					}
				});

				// Manage layout so as to be called once only
				final ViewTreeObserver obs = mZappingGridView.getViewTreeObserver();
				// Removed on the first call, so the adapter is built and the zappings are
				// requested once, not on every layout.
				obs.removeGlobalOnLayoutListener(this);
			}
		});

		// Callback which set to the Selection Grid View its adapter once its size has been defined.
		vto = mSelectionGridView.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Log.e(TAG, "::onCreateView:Selection");

				// The item width is derived from the height of the Selection list view:
				// 16/9 on tablets, 160/113 on phones.
				final int itemH;
				final int itemW;
				if (mIsTablet) {
					itemH = mSelectionGridView.getHeight();
					itemW = itemH * 16 / 9;
				} else {
					itemH = mSelectionGridView.getHeight();
					itemW = itemH * 160 / 113;
				}

				mSelectionGridView.setAdapter(new CatchupAudBuzzSeleAdapter(getActivity(), itemW, itemH,
						selectionType));

				// Load the past airings; the result arrives in dataRetieved
				mDataLoad.loadAiringsForPast();

				// Manage layout so as to be called once only
				final ViewTreeObserver obs = mSelectionGridView.getViewTreeObserver();
				obs.removeGlobalOnLayoutListener(this);
			}
		});

		// Callback which set to the Buzz Grid View its adapter once its size has been defined.
		vto = mBuzzGridView.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Same item size rule as the selection strip.
				final int itemH = mBuzzGridView.getHeight();
				final int itemW = mIsTablet ? itemH * 16 / 9 : itemH * 160 / 113;
				mBuzzGridView.setAdapter(new CatchupAudBuzzSeleAdapter(getActivity(), itemW, itemH, buzzType));

				// Load the last 24 hours' buzz; the result arrives in showBuzz
				TVProgramAiringExtended.last24HBuzz(TVChannelLineup.activeInstance(), new BuzzAiringMapCallback(CatchUpScreenFragment.this));

				mBuzzGridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});

		// Set the height of the video RelativeLayout
		int widthScreen = 0;
		// On tablets the video takes half the display width, and on phones the full width.
		if (mIsTablet) {
			widthScreen = (getActivity().getWindowManager().getDefaultDisplay()).getWidth() / 2;
		} else {
			widthScreen = (getActivity().getWindowManager().getDefaultDisplay()).getWidth();
		}
		// 16:9 height. For example, a 1280-wide tablet gives 640 x 360, and a 720-wide phone gives
		// 720 x 405.
		final int heightScreen = widthScreen * 9 / 16;
		relativeLayoutVideo.setLayoutParams(new LinearLayout.LayoutParams(widthScreen, heightScreen));

		// Play video when clicking an item of Zapping ListView
		mZappingGridView.setOnItemClickListener(new TwoWayAdapterView.OnItemClickListener() {


			@Override
			public void onItemClick(TwoWayAdapterView<?> adapterView, View view, int position, long id) {

				// Ends the running zapping job before playVideo starts a new one.
				CapptainAgent.getInstance(getActivity()).endJob(
						getResources().getString(R.string.job_zapping));
				Bundle bundle = new Bundle();
				TVZapping zap1 = (TVZapping) mZappingGridView.getAdapter().getItem(position);
				// Quoted dashes are literal, so the event carries the zapping date as
				// year-month-day.
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy'-'MM'-'dd");
				bundle.putString("datezapping",
					formatter.format( new Date(zap1.date) ) );
				Log.e("DATE", formatter.format( new Date( zap1.date ) ));

				CapptainAgent.getInstance(getActivity()).sendEvent(
						getResources().getString(R.string.event_clic_zapping), bundle);

				// Grid children are indexed from the first visible position, so the previous
				// cell's view is found at this offset and is touched only when it is on screen.
				int deltapos = LAST_ZAP_CELL - adapterView.getFirstVisiblePosition();
				if( deltapos >= 0 && deltapos <= adapterView.getLastVisiblePosition() - adapterView.getFirstVisiblePosition() ) {
					adapterView.getChildAt(deltapos).findViewById(R.id.btn_revoir_play).setVisibility(View.GONE);
				}
				
				LAST_ZAP_CELL = position;
				view.findViewById(R.id.btn_revoir_play).setVisibility(View.VISIBLE);

				CatchupZappingAdapter adapter = (CatchupZappingAdapter) mZappingGridView.getAdapter();
				TVZapping zap = adapter.getItem(position);
				if (zap != null) {
					// The played URL comes from the adapter item at the clicked position.
					playVideo(Uri.parse(zap.videoURL.toString()));
				}
			}
		});

		// Buzz click listener
		mBuzzGridView.setOnItemClickListener(new TwoWayAdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(TwoWayAdapterView<?> adapterView, View view, int position, long id) {
				CatchupAudBuzzSeleAdapter adapter = (CatchupAudBuzzSeleAdapter) mBuzzGridView.getAdapter();
				TVProgramAiring airing = adapter.getItem(position);
				if (airing != null) {
					Intent intent = new Intent(getActivity(), ProgramDetailsPopupActivity.class);
					intent.putExtra("extraProgramAiring", airing);
					startActivity(intent);
				}
			}
		});

		// Selection click listener
		mSelectionGridView.setOnItemClickListener(new TwoWayAdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(TwoWayAdapterView<?> adapterView, View view, int position, long id) {
				CatchupAudBuzzSeleAdapter adapter = (CatchupAudBuzzSeleAdapter) mSelectionGridView
						.getAdapter();
				TVProgramAiring airing = adapter.getItem(position);
				if (airing != null) {
					Intent intent = new Intent(getActivity(), ProgramDetailsPopupActivity.class);
					intent.putExtra("extraProgramAiring", airing);
					startActivity(intent);
				}
			}
		});

		return v;
	}


	/**
	 * Display the zapping list or, if no zapping were set, a no-result message.
	 * 
	 */

	public void showZapping(List<TVZapping> zappings) {
		// The loading view is hidden in every case. A null list and an empty list both show the
		// no-result message.
		mZaapingLoadingView.setVisibility(View.GONE);
		if (zappings == null) {
			noZaaping.setVisibility(View.VISIBLE);

		} else if (zappings.size() == 0) {
			noZaaping.setVisibility(View.VISIBLE);
		} else {
			listZap = new ArrayList<TVZapping>();
			List<Long> date = new ArrayList<Long>();
			String videoPlayed = null;
			Long datePush = null;
			int i = 0;
			for (i = 0; i < zappings.size(); i++) {

				Log.d(TAG, "   " + zappings.get(i));
				listZap.add(zappings.get(i));
				// Dates are collected separately, so they can be sorted and the zappings re-added
				// in that order.
				date.add(zappings.get(i).date);
			}

			// Read the zapping date requested from outside, if any
			if (getActivity() != null && ((MainActivity) getActivity()).getmZappingDate() != null) {
				try {
					DateFormat formatter = new SimpleDateFormat("yyyyMMdd");
					datePush = formatter.parse(((MainActivity) getActivity()).getmZappingDate()).getTime();
				} catch (ParseException e) {

					Log.e(TAG, ((MainActivity) getActivity()).getmZappingDate()
							+ " is not valid serie ID (type 75010740)");
					datePush = null;
				} finally {
					((MainActivity) getActivity()).setmZappingDate(null);
				}
			}

			// sort ui grid view by date, newest first
			Collections.sort(date, Collections.reverseOrder());

			for (i = 0; i < date.size(); i++) {
				for (TVZapping tvZap : listZap) {
					// Zappings are added in descending date order, so the index in the sorted
					// dates is the adapter position stored in LAST_ZAP_CELL.
					if (tvZap.date == date.get(i)) {
						((CatchupZappingAdapter) mZappingGridView.getAdapter()).add(tvZap);
						// The newest zapping is chosen first. A later match on the pushed date
						// overwrites it, so the pushed date wins when present.
						if (i == 0 || date.get(i).equals(datePush)) {

							if (getActivity() == null) {
								// Fragment detached: nothing to play
							} else {
								videoPlayed = tvZap.videoURL.toString();
								LAST_ZAP_CELL = i;
							}
						}
					}
				}
			}
			// Nothing is played when the fragment was detached while the zappings were being
			// matched.
			if (videoPlayed != null) {
				playVideo(Uri.parse(videoPlayed));
			}
		}
	}


	/**
	 * Method which displays the sorted buzz airings, or a no-result message.
	 */
	public void showBuzz(Map<TVProgramAiring, Integer> buzz1) {
		// Buzz airings are added in the order returned by sortByComparator.
		final MapSort msort = new MapSort();
		mBuzzLoadingView.setVisibility(View.GONE);
		if (buzz1 == null) {
			noBuzz.setVisibility(View.VISIBLE);
		} else {
			// An empty map shows the no-result message. The loop below then adds nothing.
			if (buzz1.size() == 0) {
				noBuzz.setVisibility(View.VISIBLE);
			}
			Map<TVProgramAiring, Integer> map = msort.sortByComparator(buzz1);
			CatchupAudBuzzSeleAdapter adapter = (CatchupAudBuzzSeleAdapter) mBuzzGridView.getAdapter();
			for (Map.Entry<TVProgramAiring, Integer> e : map.entrySet()) {
				Log.d(TAG, "   " + e.getValue() + " -> " + e.getKey());
				TVProgramAiring airing = e.getKey();
				// Wrapped so that the buzz count travels with the airing into the adapter.
				TVProgramAiringExtended buzz = new TVProgramAiringExtended(airing);
				buzz.buzz_twitter = e.getValue().intValue();
				adapter.add(buzz);
			}
		}

	}


	/**
	 * Keeps the three-star airings of the period, with the airing running tonight moved first.
	 *
	 * @param mPeriodAirings
	 */

	@Override
	public void dataRetieved(Map<TVChannel, List<TVProgramAiring>> mPeriodAirings) {
		List<TVProgramAiring> mAllLast24TTTAirings = new ArrayList<TVProgramAiring>();

		long tonight = TimeHelper.tonight();
		TVProgramAiring tonightTopAiring = null;
		for (List<TVProgramAiring> airings : mPeriodAirings.values()
		) {

			for (TVProgramAiring airing : airings) {
				if (TVProgramAiring.EditorialRating.ThreeStars.equals(airing.editorialRating)) {
					mAllLast24TTTAirings.add(airing);
				}
				// Within each channel, the first airing running at tonight's time is kept, whether
				// or not it is three-star.
				if(( tonightTopAiring == null ) && (airing.start <= tonight) && (tonight<airing.start+airing.runtime))
					tonightTopAiring=airing;
			}
			// It is moved to the front once per channel, so the one from the last channel iterated
			// ends up first. It is reset so each channel is checked on its own.
			if( tonightTopAiring != null ) {
				mAllLast24TTTAirings.remove(tonightTopAiring);
				mAllLast24TTTAirings.add(0, tonightTopAiring);
				tonightTopAiring=null;
			}
		}
		showSelection(mAllLast24TTTAirings);
	}

	public void showSelection(final List<TVProgramAiring> mAllLast24HTTTAirings) {

		// Switches to the UI thread before touching views, since dataRetieved may be called from
		// another thread.
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mSelectionLoadingView.setVisibility(View.GONE);
				if (mAllLast24HTTTAirings.size() == 0) {
					noSelection.setVisibility(View.VISIBLE);
				} else {
					CatchupAudBuzzSeleAdapter adapter = (CatchupAudBuzzSeleAdapter) mSelectionGridView
							.getAdapter();
					for (TVProgramAiring list : mAllLast24HTTTAirings) {
						Log.d(TAG, "   " + list.title + " -> " + list.editorialRating);
						TVProgramAiringExtended selection = new TVProgramAiringExtended(list);
						adapter.add(selection);
					}
				}
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		// On phones, sensor orientation lets rotation drive full screen through
		// onConfigurationChanged.
		if (!mIsTablet) {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
	}

	/**
	 * Method which does play a video in the VideoFragment on top of the Grid View.
	 *
	 * @param aUri
	 *            The URI of the video to play.
	 */
	public void playVideo(Uri aUri) {

		CapptainAgent.getInstance(getActivity()).startJob(getResources().getString(R.string.job_zapping),
				null);

		// Hides the placeholder image once a video takes its frame.
		imageViewMediaZapping.setVisibility(View.GONE);

		// Get the Fragment Manager and start a transaction to remove the previous video fragment
		FragmentManager fm = getActivity().getSupportFragmentManager();
		// Any previous video fragment is removed before the new one replaces the frame.
		if (videoFragment != null) {
			FragmentTransaction ft = fm.beginTransaction();
			ft.remove(videoFragment);
			ft.setTransitionStyle(FragmentTransaction.TRANSIT_NONE);
			// Allowing state loss lets this run after the activity state is saved, for example
			// from an asynchronous zapping result.
			ft.commitAllowingStateLoss();
		}

		// Creates the new video fragment with the new paths and start a transaction to add the new
		// video fragment
		videoFragment = VideoFragment
				.newInstance("", aUri.toString(), true, true, mIsTablet, false);
		videoFragment.setOnFullScreenClickedListener(new VideoFragment.OnFullScreenClickListener() {

			@Override
			public void onFullScreenClicked(boolean aEnable) {
				if (aEnable) {
					enableFullScreen();
				} else {
					disableFullScreen();
				}
			}
		});
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.frameMediaZapping, videoFragment);
		ft.setTransitionStyle(FragmentTransaction.TRANSIT_NONE);
		ft.commitAllowingStateLoss();
		if (!mIsTablet) {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (!mIsTablet) {
			// On phones, landscape means full screen and portrait means the normal layout. Tablets
			// ignore rotation here.
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				enableFullScreen();
			} else if (m_isFullScreen) {
				disableFullScreen();
			}
		}
	}

	/**
	 * Method which does enter in full screen.
	 */
	public void enableFullScreen() {
		// Hide the top bar and, on phones, the banner
		((MainActivity) getActivity()).setTopBarVisibility(View.GONE);
		if (!mIsTablet)
			((MainActivity) getActivity()).setBannerVisibility(View.GONE);
		m_isFullScreen = true;

		layoutScreenTopBar.setVisibility(View.GONE);
		relativeLayoutZapping.setVisibility(View.GONE);
		relativeLayoutSelection.setVisibility(View.GONE);
		if( layoutZappingTitle != null ) layoutZappingTitle.setVisibility(View.GONE);

		// Set width video
		final int widthScreen = (getActivity().getWindowManager().getDefaultDisplay()).getWidth();
		final int heightScreen = (getActivity().getWindowManager().getDefaultDisplay()).getHeight();
		// Size, paddings and top margin are saved before being overwritten, so that
		// disableFullScreen can restore them.
		videoLayoutParams = new LinearLayout.LayoutParams(relativeLayoutVideo.getLayoutParams());
		relativeLayoutVideo.setLayoutParams(new LinearLayout.LayoutParams(widthScreen, heightScreen));

		paddingRightRelativeLayoutVideo = relativeLayoutVideo.getPaddingRight();
		paddingLeftRelativeLayoutVideo = relativeLayoutVideo.getPaddingLeft();
		paddingTopRelativeLayoutVideo = relativeLayoutVideo.getPaddingTop();
		paddingBottomRelativeLayoutVideo = relativeLayoutVideo.getPaddingBottom();

		relativeLayoutVideo.setPadding(0, 0, 0, 0);
		relativeLayoutVideo.setBackgroundColor(0xff000000);

		// Set top margin to the top of the screen
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) layoutScreenContent.getLayoutParams();
		relativeLayoutParams = lp;
		topMarginLayoutScreenContent = lp.topMargin;
		// The content is moved up to take the space of the hidden top bar.
		lp.topMargin = 0;

		layoutScreenContent.setLayoutParams(lp);
	}

	/**
	 * Method which does disable full screen.
	 */
	public void disableFullScreen() {
		// Show the top bar and, on phones, the banner again
		((MainActivity) getActivity()).setTopBarVisibility(View.VISIBLE);
		if (!mIsTablet)
			((MainActivity) getActivity()).setBannerVisibility(View.VISIBLE);

		m_isFullScreen = false;

		layoutScreenTopBar.setVisibility(View.VISIBLE);
		relativeLayoutZapping.setVisibility(View.VISIBLE);
		if( layoutZappingTitle != null ) layoutZappingTitle.setVisibility(View.VISIBLE);
		relativeLayoutSelection.setVisibility(View.VISIBLE);

		relativeLayoutVideo.setLayoutParams(videoLayoutParams);
		relativeLayoutVideo.setPadding(paddingLeftRelativeLayoutVideo, paddingTopRelativeLayoutVideo,
				paddingRightRelativeLayoutVideo, paddingBottomRelativeLayoutVideo);
		// Clears the black background set for full screen.
		relativeLayoutVideo.setBackgroundDrawable(null);
		relativeLayoutParams.topMargin = topMarginLayoutScreenContent;
		layoutScreenContent.setLayoutParams(relativeLayoutParams);
	}

	/**
	 * Method which returns whether we are in full screen or not.
	 */
	public boolean isFullScreen() {
		return m_isFullScreen;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		mDataLoad.setMyListener(this);

		// Notify Capptain that the user arrives on the catch-up screen
		CapptainAgent.getInstance(getActivity()).startActivity(getActivity(),
				getResources().getString(R.string.activity_revoir), null);

		// A pushed zapping date is handled here only when the zappings are already loaded.
		// Otherwise showZapping consumes it.
		if (((MainActivity) getActivity()).getmZappingDate() != null && listZap != null) {

			try {
				DateFormat formatter = new SimpleDateFormat("yyyyMMdd");
				Long datePush = formatter.parse(((MainActivity) getActivity()).getmZappingDate()).getTime();
				
				for( TVZapping tvZap : listZap ) {
					// A match needs the zapping date to equal local midnight of the pushed day.
					if( tvZap.date == datePush ) {
						// The old marker is hidden only if its cell is on screen. The child index
						// is relative to the first visible position.
						if( mZappingGridView.getFirstVisiblePosition() <= LAST_ZAP_CELL
								&& LAST_ZAP_CELL <= mZappingGridView.getLastVisiblePosition() &&
								(mZappingGridView.
										getChildAt(LAST_ZAP_CELL - mZappingGridView.getFirstVisiblePosition()) != null))
						{
							mZappingGridView.getChildAt( LAST_ZAP_CELL - mZappingGridView.getFirstVisiblePosition() )
									.findViewById(R.id.btn_revoir_play).setVisibility(View.GONE);
						}
						// The marker moves to the matched zapping's adapter position before its
						// button is shown.
						LAST_ZAP_CELL = ((CatchupZappingAdapter) mZappingGridView.getAdapter()).getPosition(tvZap);;
						if( mZappingGridView.getFirstVisiblePosition() <= LAST_ZAP_CELL
								&& LAST_ZAP_CELL <= mZappingGridView.getLastVisiblePosition() &&
								(mZappingGridView.
										getChildAt(LAST_ZAP_CELL - mZappingGridView.getFirstVisiblePosition()) != null))
						{
							mZappingGridView.getChildAt(LAST_ZAP_CELL - mZappingGridView.getFirstVisiblePosition() )
									.findViewById(R.id.btn_revoir_play).setVisibility(View.VISIBLE);
						}
						playVideo(Uri.parse(tvZap.videoURL.toString()));
						break;
					}
				}
				 
			} catch (ParseException e) {
				Log.e(TAG, ((MainActivity) getActivity()).getmZappingDate()
						+ " is not valid serie ID (type 75010740)");
			} finally {
				((MainActivity) getActivity()).setmZappingDate(null);
			}
		}


	}

	@Override
	public void onPause() {
		super.onPause();

		// Ends the zapping job started by playVideo when the screen leaves the foreground.
		CapptainAgent.getInstance(getActivity()).endJob(getResources().getString(R.string.job_zapping));

	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		// Clears the retriever and drops pending posted results, so no late zapping or buzz update
		// reaches a stopped fragment.
		mDataLoad.clear();
		mHandler.removeCallbacksAndMessages(null);
		
		((MainActivity) getActivity()).setmZappingDate(null);
	}
}
