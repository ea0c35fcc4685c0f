/*
 * Shows the program guide grid for the channel lineup, filtered to favorite channels when
 * favorites are enabled, with a channel column and a time header linked to the grid through one
 * shared EPGAdapter. Day, Now and Tonight buttons scroll the grid to a timestamp and keep one day
 * button highlighted. Tapping a program opens a details popup for its airing, and further taps are
 * ignored until that popup returns a result. Between onStart and onStop a timer refreshes the grid
 * and time header every minute. On phones the top bar is shifted in landscape, both at creation
 * and on configuration changes.
 */
package com.velnemex.telestar.ui.screens.epg;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;

import com.velnemex.telestar.R;
import com.velnemex.telestar.model.TVChannel;
import com.velnemex.telestar.model.TVChannelLineup;
import com.velnemex.telestar.ui.core.FontManager;
import com.velnemex.telestar.ui.core.ScreenFragment;
import com.velnemex.telestar.ui.popups.ProgramDetailsPopupActivity;
import com.velnemex.telestar.util.FavoritesHelper;
import com.velnemex.telestar.util.TimeHelper;
import com.velnemex.util.ui.epg.EPGAdapter;
import com.velnemex.util.ui.epg.EPGView;
import com.velnemex.util.ui.epg.twlv.HorizontalListView;
import com.velnemex.util.ui.epg.twlv.VerticalListView;
import com.ubikod.capptain.android.sdk.CapptainAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Keeps the fragment instance across activity recreation, so its fields and timer outlive a
 * rotation while the view is rebuilt in onCreateView.
 */
public class EPGScreenFragment extends ScreenFragment {
	/**
	 * Request code for the program details popup, whose result only re-enables clicks.
	 */
	private static final int PROGRAM_DETAIL_LAUNCH = 1;

	private Timer mTimer;

	private VerticalListView mChannelListView;
	private HorizontalListView mTimeListView;
	private EPGView mEpgView;

	/**
	 * Stays false from a program tap until onActivityResult, so repeated taps can't start several
	 * detail popups at once.
	 */
	private boolean isClickable;
	private HorizontalScrollView hsv;

	/**
	 * The day button currently drawn as selected; every selection path updates it before calling
	 * refreshDayButtonsLook.
	 */
	private Button mSelectedDayButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With the instance retained, the guide fields are not rebuilt by onCreate after rotation;
		// onCreateView sets them up again.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final ViewGroup v = (ViewGroup) inflater.inflate(R.layout.fragment_screen_epg, container, false);

		FontManager.getInstance().setFont(v, R.id.textViewScreenTitle, 3);

		hsv = (HorizontalScrollView) v.findViewById(R.id.horizontalScrollViewEPG);

		if (hsv != null) {
			// ObjectAnimator exists only from API 11, and the guard is at 13. Starting through a
			// posted Runnable runs the slide-in after the current message, once the inflated view
			// has been returned.
			if (Build.VERSION.SDK_INT >= 13) {
				// Slides the scroll view from 1000 px to the right back to its place over one
				// second.
				final ObjectAnimator animation = ObjectAnimator.ofFloat(hsv, "translationX",
						new float[] { 1000f, 0f });
				animation.setDuration(1000);

				final Handler h = new Handler();
				h.post(new Runnable() {
					@Override
					public void run() {
						animation.start();
					}
				});
			}
		}

		isClickable = true;

		List<TVChannel> channelsTodisplay = new ArrayList<TVChannel>();

		// Favorites are matched by the channel id as a string; with favorites off, the lineup's
		// own channel list is used directly.
		if (FavoritesHelper.isFavoritesEnabled(getActivity())) {
			for (TVChannel chan : TVChannelLineup.activeInstance().channels) {
				if (FavoritesHelper.isChannelFavorite(getActivity(), String.valueOf(chan.channelId))) {
					channelsTodisplay.add(chan);
				}
			}
		} else {
			channelsTodisplay = TVChannelLineup.activeInstance().channels;
		}


		// This adapter is also passed to the channel and time list adapters, so all three views
		// read from the same data.
		EPGAdapter adapter = new EPGProgramAdapter(getActivity(), channelsTodisplay);

