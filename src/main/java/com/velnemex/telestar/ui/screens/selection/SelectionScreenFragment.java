/*
 * Shows a mosaic of program airings for one period, loaded from a shared DataRetriever. Loading
 * starts once the mosaic has its first measured size, and again on each period button click, on
 * resume and on a one-minute timer. Results come back through dataRetieved, which drops results
 * for any period other than mCurrentSection, keeps the rated or editor-picked airings, sorts them
 * by start and moves one top airing to the front. onLoadFinished then rebuilds the mosaic on the
 * UI thread as one big cell followed by small ones, in a phone or tablet grid, and schedules the
 * next reload on the inherited mHandler. Tapping a cell opens a details popup, and clickAvailable
 * blocks further taps until a result comes back.
 */
package com.velnemex.telestar.ui.screens.selection;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.velnemex.telestar.R;
import com.velnemex.telestar.model.TVChannel;
import com.velnemex.telestar.model.TVProgramAiring;
import com.velnemex.telestar.service.DataRetriever;
import com.velnemex.telestar.ui.components.MosaicLayout;
import com.velnemex.telestar.ui.components.ProgramCellView;
import com.velnemex.telestar.ui.core.FontManager;
import com.velnemex.telestar.ui.core.PeriodSelector;
import com.velnemex.telestar.ui.core.ScreenFragment;
import com.velnemex.telestar.ui.popups.ProgramDetailsPopupActivity;
import com.velnemex.telestar.util.TimeHelper;
import com.ubikod.capptain.android.sdk.CapptainAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

/* Screen showing the editorial selection of airings for the chosen period
 * as a mosaic of program cells.
 */
public class SelectionScreenFragment extends ScreenFragment implements PeriodSelector.OnPeriodButtonClickedListener, DataRetriever.dataRetrieverListener {

    private static final String TAG = "SelectionScreenFragment";

    /**
     * Request code passed to startActivityForResult for the details popup; onActivityResult does
     * not check it.
     */
    private static final int PROGRAM_DETAIL_LAUNCH = 1;
    /**
     * Upper bound on cells placed by onLoadFinished, counting the big cell; airings past this
     * count are not shown.
     */
    private static final int MAX_AIRINGS_TO_SHOW = 29;
    /**
     * Cell width and height in pixels, set once in the first onGlobalLayout; mItemW stays 0 until
     * then, which onResume uses to tell whether the first load has started.
     */
    private int mItemW;
    private int mItemH;
    private MosaicLayout mMosaicLayout;
    private View mLoadingView;
    private TextView mNoSelection;
    private PeriodSelector mPeriodSelector;
    /**
     * False from a cell tap until onActivityResult, so a second tap before the popup returns opens
     * nothing.
     */
    private boolean clickAvailable = true;

