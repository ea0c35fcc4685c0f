/*
 * Shows what is on air for a selected period, as a grid of airing cells or, on phones with list
 * mode configured, as a list. DataRetriever hands airings keyed by channel to dataRetieved; for
 * the current period, onLoadFinished filters them by favorites on the UI thread, fills whichever
 * adapter is visible and schedules the next reload a minute later. Period buttons and horizontal
 * flings both go through onPeriodButtonClicked, which sets mCurrentSection and requests a new
 * load. onResume re-registers for data, opens any airing stored on MainActivity and may start
 * SynchroScreen live detection. A detection result looks up the detected channel in the saved
 * period-0 airings and shows that program in a side panel. onStop stops detection, saves the
 * display mode and cancels pending reloads.
 */
package com.velnemex.telestar.ui.screens.nowontv;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velnemex.telestar.R;
import com.velnemex.telestar.TelestarApplication;
import com.velnemex.telestar.model.Callbacks;
import com.velnemex.telestar.model.TVAppConfig;
import com.velnemex.telestar.model.TVChannel;
import com.velnemex.telestar.model.TVChannelLineup;
import com.velnemex.telestar.model.TVProgram;
import com.velnemex.telestar.model.TVProgramAiring;
import com.velnemex.telestar.service.DataRetriever;
import com.velnemex.telestar.ui.MainActivity;
import com.velnemex.telestar.ui.components.LogoView;
import com.velnemex.telestar.ui.components.TVArtworkImageView;
import com.velnemex.telestar.ui.core.FontManager;
import com.velnemex.telestar.ui.core.PeriodSelector;
import com.velnemex.telestar.ui.core.ScreenFragment;
import com.velnemex.telestar.ui.popups.LiveTweetPopupActivity;
import com.velnemex.telestar.ui.popups.ProgramDetailsPopupActivity;
import com.velnemex.telestar.util.AnalyticsHelper;
import com.velnemex.telestar.util.FavoritesHelper;
import com.velnemex.telestar.util.SettingsHelper;
import com.velnemex.telestar.util.TimeHelper;
import com.jess.ui.TwoWayAdapterView;
import com.jess.ui.TwoWayGridView;
import com.midevik.synchroscreenlib.SynchroScreen;
import com.midevik.synchroscreenlib.common.ErrorException;
import com.midevik.synchroscreenlib.utils.ResultListener;
import com.midevik.synchroscreenlib.utils.SSDetectionFileResult;
import com.midevik.synchroscreenlib.utils.SSDetectionLiveResult;
import com.ubikod.capptain.android.sdk.CapptainAgent;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The screen containing the grid of "programs on air".
 */