		mEpgView = (EPGView) v.findViewById(R.id.epgView);
		mEpgView.setAdapter(adapter);
		mEpgView.setScrollLockEnabled(true);
		mEpgView.setMagneticScrollEnabled(true);
		mEpgView.setOnItemClickListener(new EPGView.OnItemClickListener() {
			@Override
			public void onItemClick(EPGView epgView, View view, EPGAdapter.ProgramInfo info) {
				if (isClickable) {
					EPGProgramInfo pi = (EPGProgramInfo) info;
					isClickable = false;
					Intent intent = new Intent(getActivity(), ProgramDetailsPopupActivity.class);
					intent.putExtra("extraProgramAiring", pi.airing);
					startActivityForResult(intent, PROGRAM_DETAIL_LAUNCH);
				}
			}
		});

		mChannelListView = (VerticalListView) v.findViewById(R.id.listChannels);
		mChannelListView.setAdapter(new EPGChannelListAdapter(getActivity(), adapter, channelsTodisplay));
		// The channel and time lists take no input of their own; they are handed to the EPG view
		// through setChannelListView and setTimeListView.
		mChannelListView.setEnabled(false);
		mEpgView.setChannelListView(mChannelListView);

		mTimeListView = (HorizontalListView) v.findViewById(R.id.listTimes);
		mTimeListView.setAdapter(new EPGTimeListAdapter(getActivity(), adapter));
		mTimeListView.setEnabled(false);
		mTimeListView.setFocusable(false);
		mTimeListView.setFocusableInTouchMode(false);
		mTimeListView.setClickable(false);
		mTimeListView.setFadingEdgeLength(0);
		mTimeListView.setHorizontalFadingEdgeEnabled(false);
		mTimeListView.setVerticalFadingEdgeEnabled(false);

		mEpgView.setTimeListView(mTimeListView);