    /**
     * Shared instance from getDtInstance; the fragment registers itself as its listener in both
     * onCreateView and onResume.
     */
    private final DataRetriever mDataLoad = DataRetriever.getDtInstance();
    /**
     * Period index passed to loadAiringForPredefinedHours and compared with each incoming result;
     * it starts at 2, the period whose click sends event_tonight.
     */
    private int mCurrentSection = 2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "::onCreateView:creating main view");

        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.fragment_screen_selection, container, false);

        //set font for title
        FontManager.getInstance().setFont(v, R.id.textViewScreenTitle, 3);

        //get view related data
        mMosaicLayout = (MosaicLayout) v.findViewById(R.id.layoutMosaic);
        mLoadingView = v.findViewById(R.id.progressBar);
        mNoSelection = (TextView) v.findViewById(R.id.noSelection);
        // Until the first result arrives only the progress bar shows; dataRetieved or
        // onLoadFinished later switch to the no-selection text or to the mosaic.
        mMosaicLayout.setVisibility(View.INVISIBLE);
        mLoadingView.setVisibility(View.VISIBLE);
        mNoSelection.setVisibility(View.INVISIBLE);
        FontManager.getInstance().setFont(mNoSelection, 1);
        mDataLoad.setMyListener(this);

        // The selector is built with mCurrentSection so its initial choice matches the period that
        // is loaded first.
        mPeriodSelector = new PeriodSelector(v, mCurrentSection);
        mPeriodSelector.setOnPeriodButtonClickedListener(this);

        //when layout created, calculate mItem* and launch data loading and layout generation
        ViewTreeObserver vto = mMosaicLayout.getViewTreeObserver();
        // Cell sizes depend on the mosaic's measured width and height, which are 0 before the
        // first layout pass, so this work waits for it.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                int w = mMosaicLayout.getWidth();
                int h = mMosaicLayout.getHeight();

                // Tablets size cells from height: three rows at 16:9. For h = 900, mItemH = 300
                // and mItemW = 300 * 16 / 9 = 533 with integer division.
                if (mIsTablet) {
                    mItemH = h / 3;
                    mItemW = mItemH * 16 / 9;
                } else {
                    // Phones use two columns at 160:113, the same ratio passed to
                    // addProgramCellView. For w = 720, mItemW = 360 and mItemH = 360 * 113 / 160 =
                    // 254.
                    mItemW = w / 2;
                    mItemH = mItemW * 113 / 160;
                }
                //start the content
                mDataLoad.loadAiringForPredefinedHours(mCurrentSection);
                // remove the listener
                ViewTreeObserver obs = mMosaicLayout.getViewTreeObserver();
                // Without removal, every later layout pass of the mosaic would start another load.
                obs.removeGlobalOnLayoutListener(this);

            }

        });
        Log.i(TAG, "::onCreateView:main view created");

        return v;
    }

    /**
     * Builds one cell with the options DISPLAY_FOOTER_TYPE, DISPLAY_FOOTER_CHANNEL_AND_TIME and
     * DISPLAY_HEADER_TTT, then places it at grid position (posX, posY) spanning colspan by
     * rowspan; big selects the large cell variant and ratio is handed to MosaicLayout.addView.
     */
    private void addProgramCellView(int posX, int posY, int colspan, int rowspan, final TVProgramAiring airing, boolean big, float ratio) {
        ProgramCellView view = ProgramCellView.createInstance(getActivity(), big, EnumSet.of(ProgramCellView.Options.DISPLAY_FOOTER_TYPE, ProgramCellView.Options.DISPLAY_FOOTER_CHANNEL_AND_TIME, ProgramCellView.Options.DISPLAY_HEADER_TTT));

        view.setProgramAiring(airing);
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (clickAvailable) {
                    clickAvailable = false;
                    Intent intent = new Intent(getActivity(), ProgramDetailsPopupActivity.class);
                    intent.putExtra("extraProgramAiring", airing);
                    // Started for a result so that onActivityResult runs when the popup closes and
                    // sets clickAvailable back to true.
                    startActivityForResult(intent, PROGRAM_DETAIL_LAUNCH);
                }
            }
        });
        mMosaicLayout.addView(view, posX, posY, colspan, rowspan, ratio);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result, whatever its request or result code, re-enables cell taps.
        clickAvailable = true;
    }

    /**
     * Callback to receive clicks on the period buttons
     */
    @Override
    public void onPeriodButtonClicked(int selected) {
        // Indices 0 to 3 also send an analytics event through CapptainAgent; any other index only
        // becomes the current period.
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
                break;
        }
        // The old mosaic hides behind the progress bar until the new period's result arrives;
        // mCurrentSection was set first, so results still coming for the previous period are
        // dropped in dataRetieved.
        mMosaicLayout.setVisibility(View.INVISIBLE);
        mLoadingView.setVisibility(View.VISIBLE);
        mNoSelection.setVisibility(View.INVISIBLE);
        // selected equals mCurrentSection here in every branch of the switch.
        mDataLoad.loadAiringForPredefinedHours(selected);
    }

    @Override
    public void dataRetieved(int button, Map<TVChannel, TVProgramAiring> airings) {
        // A result whose button differs from mCurrentSection belongs to a period no longer shown;
        // it is ignored and schedules no reload.
        if (button == mCurrentSection) {
            List<TVProgramAiring> selectedAirings = new ArrayList<TVProgramAiring>();
            for (TVProgramAiring airing : airings.values()) {
                // The first pass keeps airings rated three or two stars or flagged as editorial
                // picks, in the map's iteration order.
                if (airing.editorialRating == TVProgramAiring.EditorialRating.ThreeStars ||
                        airing.editorialRating == TVProgramAiring.EditorialRating.TwoStars ||
                        airing.isEditorialPick) {
                    selectedAirings.add(airing);
                }
            }

            // With fewer than five kept airings, every one-star airing is added as well; with five
            // or more, one-star airings stay out. For 3 picks and 4 one-star airings, the list
            // holds 7.
            if (selectedAirings.size() < 5) {
                for (TVProgramAiring airing : airings.values()) {
                    if (airing.editorialRating == TVProgramAiring.EditorialRating.OneStar) {
                        selectedAirings.add(airing);
                    }
                }
            }

            // An empty selection shows the no-selection text and clears the mosaic. It then
            // returns without calling onLoadFinished, so this result schedules no one-minute
            // reload.
            if (selectedAirings.size() == 0) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mMosaicLayout.setVisibility(View.INVISIBLE);
                        mLoadingView.setVisibility(View.INVISIBLE);
                        mNoSelection.setVisibility(View.VISIBLE);
                        mMosaicLayout.removeAllViews();
                    }
                });

                return;
            }

            // Sorting by start gives chronological order, which the first-match loops below depend
            // on.
            Collections.sort(selectedAirings, new Comparator<TVProgramAiring>() {

                @Override
                public int compare(TVProgramAiring airing1, TVProgramAiring airing2) {
                    return (int) (airing1.start - airing2.start);

                }
            });
            // The top airing becomes the big cell. Four rules are tried in order: a three-star
            // airing running at TimeHelper.tonight(), the earliest three-star, the earliest
            // two-star, then the earliest airing of any kind.
            TVProgramAiring topAiring = null;
            for (TVProgramAiring airing : selectedAirings) {
                long tonight = TimeHelper.tonight();
                // Running means start <= tonight < start + runtime. For start 100 and runtime 50,
                // tonight 120 matches and tonight 150 does not.
                if (airing.start <= tonight && tonight < airing.start + airing.runtime
                        && airing.editorialRating == TVProgramAiring.EditorialRating.ThreeStars) {
                    topAiring = airing; // Three stars airing running at the "tonight" time
                    break;
                }
            }
            if (topAiring == null) {
                for (TVProgramAiring airing : selectedAirings) {
                    if (airing.editorialRating == TVProgramAiring.EditorialRating.ThreeStars) {
                        topAiring = airing; // Take the first chronological three stars
                        break;
                    }
                }
            }
            if (topAiring == null) {
                for (TVProgramAiring airing : selectedAirings) {
                    if (airing.editorialRating == TVProgramAiring.EditorialRating.TwoStars) {
                        topAiring = airing; // Take the first chronological two stars
                        break;
                    }
                }
            }
            if (topAiring == null) {
                // Reached when the list holds no three- or two-star airing, so only picks and
                // one-star airings remain; the list is not empty here because the empty case
                // returned above.
                topAiring = selectedAirings.get(0);
            }

            if (topAiring != null) {
                // Moving the top airing to index 0 leaves the rest in start order. For sorted [A
                // two-star, B three-star, C pick] with nothing three-star running tonight, B is
                // chosen and the list becomes [B, A, C].
                selectedAirings.remove(topAiring);
                selectedAirings.add(0, topAiring);
            }
            onLoadFinished(selectedAirings);
        }
    }

    /**
     * Rebuilds the mosaic from a list whose index 0 is the big cell, then schedules the next
     * reload; runOnUiThread runs the view work at once when called on the UI thread and posts it
     * otherwise.
     */
    public void onLoadFinished(final List<TVProgramAiring> selectedAirings) {
        Log.i(TAG, "::onLoadFinished:");

        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mMosaicLayout.setVisibility(View.VISIBLE);
                mLoadingView.setVisibility(View.INVISIBLE);
                mNoSelection.setVisibility(View.INVISIBLE);
                // Old cells are removed before new ones are added, so each result replaces the
                // mosaic instead of adding to it.
                mMosaicLayout.removeAllViews();

                int nbProgramsDisplayed = 0;
                // Phones
                if (!mIsTablet) {
                    boolean big;
                    boolean vertical;

                    // Phone grid: index 0 fills 2x2 at (0, 0), and later cells go two per row from
                    // row 2, odd indices at x 0 and even ones at x 1. For example, i = 1 goes to
                    // (0, 2), i = 2 to (1, 2) and i = 3 to (0, 3).
                    for (int i = 0; i < selectedAirings.size(); ++i) {
                        big = (i == 0);
                        // The cap is checked before counting, so at most MAX_AIRINGS_TO_SHOW cells
                        // are added.
                        if (nbProgramsDisplayed >= MAX_AIRINGS_TO_SHOW) {
                            break;
                        }
                        nbProgramsDisplayed++;

                        final TVProgramAiring airing = selectedAirings.get(i);
                        int posX;
                        int posY;
                        int colspan;
                        int rowspan;

                        if (big) {
                            posX = 0;
                            posY = 0;
                            colspan = 2;
                            rowspan = 2;
                        } else {
                            vertical = (i % 2 == 0);
                            posX = (vertical ? 1 : 0);
                            posY = 2 + (i - 1) / 2;
                            colspan = 1;
                            rowspan = 1;
                        }
                        addProgramCellView(posX, posY, colspan, rowspan, airing, big, (float) 160 / 113);
                    }
                }
                // Tablets
                else {
                    // With 4 rows, index 0 takes 3x3 at (0, 0) and indices 1 to 3 fill the bottom
                    // row at x 0, 1 and 2.
                    if (mMosaicLayout.getRowCount() == 4) {
                        // Each size check keeps get from reading past the end of a shorter list.
                        if (selectedAirings.size() >= 1 && nbProgramsDisplayed < MAX_AIRINGS_TO_SHOW) {
                            final TVProgramAiring airing = selectedAirings.get(0);
                            addProgramCellView(0, 0, 3, 3, airing, true, (float) 16 / 9);
                            nbProgramsDisplayed++;
                        }
                        if (selectedAirings.size() >= 2 && nbProgramsDisplayed < MAX_AIRINGS_TO_SHOW) {
                            final TVProgramAiring airing = selectedAirings.get(1);
                            addProgramCellView(0, 3, 1, 1, airing, false, (float) 16 / 9);
                            nbProgramsDisplayed++;
                        }
                        if (selectedAirings.size() >= 3 && nbProgramsDisplayed < MAX_AIRINGS_TO_SHOW) {
                            final TVProgramAiring airing = selectedAirings.get(2);
                            addProgramCellView(1, 3, 1, 1, airing, false, (float) 16 / 9);
                            nbProgramsDisplayed++;
                        }
                        if (selectedAirings.size() >= 4 && nbProgramsDisplayed < MAX_AIRINGS_TO_SHOW) {
                            final TVProgramAiring airing = selectedAirings.get(3);
                            addProgramCellView(2, 3, 1, 1, airing, false, (float) 16 / 9);
                            nbProgramsDisplayed++;
                        }

                        // From index 4, cells fill columns from x 3 downward, four per column: i =
                        // 4 goes to (3, 0), i = 7 to (3, 3) and i = 8 to (4, 0). The counter rises
                        // in the loop header together with i.
                        for (int i = 4; i < selectedAirings.size() && nbProgramsDisplayed < MAX_AIRINGS_TO_SHOW; ++i, ++nbProgramsDisplayed) {
                            final TVProgramAiring airing = selectedAirings.get(i);
                            addProgramCellView((i - 4) / 4 + 3, (i - 4) % 4, 1, 1, airing, false, (float) 16 / 9);
                        }
                    } else if (mMosaicLayout.getRowCount() == 3) {
                        // With 3 rows, the big cell is 2x2 and indices 1 and 2 fill row 2 at x 0
                        // and 1.
                        if (selectedAirings.size() >= 1 && nbProgramsDisplayed < MAX_AIRINGS_TO_SHOW) {
                            final TVProgramAiring airing = selectedAirings.get(0);
                            addProgramCellView(0, 0, 2, 2, airing, true, (float) 16 / 9);
                            nbProgramsDisplayed++;
                        }
                        if (selectedAirings.size() >= 2 && nbProgramsDisplayed < MAX_AIRINGS_TO_SHOW) {
                            final TVProgramAiring airing = selectedAirings.get(1);
                            addProgramCellView(0, 2, 1, 1, airing, false, (float) 16 / 9);
                            nbProgramsDisplayed++;
                        }
                        if (selectedAirings.size() >= 3 && nbProgramsDisplayed < MAX_AIRINGS_TO_SHOW) {
                            final TVProgramAiring airing = selectedAirings.get(2);
                            addProgramCellView(1, 2, 1, 1, airing, false, (float) 16 / 9);
                            nbProgramsDisplayed++;
                        }

                        // From index 3, cells fill three per column from x 2: i = 3 goes to (2,
                        // 0), i = 5 to (2, 2) and i = 6 to (3, 0).
                        for (int i = 3; i < selectedAirings.size() && nbProgramsDisplayed < MAX_AIRINGS_TO_SHOW; ++i, ++nbProgramsDisplayed) {
                            final TVProgramAiring airing = selectedAirings.get(i);
                            addProgramCellView((i - 3) / 3 + 2, (i - 3) % 3, 1, 1, airing, false, (float) 16 / 9);
                        }
                    }
                }
            }
        });
        // Reload the current section in one minute
        mHandler.removeCallbacksAndMessages(null);
        // Pending callbacks were cleared just before, so only one reload waits at a time; because
        // each finished load posts again, the section refreshes about once a minute while results
        // keep arriving.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // mCurrentSection is read when the reload runs, so a period chosen in the meantime
                // is the one reloaded.
                mDataLoad.loadAiringForPredefinedHours(mCurrentSection);
            }
        }, 60000L);
    }

    @Override
    public void onResume() {
        super.onResume();
        mDataLoad.setMyListener(this);
        // Once the first layout pass has started loading, each resume reloads the current section.
        // A finished load then schedules the one-minute reload again.
        if (mItemW != 0) {
            mDataLoad.loadAiringForPredefinedHours(mCurrentSection);
        }
        // Reports the screen to CapptainAgent under the activity_selection string on each resume.
        CapptainAgent.getInstance(getActivity()).startActivity(getActivity(), getResources().getString(R.string.activity_selection), null);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clears the shared retriever and drops the pending one-minute reload, so no timed load
        // starts while stopped; onResume starts loading again.
        mDataLoad.clear();
        mHandler.removeCallbacksAndMessages(null);
    }

}