public class NowOnTVScreenFragment extends ScreenFragment implements ResultListener,
        PeriodSelector.OnPeriodButtonClickedListener, DataRetriever.dataRetrieverListener {

    private static final String TAG = "NowOnTVScreenFragment";
    // The data retriever
    private final DataRetriever mDataLoad = DataRetriever.getDtInstance();
    // The selected period
    private int mCurrentSection = TVAppConfig.getInstance().getStartingTime();
    // The grid view
    private TwoWayGridView mGridView;
    /**
     * Alternative to the grid, assigned only on phones when TVAppConfig enables the main-screen
     * list; otherwise it stays null.
     */
    private ListView mListView;
    // The loading progress bar
    private ProgressBar mLoadingView;
    // Period selector
    private PeriodSelector mPeriodSelector;
    /**
     * Read from SettingsHelper in onCreateView, flipped by the switch button and written back in
     * onStop, so the chosen mode survives leaving the screen.
     */
    private boolean isListDisplayed;
    private ImageButton switchGridList;
    /**
     * Request code for the details popup; onActivityResult does not check it and re-enables clicks
     * for any result.
     */
    static final int PROGRAM_DETAIL_LAUNCH = 1;
    /**
     * True from a period change until onLoadFinished runs; the delayed task in
     * onPeriodButtonClicked shows the spinner only if this is still true, so a load finishing
     * within 500 ms never shows it.
     */
    private boolean loading;
    /**
     * Set when a fling changes the period so that the item click the same touch may produce is
     * dropped; the next click clears it, and onLoadFinished clears it 500 ms after filling.
     */
    private boolean isPageChanging = false;
    /**
     * Drawer holding the detection details panel; the layout may lack it, hence the null checks.
     * It stays locked closed except while open.
     */
    private DrawerLayout mDrawerLayout;
    /**
     * Airings of period 0, kept whatever period is on screen, so a detected channel can be mapped
     * to what it airs now; null until the first period-0 result arrives.
     */
    private Map<TVChannel, TVProgramAiring> mapAiringsNow;
    /**
     * Created once in onResume when detection is enabled, stopped in onStop and stopped then
     * restarted after an error.
     */
    SynchroScreen mSynchroScreen;
    /**
     * Service name of the last handled detection; a result naming the same service again, ignoring
     * case, only sets the session flag. Cleared just before detection starts.
     */
    private String tdfLastDete;

    /**
     * Recognises horizontal flings on phones to step between periods; the same detector is fed by
     * the grid, the list and the drawer touch listeners.
     */
    private final GestureDetector gesture = new GestureDetector(getActivity(),
            new GestureDetector.SimpleOnGestureListener() {

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2,
                                       float velocityX, float velocityY) {
                    // Any exception raised while handling the fling is caught and ignored.
                    try {
                        // A vertical travel above 250 px is taken as a scroll, not a period swipe:
                        // e1.y 100 and e2.y 400 give 300, so the fling is ignored.
                        if (Math.abs(e1.getY() - e2.getY()) > 250) {
                            return false;
                        }
                        // right to left swipe .. go to next period
                        if (e1.getX() - e2.getX() > 120 && Math.abs(velocityX) > 200
                                && mCurrentSection != 9) {

                            // Reached on a leftward drag over 120 px at over 200 px/s, e.g. x from
                            // 500 to 300 gives 200; index 9 is treated as the last period. The
                            // selector page moves first so its highlight matches, then the normal
                            // button path reloads the data.
                            mPeriodSelector.setPage(mCurrentSection + 1);
                            onPeriodButtonClicked(mCurrentSection + 1);
                            // Marks the period change so the item click from this touch does not
                            // open a popup.
                            isPageChanging = true;
                        }

                        // left to right swipe .. go to previous period
                        else if (e2.getX() - e1.getX() > 120 && Math.abs(velocityX) > 200
                                && mCurrentSection != 0) {
                            // Mirror case for a rightward drag; index 0 is the first period, so
                            // nothing happens there.
                            mPeriodSelector.setPage(mCurrentSection - 1);
                            onPeriodButtonClicked(mCurrentSection - 1);
                            isPageChanging = true;
                        }

                    } catch (Exception e) {
                        // Silently catch the errors
                    }

                    // The fling is never reported as consumed, so the touch listener returns false
                    // and the view still scrolls and delivers its own clicks.
                    return false;
                }
            });

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read before building the views so the switch icon and the first load target the saved
        // mode.
        isListDisplayed = SettingsHelper.getInstance().getListState();
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.fragment_screen_nowontv, container, false);


        // TitleBar title font setup
        FontManager.getInstance().setFont(v, R.id.textViewScreenTitle, 3);
        // Registered before any load is requested, so results reach dataRetieved; onResume
        // registers again.
        mDataLoad.setMyListener(this);

        // GridView initialization
        mGridView = (TwoWayGridView) v.findViewById(R.id.gridView);
        mLoadingView = (ProgressBar) v.findViewById(R.id.progressBar);

        // Show the progress bar while loading
        mGridView.setVisibility(View.INVISIBLE);
        // The spinner stays up until onLoadFinished hides it after the first load.
        mLoadingView.setVisibility(View.VISIBLE);

        mGridView.setOnItemClickListener(new TwoWayAdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(TwoWayAdapterView<?> adapterView, View view, int position, long id) {
                final TVProgramAiring airing = (TVProgramAiring) mGridView.getAdapter()
                        .getItem(position);
                // A click arriving right after a period fling is dropped once and only clears the
                // flag.
                if (isPageChanging) {
                    isPageChanging = false;
                } else {
                    // Making the grid unclickable acts as a latch: further taps are ignored until
                    // onActivityResult or onLoadFinished makes it clickable again, so one tap
                    // opens a single popup.
                    if (airing != null && mGridView.isClickable()) {
                        mGridView.setClickable(false);
                        final Intent intent = new Intent(getActivity(), ProgramDetailsPopupActivity.class);
                        intent.putExtra("extraProgramAiring", airing);
                        // Start the program details popup
                        startActivityForResult(intent, PROGRAM_DETAIL_LAUNCH);

                    }
                }
            }
        });

        // Swipe navigation between periods is enabled only on phones.
        if (!mIsTablet) {
            mGridView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return gesture.onTouchEvent(event);
                }
            });
        }

        final ViewTreeObserver vto = mGridView.getViewTreeObserver();
        // Cell size depends on the grid's measured size, which exists only after layout, so the
        // adapter is built in this callback.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {

                int w = mGridView.getWidth(), h = mGridView.getHeight();
                int itemH, itemW;

                // Tablets fit three rows of 16:9 cells, e.g. height 900 gives 300 by 533; phones
                // fit two columns at 160:113, e.g. width 720 gives 360 by 254.
                if (mIsTablet) {
                    itemH = h / 3;
                    itemW = itemH * 16 / 9;
                } else {
                    itemW = w / 2;
                    itemH = itemW * 113 / 160;
                }

                // Included here because we do not have the final size of the cells until here.
                mGridView.setAdapter(new NowOnTVGridAdapter(getActivity(), itemW, itemH));
                // The first load is requested only now, because onLoadFinished casts and fills the
                // grid adapter and would fail before it exists.
                mDataLoad.loadAiringForPredefinedHours(mCurrentSection);


                final ViewTreeObserver obs = mGridView.getViewTreeObserver();
                // Removed after the first pass so later layouts neither replace the adapter nor
                // start more loads.
                obs.removeGlobalOnLayoutListener(this);

            }
        });

        // The list and its switch button are set up only on phones with list mode configured; the
        // switch is made visible only here.
        if (!mIsTablet && TVAppConfig.getInstance().isMainScreenListAvailable()) {

            mListView = (ListView) v.findViewById(R.id.listViewNOTV);
            mListView.setAdapter(new NowOnTVListAdapter(getActivity()));
            mListView.setItemsCanFocus(true);
            mListView.setVerticalFadingEdgeEnabled(true);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    final TVProgramAiring airing = (TVProgramAiring) mListView.getAdapter()
                            .getItem(position);
                    // Same one-time drop of a click right after a fling as in the grid listener.
                    if (isPageChanging) {
                        isPageChanging = false;
                    } else {
                        // Same click latch as the grid, undone by onActivityResult or the next
                        // onLoadFinished.
                        if (airing != null && mListView.isClickable()) {
                            mListView.setClickable(false);
                            final Intent intent = new Intent(getActivity(), ProgramDetailsPopupActivity.class);
                            intent.putExtra("extraProgramAiring", airing);
                            // Start the program details popup
                            startActivityForResult(intent, PROGRAM_DETAIL_LAUNCH);


                        }
                    }
                }
            });

            if (!mIsTablet) {
                mListView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return gesture.onTouchEvent(event);
                    }
                });
            }

            switchGridList = (ImageButton) v.findViewById(R.id.switchGridList);
            switchGridList.setVisibility(View.VISIBLE);
            // The icon reflects the saved mode; the grid icon is the layout default.
            if (isListDisplayed) {
                switchGridList.setImageResource(R.drawable.top_bar_list_on);
            }

            // The hidden view's adapter is cleared, visibility and focus swap, and the current
            // period is reloaded so onLoadFinished fills the adapter that is now shown.
            switchGridList.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // if displayed list, we display grid
                    if (isListDisplayed) {
                        isListDisplayed = false;
                        ((NowOnTVListAdapter) mListView.getAdapter()).clear();
                        mListView.setVisibility(View.INVISIBLE);
                        mGridView.setVisibility(View.VISIBLE);
                        mGridView.requestFocus();
                        switchGridList.setImageResource(R.drawable.top_bar_list_off);

                    }
                    // if displayed grid, we display list
                    else {
                        isListDisplayed = true;
                        ((NowOnTVGridAdapter) mGridView.getAdapter()).clear();
                        mGridView.setVisibility(View.INVISIBLE);
                        mListView.setVisibility(View.VISIBLE);
                        mListView.requestFocus();
                        switchGridList.setImageResource(R.drawable.top_bar_list_on);
                    }
                    mDataLoad.loadAiringForPredefinedHours(mCurrentSection);
                }
            });

        }
        // Period selector initialization
        mPeriodSelector = new PeriodSelector(v, mCurrentSection);
        // Period taps arrive in onPeriodButtonClicked, the same path flings use.
        mPeriodSelector.setOnPeriodButtonClickedListener(this);

        // Present only in some layouts; when absent, the detection panel is shown without a
        // drawer.
        mDrawerLayout = (DrawerLayout) v.findViewById(R.id.layoutScreenSContent);
        if (mDrawerLayout != null) {
            if (!mIsTablet) {
                mDrawerLayout.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return gesture.onTouchEvent(event);
                    }
                });
            }

            mDrawerLayout.setDrawerShadow(R.drawable.tdf_popup_shadow_right, Gravity.RIGHT);
            // Locked closed so the user cannot swipe it open; only openDrawer in displayRecordInfo
            // opens it.
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            // Black at alpha 0x40, a light dim over the content behind the open drawer.
            mDrawerLayout.setScrimColor(0x40000000);

            mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {

                @Override
                public void onDrawerStateChanged(int arg0) {
                    // nothing
                }

                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {
                    // nothing
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    // Unlocked while open so the user can swipe it shut.
                    mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

                }

                @Override
                public void onDrawerClosed(View drawerView) {
                    // Relocked once closed; on phones the details panel is also hidden.
                    mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    if (!mIsTablet) {
                        getView().findViewById(R.id.layoutTDFDetails).setVisibility(View.INVISIBLE);
                    }
                }
            });
        }

        return v;
    }

    /**
     * The button argument is the period the data belongs to; results for another period, such as
     * one requested before a later tap, do not overwrite the screen.
     */
    @Override
    public void dataRetieved(int button, Map<TVChannel, TVProgramAiring> airings) {
        // Update UI
        if (button == mCurrentSection) {
            onLoadFinished(airings);
        }

        // Save list of programs on the main channels
        if (button == 0) {
            // The period-0 map is kept whichever period is shown, for detection lookups.
            mapAiringsNow = airings;
        }

    }

    /**
     * Hides the current view, sends an analytics event for indices 0 to 3 only, then records the
     * new period and requests its data.
     */
    @Override
    public void onPeriodButtonClicked(int buttonIndex) {
        // Hide the current view while the data is reloaded
        if (isListDisplayed && !mIsTablet) {
            // Hides whichever of list or grid is currently in use, so no stale airings show during
            // the reload.
            mListView.setVisibility(View.GONE);
        } else {
            mGridView.setVisibility(View.GONE);
        }
        loading = true;
        final Handler mHandler = new Handler();
        // Shows the spinner only if loading is still true 500 ms later, i.e. the load has not
        // finished yet.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (loading) {
                    mLoadingView.setVisibility(View.VISIBLE);
                }
            }
        }, 500);

        switch (buttonIndex) {
            case 0:
                CapptainAgent.getInstance(getActivity()).sendEvent(this.getResources().getString(R.string.event_now),
                        null);
                break;
            case 1:
                CapptainAgent.getInstance(getActivity()).sendEvent(this.getResources().getString(R.string.event_next),
                        null);
                break;
            case 2:
                CapptainAgent.getInstance(getActivity()).sendEvent(this.getResources().getString(R.string.event_tonight),
                        null);
                break;
            case 3:
                CapptainAgent.getInstance(getActivity()).sendEvent(
                        this.getResources().getString(R.string.event_secondepartie), null);
                break;
        }

        // Set before the load request so the matching result passes the period check in
        // dataRetieved.
        mCurrentSection = buttonIndex;
        mDataLoad.loadAiringForPredefinedHours(mCurrentSection);
    }

    /**
     * Undoes the click latch set when a popup was opened, whatever the request or result code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The list only exists when the list mode is available
        if (!mIsTablet && mListView != null) {
            mListView.setClickable(true);
        }
        mGridView.setClickable(true);
    }

    /**
     * Rebuilds the visible adapter from airings and keeps the one-minute refresh going; does
     * nothing once the fragment has no activity.
     */
    public void onLoadFinished(final Map<TVChannel, TVProgramAiring> airings) {

        if (getActivity() != null) {

            // Adapter and view changes run on the UI thread, whatever thread delivered the
            // results.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // the fragment may have been detached while this was posted
                    if (getActivity() == null) {
                        return;
                    }

                    // The adapter currently shown is emptied before refilling so airings of the
                    // previous period never remain.
                    if (isListDisplayed && !mIsTablet) {
                        final NowOnTVListAdapter adapter = (NowOnTVListAdapter) mListView
                                .getAdapter();
                        adapter.clear();
                    } else {
                        final NowOnTVGridAdapter adapter = (NowOnTVGridAdapter) mGridView
                                .getAdapter();
                        adapter.clear();
                    }
                    /*
                     * We take all channels of the channel query and for each of them add an airing in the grid, or nothing
					 * if there is not any airing.
					 */
                    List<TVChannel> channelsTodisplay = new ArrayList<TVChannel>();
                    // With favorites on, only favorite channels are kept, in lineup order;
                    // otherwise the lineup's own channel list is used.
                    if (FavoritesHelper.isFavoritesEnabled(getActivity())) {
                        for (TVChannel chan : TVChannelLineup.activeInstance().channels) {
                            if (FavoritesHelper.isChannelFavorite(getActivity(), String.valueOf(chan.channelId))) {
                                channelsTodisplay.add(chan);
                            }
                        }
                    } else {
                        channelsTodisplay = TVChannelLineup.activeInstance().channels;
                    }

                    // Cells follow lineup order, not map order; a channel with no airing in the
                    // map gets no cell.
                    for (TVChannel channel : channelsTodisplay) {
                        TVProgramAiring airing = airings.get(channel);
                        if (airing != null) {
                            if (isListDisplayed && !mIsTablet) {
                                final NowOnTVListAdapter adapter = (NowOnTVListAdapter) mListView
                                        .getAdapter();
                                adapter.add(airing);

                            } else {
                                final NowOnTVGridAdapter adapter = (NowOnTVGridAdapter) mGridView
                                        .getAdapter();
                                adapter.add(airing);
                            }
                        }

                    }

                    // Shows the filled view and lifts the click latch in case a popup had set it.
                    if (isListDisplayed && !mIsTablet) {
                        mListView.setVisibility(View.VISIBLE);
                        mListView.setClickable(true);
                    } else {
                        mGridView.setVisibility(View.VISIBLE);
                        mGridView.setClickable(true);
                    }
                    mLoadingView.setVisibility(View.GONE);
                    // Cleared so the spinner task posted by onPeriodButtonClicked, if still
                    // pending, does not show the spinner.
                    loading = false;
                    // Clears a leftover fling flag 500 ms later, so a fling with no follow-up
                    // click does not swallow a later one.
                    final Handler mHandler = new Handler();
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            isPageChanging = false;
                        }
                    }, 500);

                }
            });

            /*
             * Here, we need to permanently fetch data with the loader. We decided to refresh it once a minute.
			 * We reject all update messages, then add a new one.
			 */
            mHandler.removeCallbacksAndMessages(null);
            // The next reload is scheduled only when a result for the current period arrives; each
            // result replaces the pending one, so the chain keeps a single pending reload and
            // stops when onStop clears the handler.
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    mDataLoad.loadAiringForPredefinedHours(mCurrentSection);
                }
            }, 60000);

        }
    }

    @Override
    public void onStop() {
        // The fragment is still attached here, so the casts to MainActivity below rely on the host
        // being that activity.
        super.onStop();

        if (mSynchroScreen != null) {
            try {
                // Stops live detection when the screen is no longer visible; onResume creates a
                // new instance only when mSynchroScreen is null.
                mSynchroScreen.stop();
            } catch (ErrorException e) {
                e.printStackTrace();
            }
        }

        // Persists the display mode that onCreateView reads back.
        SettingsHelper.getInstance().setListState(isListDisplayed);

        // Breaks the one-minute reload chain started in onLoadFinished.
        mHandler.removeCallbacksAndMessages(null);
        // The retriever's data is cleared, and any deep-link data still stored on MainActivity is
        // dropped.
        mDataLoad.clear();
        ((MainActivity) getActivity()).setmAiringDate(null);
        ((MainActivity) getActivity()).setmChannelID(null);

    }

    /**
     * Restarts data loading, optionally starts live detection and opens an airing stored on
     * MainActivity.
     */
    @Override
    public void onResume() {
        super.onResume();
        CapptainAgent.getInstance(getActivity()).startActivity(getActivity(),
                getResources().getString(R.string.activity_alatele), null);

        mDataLoad.setMyListener(this);
        // Restart the periodic reload cancelled in onStop, once the adapter exists.
        if (mGridView != null && mGridView.getAdapter() != null) {
            // On the first resume the adapter does not exist yet and the layout listener makes the
            // first load instead.
            mDataLoad.loadAiringForPredefinedHours(mCurrentSection);
        }

        // Detection starts only when the config enables it, no instance exists yet and the session
        // flag allows it.
        if (TVAppConfig.getInstance().isTDFFingerprintActive() && mSynchroScreen == null
                && TelestarApplication.getSession().shouldStartTDF) {
            try {
                mSynchroScreen = SynchroScreen.getInstance();
                mSynchroScreen.initWithId(getActivity().getApplicationContext(), "Telestar", "live_prod", true);
                mSynchroScreen.setOnReturnResult(this);
                // Cleared before start so any service name reported next counts as new.
                tdfLastDete = "";
                mSynchroScreen.start();
            } catch (ErrorException e) {
                e.printStackTrace();
            }
        }

        // The deep link is handled only when both channel and airing date are set.
        if (((MainActivity) getActivity()).getmChannelID() != null
                && ((MainActivity) getActivity()).getmAiringDate() != null) {
            TVChannel deeplinkChannel = null;
            // Stays -1 when the channel value is not numeric, leaving only the name match to find
            // a channel.
            int channelIDDeepink = -1;

            try {
                channelIDDeepink = Integer.parseInt(((MainActivity) getActivity()).getmChannelID());
            } catch (NumberFormatException e) {
            }

            // An id match wins and stops the search; a name match is kept but can be replaced by a
            // later id match.
            for (TVChannel chan : TVChannelLineup.activeInstance().channels) {
                if (chan.name.equalsIgnoreCase(((MainActivity) getActivity()).getmChannelID()))
                    deeplinkChannel = chan;
                if (chan.channelId == channelIDDeepink) {
                    deeplinkChannel = chan;
                    break;
                }

            }

            if (deeplinkChannel != null) {
                try {
                    // The date must be four-digit year, month, day, a literal T, then hour and
                    // minute; the parsed milliseconds are divided by 1000 because airing times are
                    // in seconds.
                    DateFormat formatter = new SimpleDateFormat("yyyyMMdd'T'HHmm");
                    final long datePush = formatter.parse(((MainActivity) getActivity()).getmAiringDate()).getTime()
                            / 1000;

                    // Looks up the channel's airing at that time; nothing opens if none is found.
                    TVProgramAiring.airingForChannel(deeplinkChannel, datePush, new Callbacks.AiringCallback() {
                        @Override
                        public void run(final TVProgramAiring airing) {

                            if (airing != null) {
                                // In the case of the push message, there is a possibility to open the twitterwall or
                                // the program detail
                                if (((MainActivity) getActivity()).getmSocial()) {
                                    ((MainActivity) getActivity()).setmSocial(false);
                                    // The social flag is cleared first so it acts once; the live
                                    // tweet popup opens only for an airing that has already
                                    // started.
                                    if (airing.start <= TimeHelper.now()) {
                                        final TVProgramAiring airingFinal = airing;
                                        airing.program(new Callbacks.ProgramCallback() {
                                            @Override
                                            public void run(TVProgram program) {
                                                if (program != null) {
                                                    // The program's Twitter tags go to the popup as a
                                                    // string array list.
                                                    ArrayList<String> tagsTwitter = (ArrayList<String>) program.twitterTags;

                                                    final Intent intent = new Intent(getActivity(),
                                                            LiveTweetPopupActivity.class);
                                                    intent.putExtra("extraProgramAiring",
                                                            airingFinal);
                                                    intent.putStringArrayListExtra(
                                                            "twitterTags",
                                                            tagsTwitter);
                                                    startActivity(intent);
                                                }
                                            }
                                        });
                                    } else {
                                        Log.e(TAG, "OnResume: TV programm not started, twitter not available");
                                    }
                                } else {
                                    // Without the social flag, the deep link opens the program
                                    // details popup.
                                    final Intent intent = new Intent(getActivity(),
                                            ProgramDetailsPopupActivity.class);
                                    intent.putExtra("extraProgramAiring", airing);
                                    startActivity(intent);
                                }
                            }

                        }
                    });
                } catch (ParseException e) {
                    // On a parse failure nothing opens, but the stored deep link is still cleared
                    // below.
                    Log.e(TAG, "onResume: Bad String for date");
                }
            }

            ((MainActivity) getActivity()).setmAiringDate(null);
            ((MainActivity) getActivity()).setmChannelID(null);

        }

    }

    /**
     * Handles a new service name only: sends analytics, remembers the name, shows a toast and
     * opens the panel for that channel's current airing. Either way the session flag is set so
     * detection can start again.
     */
    @Override
    public void synchroScreenDidSendLiveResult(SSDetectionLiveResult ssDetectionLiveResult) {

        if (!tdfLastDete.equalsIgnoreCase(ssDetectionLiveResult.getServiceName())) {

            // analytics
            Bundle bundle = new Bundle();
            bundle.putString("channel", ssDetectionLiveResult.getServiceName());
            CapptainAgent.getInstance(getActivity()).sendEvent(getResources().getString(R.string.event_tdf_detect),
                    bundle);

            tdfLastDete = ssDetectionLiveResult.getServiceName();
            Toast.makeText(getActivity(), "success " + ssDetectionLiveResult.getServiceName(), 5)
                    .show();

            // Find the right channel
            for (TVChannel channel : TVChannelLineup.fallbackInstance().channels) {
                // The detected service id is compared, as a string ignoring case, with each
                // channel zapCode from the fallback lineup.
                if (ssDetectionLiveResult.getServiceId().equalsIgnoreCase(String.valueOf(channel.zapCode))) {
                    // If period 0 has not loaded yet, no airing is known and the panel is not
                    // shown.
                    TVProgramAiring mAiring = mapAiringsNow != null ? mapAiringsNow.get(channel) : null;
                    if (mAiring != null) {
                        displayRecordInfo(mAiring);
                    }
                    break;
                }
            }
            // Set on both paths so onResume may start detection again later.
            TelestarApplication.getSession().shouldStartTDF = true;
            return;

        }

        TelestarApplication.getSession().shouldStartTDF = true;

    }

    @Override
    public void synchroScreenDidSendFileResult(SSDetectionFileResult ssDetectionFileResult) {

    }

    /**
     * On any error, detection is stopped and started again; each call has its own try, so a
     * failing stop does not prevent the restart.
     */
    @Override
    public void synchroScreenDidSendError(int errorCode, String errorMessage) {
        try {
            mSynchroScreen.stop();
        } catch (ErrorException e) {
            e.printStackTrace();
        }
        try {
            mSynchroScreen.start();
        } catch (ErrorException e) {
            e.printStackTrace();
        }
    }


    /* Display the info of TDF microphone */
    private void displayRecordInfo(final TVProgramAiring mAiring) {

        // Fills the detection panel with the airing's times, texts and preview, draws elapsed-time
        // progress and shows it.
        AnalyticsHelper.getInstance().trackAction("fingerprinting", "detect", mAiring.channel.name);

        // The drawer is relocked and, on phones, the panel hidden while its contents change; it is
        // shown again at the end.
        if (mDrawerLayout != null) {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }

        if (!mIsTablet) {
            getView().findViewById(R.id.layoutTDFDetails).setVisibility(View.INVISIBLE);
        }

        SimpleDateFormat timeFormatter = new SimpleDateFormat("HH':'mm");

        // Times are in seconds: end is start plus runtime, compared with TimeHelper.now().
        long start = mAiring.start;
        long end = mAiring.start + mAiring.runtime;
        long now = TimeHelper.now();

        final View view = getView().findViewById(R.id.layoutTDFDetails);

        TextView title = (TextView) view.findViewById(R.id.programme_title);

        LogoView logo = (LogoView) view.findViewById(R.id.logoViewDetail);
        if (logo != null) {
            logo.setChannel(mAiring.channel);
        }

        Button btnDetail = (Button) view.findViewById(R.id.btn_plus);

        // Sends analytics, hides the panel and opens the details popup for this airing.
        btnDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Bundle bundle = new Bundle();
                bundle.putString("program_title", mAiring.title);

                CapptainAgent.getInstance(getActivity()).sendEvent(NowOnTVScreenFragment.this.getResources().getString(R.string.event_clic_tdf_info),
                        bundle);

                AnalyticsHelper.getInstance().trackAction("fingerprinting", "info_detail", mAiring.title);

                if (mDrawerLayout != null) {
                    mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                }

                if (!mIsTablet) {
                    view.setVisibility(View.INVISIBLE);
                }

                if (mAiring != null) {
                    final Intent intent = new Intent(getActivity(), ProgramDetailsPopupActivity.class);
                    intent.putExtra("extraProgramAiring", mAiring);
                    startActivity(intent);
                }
            }
        });

        title.setText(mAiring.title);

        TextView genre = (TextView) view.findViewById(R.id.programme_type);
        // Without a type the genre field keeps whatever text it had before.
        if (mAiring.type != null)
            genre.setText(mAiring.type.getFullName());

        ImageView close = (ImageView) view.findViewById(R.id.btn_close_tdf);

        // Only sends analytics and hides the panel; on tablets the drawer is not closed here.
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                CapptainAgent.getInstance(getActivity()).sendEvent(NowOnTVScreenFragment.this.getResources().getString(R.string.event_clic_tdf_close),
                        null);
                AnalyticsHelper.getInstance().trackAction("fingerprinting", "close", "");

                if (mDrawerLayout != null) {
                    mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                }

                if (!mIsTablet) {
                    view.setVisibility(View.INVISIBLE);
                }

            }
        });

        TextView startTime = (TextView) view.findViewById(R.id.programme_start);
        // Seconds are multiplied by 1000 for Date, giving hours and minutes in the default time
        // zone.
        startTime.setText(timeFormatter.format(new Date(start * 1000)));
        TextView endTime = (TextView) view.findViewById(R.id.programme_end);
        endTime.setText(timeFormatter.format(new Date(end * 1000)));

        final View viewTimeProgress = view.findViewById(R.id.frameTimeProgress);
        final View viewTime = view.findViewById(R.id.frame);

        final TVArtworkImageView previewImageView = (TVArtworkImageView) view.findViewById(R.id.imageViewPreview);

        final ViewTreeObserver vto = previewImageView.getViewTreeObserver();

        // The preview width is set from its laid-out height at 16:9, e.g. height 180 gives width
        // 320; the artwork loads in a posted task, after the new size is applied.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // width=height*16/9
                int height = previewImageView.getHeight();
                int width = height * 16 / 9;

                ViewGroup.LayoutParams lp = previewImageView.getLayoutParams();
                lp.width = width;
                previewImageView.setLayoutParams(lp);

                ViewTreeObserver vto = previewImageView.getViewTreeObserver();
                // Removed after one pass so the width is not recomputed on later layouts.
                vto.removeGlobalOnLayoutListener(this);

                previewImageView.post(new Runnable() {
                    @Override
                    public void run() {
                        previewImageView.setArtwork(mAiring.preview, R.drawable.no_data_img);
                    }
                });

            }
        });

        // The bar appears only while the airing is running, strictly between start and end, with
        // width proportional to elapsed time.
        if (now > start && now < end) {
            viewTimeProgress.setVisibility(View.VISIBLE);

            ViewGroup.LayoutParams lp = viewTimeProgress.getLayoutParams();
            ViewGroup.LayoutParams lpF = viewTime.getLayoutParams();

            if (mIsTablet) {
                // Tablets scale a 400 dp full width: at a third of the airing, the bar is a third
                // of 400 dp in pixels.
                lp.width = (int) ((TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 400,
                        getResources().getDisplayMetrics()) * (now - start)) / (end - start));
                Log.e("WIDTH", String.valueOf(lp.width));
            } else {
                Display d = getActivity().getWindowManager().getDefaultDisplay();
                // Phones use a quarter of the display width: width 1080 gives 270, and with start
                // 0, end 3600 and now 900 the bar is 270 * 900 / 3600 = 67 px.
                lp.width = (int) ((d.getWidth() / 4 * (now - start)) / (end - start));
                Log.e("WIDTH", String.valueOf(d.getWidth() / 4));
            }
            viewTimeProgress.setLayoutParams(lp);
            viewTimeProgress.setBackgroundColor(getActivity().getResources().getColor(R.color.tdf_time_progress));

        } else
            viewTimeProgress.setVisibility(View.INVISIBLE);

        // Shows the panel hidden earlier in this method.
        if (view.getVisibility() == View.INVISIBLE)
            view.setVisibility(View.VISIBLE);

        // Open the Drawer
        if (mIsTablet && mDrawerLayout != null) {
            // On tablets the panel sits in the right drawer, which is opened programmatically
            // because it is locked closed.
            mDrawerLayout.openDrawer(Gravity.RIGHT);
        }
    }

}
