/*
 * Shows the details of one TV airing in a popup and lets the user page through that channel's
 * airings for the same day. onCreate first installs a one-page adapter for the tapped airing and
 * asynchronously requests the day's airings. When they arrive, a post to the main-thread handler
 * swaps in an adapter over the whole list and jumps to the tapped airing. mLastPosition tracks the
 * shown page and is shared by the swipe listener, the tablet arrow buttons, updateNavigation and
 * the details-loading runnable. Each move stops the video on the page being left and calls
 * updateNavigation, which schedules loading of details, requests a new banner ad and sets arrow
 * visibility.
 */
package com.velnemex.telestar.ui.popups;

import android.content.pm.ActivityInfo;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnemex.telestar.R;
import com.velnemex.telestar.model.Callbacks;
import com.velnemex.telestar.model.TVProgramAiring;
import com.velnemex.telestar.ui.components.TVArtworkImageView;
import com.velnemex.telestar.ui.core.FontManager;
import com.velnemex.telestar.ui.core.PopupActivity;
import com.velnemex.telestar.util.TimeHelper;
import com.google.android.gms.location.LocationServices;
import com.soltebex.SolteBexFactory;
import com.soltebex.listener.MNGBannerListener;
import com.soltebex.util.MNGFrame;
import com.ubikod.capptain.android.sdk.CapptainAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProgramDetailsPopupActivity extends PopupActivity {

    // Constants ----------------------------------------------------------------------------
    public static final String EXTRA_PROGRAM_AIRING = "extraProgramAiring";
    public static final String EXTRA_PROGRAM_POSITION = "extraProgramPosition";
    private static final String TAG = "ProgramDetailsPopupActivity";

    // Private members ----------------------------------------------------------------------

    /** The airing currently displayed */
    private TVProgramAiring mAiring;

    /** The airings of the whole day for the given channel */
    List<TVProgramAiring> mListAirings = new ArrayList<TVProgramAiring>();

    /**
     * Starts as the single-page adapter and is replaced by the day-list adapter once airings load.
     * The arrow handlers, the drag listener and mLoadDetailsRunnable all call instantiateItem on
     * whichever adapter is current.
     */
    private FragmentStatePagerAdapter mAdapter;

    /** The frame layout where we dynamically show ads */
    private FrameLayout mBannerView;

    /** The adFactory for ads */
    private SolteBexFactory solteBexBannerAdsFactory;

    /** The view pager */
    private ViewPager mViewPager;

    /** The current position in the view pager */
    private int mLastPosition;

    /**
     * Created with the activity, so posted work runs on the main thread; pending posts are dropped
     * in onDestroy.
     */
    private Handler mHandler = new Handler();

    // Public methods -----------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_program_details);
        mViewPager = (ViewPager) findViewById(R.id.layoutDetail);
        mBannerView = (FrameLayout) findViewById(R.id.banner);

        // The tapped airing is required: its channel and start are dereferenced below without a
        // null check.
        mAiring = (TVProgramAiring) getIntent().getSerializableExtra(EXTRA_PROGRAM_AIRING);
        Log.d(TAG, "called with airing: " + mAiring);
        // mIsTablet is inherited from PopupActivity; it also decides below whether the arrow
        // buttons are wired.
        if (!mIsTablet) {
            // Always portrait on phones.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        ImageView imageButtonClose = (ImageView) findViewById(R.id.imageButtonClose);
        // The close button may be absent from the layout, so it is only wired when found.
        if (imageButtonClose != null) {
            imageButtonClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "imageButtonClose clicked");
                    ProgramDetailsPopupActivity.this.finish();
                }
            });
        }

        // Create the adapter that will return a fragment for each airing in the list
        TVProgramAiring.airingsForChannel(mAiring.channel, TimeHelper.startOfDay(mAiring.start),
                TimeHelper.endOfDay(mAiring.start), new Callbacks.ProgramAiringsCallback() {

                    @Override
                    public void run(List<TVProgramAiring> airings) {
                        // Whatever thread delivers the list, the view work is posted to mHandler.
                        // Posting also defers the swap until after onCreate has installed the
                        // single-page adapter further down, so the full adapter replaces it and
                        // not the other way round.
                        mListAirings = airings;
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // An IllegalStateException during the swap is printed and
                                // swallowed, so the popup stays open with whatever adapter the
                                // pager holds.
                                try {
                                    // A day list without the tapped airing (empty when the load
                                    // failed) gives way to the tapped airing alone.
                                    if (!mListAirings.contains(mAiring)) {
                                        mListAirings = Collections.singletonList(mAiring);
                                    }
                                    mAdapter = new ProgramDetailsFragmentAdapter(getSupportFragmentManager());
                                    mViewPager.setAdapter(mAdapter);
                                    // indexOf relies on TVProgramAiring equality.
                                    mLastPosition = mListAirings.indexOf(mAiring);
                                    // After the singleton fallback the airing is always in the
                                    // list, so this index is never -1. For example, an airing
                                    // third in the day list gives position 2.
                                    Log.w(TAG, "mViewPager.setCurrentItem(" + mLastPosition + ")");
                                    mViewPager.setCurrentItem(mLastPosition); // Show the airing that user clicked on
                                    // Setting mLastPosition before setCurrentItem makes
                                    // onPageSelected see no change, so only updateNavigation runs
                                    // for this jump.
                                    updateNavigation();
                                } catch (IllegalStateException e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                    }
                });

        // Arrow buttons are only looked up on tablets; on phones imgNavLeft and imgNavRight stay
        // null, which is why updateNavigation checks mIsTablet before touching them.
        if (mIsTablet) {
            imgNavLeft = (Button) findViewById(R.id.imgNavLeft);
            imgNavRight = (Button) findViewById(R.id.imgNavRight);
            imgNavLeft.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // instantiateItem returns the fragment already held for this position, or
                    // creates one. mAdapter is set before onCreate returns, so it is non-null by
                    // the time a click arrives.
                    ProgramDetailsFragment f = (ProgramDetailsFragment) mAdapter.instantiateItem(mViewPager,
                            mLastPosition);
                    if (f != null) {
                        f.stopVideo();
                    }
                    // At position 0 nothing moves, but the video has already been stopped above.
                    if (mLastPosition - 1 >= 0) {
                        mLastPosition--;
                        Log.w(TAG, "mViewPager.setCurrentItem(" + mLastPosition + ")");
                        mViewPager.setCurrentItem(mLastPosition);
                        updateNavigation();
                        CapptainAgent.getInstance(ProgramDetailsPopupActivity.this).sendEvent(
                                getResources().getString(R.string.event_newprogram), null);
                    }
                }
            });
            imgNavRight.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ProgramDetailsFragment f = (ProgramDetailsFragment) mAdapter.instantiateItem(mViewPager,
                            mLastPosition);
                    if (f != null) {
                        f.stopVideo();
                    }
                    // The bound is the current list size. With the single-page adapter or a
                    // singleton list the size is 1, so position 0 cannot advance.
                    if (mLastPosition + 1 < mListAirings.size()) {
                        mLastPosition++;
                        Log.w(TAG, "mViewPager.setCurrentItem(" + mLastPosition + ")");
                        mViewPager.setCurrentItem(mLastPosition);
                        updateNavigation();
                        CapptainAgent.getInstance(ProgramDetailsPopupActivity.this).sendEvent(
                                getResources().getString(R.string.event_newprogram), null);
                    }
                }
            });
        }

        // Catch page changed
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The arrow handlers and the adapter swap set mLastPosition before calling
                // setCurrentItem, so this guard skips them. Only swipes update mAiring and send
                // the event here.
                if (mLastPosition != position) {
                    mLastPosition = position;
                    Log.w(TAG, "onPageSelected(" + position + ")");
                    // mAiring follows the swiped page, so later reads of it refer to the airing
                    // now shown.
                    mAiring = mListAirings.get(mLastPosition);
                    updateNavigation();
                    CapptainAgent.getInstance(ProgramDetailsPopupActivity.this).sendEvent(
                            getResources().getString(R.string.event_newprogram), null);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // State 1 is ViewPager.SCROLL_STATE_DRAGGING: as soon as the user starts dragging,
                // the video on the current page is stopped.
                if (state == 1) {

                    ProgramDetailsFragment f = (ProgramDetailsFragment) mAdapter.instantiateItem(mViewPager,
                            mLastPosition);
                    if (f != null) {
                        f.stopVideo();
                    }

                }
            }
        });

        // Start with a single page showing the initial airing
        mAdapter = new SimpleProgramDetailsFragmentAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mAdapter);

        // The pager starts on the single page at position 0; the loaded list later moves it to the
        // tapped airing.
        mLastPosition = 0;
        // A limit of 1 keeps one page on each side of the current one alive; for example, pages 1
        // to 3 while showing page 2.
        mViewPager.setOffscreenPageLimit(1);

        FontManager.getInstance().setFont(ProgramDetailsPopupActivity.this, R.id.textViewWatchOnTopBar, 3);
        FontManager.getInstance().setFont(ProgramDetailsPopupActivity.this, R.id.textViewOnChannelTopBar, 3);
        TVArtworkImageView imageViewLineupLogoTopBar = ((TVArtworkImageView) findViewById(R.id.imageViewLineupLogoTopBar));
        TextView textViewOnChannelTopBar = ((TextView) findViewById(R.id.textViewOnChannelTopBar));
        // All pages come from the tapped airing's channel, so the top bar is set once here and not
        // on each page change.
        imageViewLineupLogoTopBar.setArtwork(mAiring.channel.lineup.logo);
        textViewOnChannelTopBar.setText(getString(R.string.program_on_channel, mAiring.channel.zapCode));

        // First banner request; each later navigation requests another through updateNavigation.
        initBannerView();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a pending adapter swap and any detail-loading retries, so they do not run after
        // the activity is destroyed.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-reads the airing from the intent on every resume, so the airing reported below is the
        // tapped one, not the last swiped page.
        mAiring = (TVProgramAiring) getIntent().getSerializableExtra(EXTRA_PROGRAM_AIRING);
        Bundle bundle = new Bundle();
        // type may be null; in that case both genre keys are left out of the bundle.
        if (mAiring.type != null) {
            bundle.putString("nom_genre", mAiring.type.getFullName());
            bundle.putString("nom_sousgenre", mAiring.type.getGenre());
        }
        bundle.putString("nom_programme", mAiring.title);
        bundle.putString("nom_chaine", mAiring.channel.name);
        // Reports the popup as a screen view to CapptainAgent, with the program and channel names
        // attached.
        CapptainAgent.getInstance(this).startActivity(this, getResources().getString(R.string.popup_program), bundle);

    }

    // Private methods ----------------------------------------------------------------------

    /**
     * Simple program fragment adapter
     * Used to set static content at creation
     */
    private class SimpleProgramDetailsFragmentAdapter extends FragmentStatePagerAdapter {

        public SimpleProgramDetailsFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // getCount is 1, so position is always 0 and the page shows whatever mAiring holds
            // when the fragment is created.
            return ProgramDetailsFragment.newInstance(mAiring);
        }

        @Override
        public int getCount() {
            return 1;
        }
    }

    /**
     * Program fragment adapter
     * Used to dynamically load fragment with the right content
     */
    private class ProgramDetailsFragmentAdapter extends FragmentStatePagerAdapter {

        public ProgramDetailsFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Pages map one-to-one to mListAirings entries, read when the pager asks for them.
            return ProgramDetailsFragment.newInstance(mListAirings.get(position));
        }

        @Override
        public int getCount() {
            return mListAirings.size();
        }
    }


    /** The image button to navigate to the previous program */
    private Button imgNavLeft;

    /** The image button to navigate to the next program */
    private Button imgNavRight;

    /** Runnable that loads details of the current page, retrying until its fragment exists */
    private Runnable mLoadDetailsRunnable = new Runnable() {
        @Override
        public void run() {
            // Looks up the fragment for mLastPosition as it is when the runnable fires, not when
            // it was posted.
            ProgramDetailsFragment f = (ProgramDetailsFragment)mAdapter.instantiateItem(mViewPager, mLastPosition);
            if(f!=null) {
                f.loadDetails();
            } else {
                // Retries every 500 ms until a fragment exists. Once one is found, loadDetails
                // runs and the loop ends. onDestroy clears any pending retry.
                mHandler.postDelayed(this, 500);
            }
        }
    };

    /**
     * Updates the navigation bar
     */
    public void updateNavigation() {
        // Details load 500 ms after each navigation. Earlier posts are not removed, so quick
        // paging can queue several runs, each for the page current when it fires.
        mHandler.postDelayed(mLoadDetailsRunnable, 500);

        // Each navigation requests a fresh banner for the new page.
        if (mBannerView != null) {
            initBannerView();
        }
        if (mIsTablet) {
            // With 5 airings, at position 0 only the right arrow shows and at 4 only the left.
            // INVISIBLE keeps the arrows' space so the bar does not shift.
            if (mLastPosition > 0) {
                imgNavLeft.setVisibility(View.VISIBLE);
            } else {
                imgNavLeft.setVisibility(View.INVISIBLE);
            }
            if (mLastPosition + 1 < mListAirings.size()) {
                imgNavRight.setVisibility(View.VISIBLE);
            } else {
                imgNavRight.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Init the banner view using the MNG ad factory
     */
    private void initBannerView() {

        // A new factory replaces the field on every call. The layout listener reads the field when
        // it fires, so it uses the newest factory.
        solteBexBannerAdsFactory = new SolteBexFactory(this);
        // Tablets and phones request banners from different placements.
        if (mIsTablet) {
            solteBexBannerAdsFactory.setPlacementId("/2625938/banner");
        } else {
            solteBexBannerAdsFactory.setPlacementId("/6562245/banner");
        }

        solteBexBannerAdsFactory.setTimeOut(3);
        // On load the container is emptied before the new view is added, so only one banner is
        // shown. On failure it is set to GONE, freeing its space.
        solteBexBannerAdsFactory.setBannerListener(new MNGBannerListener() {
            @Override
            public void bannerDidLoad(View view) {
                Log.v(TAG, "banner loaded");
                mBannerView.setVisibility(View.VISIBLE);
                mBannerView.removeAllViews();
                mBannerView.addView(view);
            }

            @Override
            public void bannerDidFail(Exception e) {
                mBannerView.setVisibility(View.GONE);
                Log.e(TAG, "banner did fail :" + e.toString());
            }
        });

        // The banner size depends on the container's measured width, so the request waits for the
        // next layout pass.
        ViewTreeObserver vto = mBannerView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // No request is made while the factory is busy; the listener is removed either
                // way, so each initBannerView call makes at most one request.
                if (!solteBexBannerAdsFactory.isBusy()) {
                    // Pixels are converted to dp: a 1080 px wide container at density 3.0 gives a
                    // 360 by 53 frame.
                    float scale = getResources().getDisplayMetrics().density;
                    // mngPreference and mGoogleApiClient come from PopupActivity. Without
                    // preferences only the size is sent; otherwise the last known location, when
                    // one exists, is attached first.
                    if (mngPreference == null)
                        solteBexBannerAdsFactory.createBanner(new MNGFrame((int) (mBannerView.getWidth() / scale), 53));
                    else {

                        Location mLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                        if (mLocation != null) {
                            mngPreference.setLocation(mLocation);
                        }
                        solteBexBannerAdsFactory.createBanner(new MNGFrame((int) (mBannerView.getWidth() / scale), 53),
                                mngPreference);

                    }
                }
                // Removing the listener after its first run stops later layout passes from
                // requesting more banners.
                ViewTreeObserver obs = mBannerView.getViewTreeObserver();
                // noinspection deprecation
                obs.removeGlobalOnLayoutListener(this);
            }
        });
    }
}