		// Phones only: in landscape the top bar is pulled up by 38 dp, otherwise it has no top
		// margin. onConfigurationChanged repeats this for later rotations.
		if (!mIsTablet) {
			final RelativeLayout topBar = (RelativeLayout) v.findViewById(R.id.layoutScreenTopBar);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) topBar.getLayoutParams();
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				lp.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -38,
						getResources().getDisplayMetrics());
			} else {
				lp.topMargin = 0;
			}
			topBar.setLayoutParams(lp);
		}

		final ViewGroup viewGroupDayButtons = (ViewGroup) v.findViewById(R.id.layoutDayButtons);

		Button buttonNow = (Button) v.findViewById(R.id.buttonNow);
		buttonNow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mEpgView.scrollCenterOnTimeStamp(TimeHelper.now());
				// Now and Tonight both select the child at index 1, which is the Today button,
				// whatever time of day they scroll to.
				for (int i = 0; i < viewGroupDayButtons.getChildCount(); ++i) {
					Button b = (Button) viewGroupDayButtons.getChildAt(i);
					if (i == 1) {
						b.setSelected(true);
						mSelectedDayButton = b;
					} else {
						b.setSelected(false);
					}
				}

				refreshDayButtonsLook(viewGroupDayButtons);
			}
		});

		FontManager.getInstance().setFont(buttonNow, 2);

		Button buttonTonight = (Button) v.findViewById(R.id.buttonTonight);
		buttonTonight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mEpgView.scrollCenterOnTimeStamp(TimeHelper.tonight());
				for (int i = 0; i < viewGroupDayButtons.getChildCount(); ++i) {
					Button b = (Button) viewGroupDayButtons.getChildAt(i);
					if (i == 1) {
						b.setSelected(true);
						mSelectedDayButton = b;
					} else {
						b.setSelected(false);
					}
				}

				refreshDayButtonsLook(viewGroupDayButtons);
			}
		});

		FontManager.getInstance().setFont(buttonTonight, 2);

		SimpleDateFormat formatter = new SimpleDateFormat(getString(R.string.epg_day_button_format));
		// Start of the adapter's range in seconds, advanced by one day per button to build the
		// labels; it is multiplied by 1000 because Date takes milliseconds.
		long day = adapter.getStart();

		for (int i = 0; i < viewGroupDayButtons.getChildCount(); ++i) {
			final Button b = (Button) viewGroupDayButtons.getChildAt(i);
			// Index 1 is labelled Today and starts selected, so index 0 is the day before and
			// higher indexes are later days.
			if (i == 1) { // Today
				b.setText(R.string.epg_day_button_today);
				mSelectedDayButton = b;
				b.setSelected(true);
			} else {
				b.setText(formatter.format(new Date(day * 1000)).toUpperCase());
				b.setSelected(false);
			}

			// Copied to a final local so each click listener keeps its own index.
			final long buttonIndex = i;
			b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Scrolls to now shifted by whole days relative to the Today button: index 0
					// gives now minus 86400 s, index 3 gives now plus 172800 s.
					mEpgView.scrollCenterOnTimeStamp(TimeHelper.now() + ((buttonIndex - 1) * 24L * 60L * 60L));

					if (mSelectedDayButton != null) {
						mSelectedDayButton.setSelected(false);
					}
					Button b = (Button) v;
					mSelectedDayButton = b;
					mSelectedDayButton.setSelected(true);

					refreshDayButtonsLook(viewGroupDayButtons);
				}
			});

			// Advanced even for the Today button, so the labels keep step with the button indexes.
			day += 24L * 60L * 60L;
		}

		// Applies the initial colours and fonts, since the selection above only sets the selected
		// flag.
		refreshDayButtonsLook(viewGroupDayButtons);

		return v;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		isClickable = true;
	}

	@Override
	public void onResume() {
		// Reports the guide screen, under the activity_grille string, to the analytics agent each
		// time the fragment resumes.
		CapptainAgent.getInstance(getActivity()).startActivity(getActivity(),
				getResources().getString(R.string.activity_grille), null);
		super.onResume();
	}

	/**
	 * Draws each child button from its selected flag: selected buttons get light gray text on
	 * white with font 3, the others white text on transparent with font 2. Call it after every
	 * selection change.
	 */
	private void refreshDayButtonsLook(ViewGroup parent) {
		for (int i = 0; i < parent.getChildCount(); ++i) {
			Button b = (Button) parent.getChildAt(i);
			if (b.isSelected()) {
				b.setTextColor(getResources().getColor(R.color.gray_light));
				b.setBackgroundColor(Color.WHITE);
				FontManager.getInstance().setFont(b, 3);
			} else {
				b.setTextColor(Color.WHITE);
				b.setBackgroundColor(Color.TRANSPARENT);
				FontManager.getInstance().setFont(b, 2);
			}
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Centering on now must wait until the time list has been laid out; the listener removes
		// itself, so this happens once per onStart.
		final ViewTreeObserver vto = mTimeListView.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				mEpgView.scrollCenterOnTimeStamp(TimeHelper.now());
				ViewTreeObserver vto = mTimeListView.getViewTreeObserver();
				vto.removeGlobalOnLayoutListener(this);
			}
		});

		if (!mIsTablet) {
			// Phones follow the user's rotation choice while the guide is showing.
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		}

		// A cancelled Timer can't take new tasks, so each onStart creates a new one, which onStop
		// cancels.
		mTimer = new Timer();
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// The task runs on the timer thread, so the adapter refresh is posted to the
				// view's UI thread. It first runs 60 s after start and then every 60 s.
				getView().post(new Runnable() {
					@Override
					public void run() {
						mEpgView.getAdapter().notifyDataSetInvalidated();
						((EPGTimeListAdapter) mTimeListView.getAdapter()).notifyDataSetInvalidated();
					}
				});
			}
		}, 60000, 60000);
	}

	@Override
	public void onStop() {
		mTimer.cancel();
		super.onStop();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.e("EZE", "onConfigurationChanged: " + newConfig);
		super.onConfigurationChanged(newConfig);
		// Repeats the landscape top-bar offset from onCreateView and also moves the top-bar
		// content 64 dp right in landscape, back to 0 in portrait.
		if (!mIsTablet) {
			final RelativeLayout topBar = (RelativeLayout) getView().findViewById(R.id.layoutScreenTopBar);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) topBar.getLayoutParams();
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				lp.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -38,
						getResources().getDisplayMetrics());
			} else {
				lp.topMargin = 0;
			}
			topBar.setLayoutParams(lp);

			final RelativeLayout topBarButtonContainer = (RelativeLayout) getView().findViewById(
					R.id.layoutScreenTopBarContentContainer);
			lp = (RelativeLayout.LayoutParams) topBarButtonContainer.getLayoutParams();
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				lp.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64,
						getResources().getDisplayMetrics());
			} else {
				lp.leftMargin = 0;
			}
			topBarButtonContainer.setLayoutParams(lp);
		}
	}
}
