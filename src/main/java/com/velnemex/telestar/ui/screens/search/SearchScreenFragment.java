/*
 * A search screen shows results for a query in three grids: channels, program airings and series.
 * onCreateView sizes each grid from its laid-out height and gives it an adapter through one-shot
 * global layout listeners; on tablets it first splits the scroll view's height between the three
 * sections. searchString shows the progress views, runs TVSearch against the active channel lineup
 * and posts the result to onSearchDone through mHandler. onSearchDone waits until all three
 * adapters exist, then fills each grid or shows its no-result label. The search action of the text
 * field starts a new search in the same way.
 */
package com.velnemex.telestar.ui.screens.search;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velnemex.telestar.R;
import com.velnemex.telestar.model.Callbacks;
import com.velnemex.telestar.model.TVChannel;
import com.velnemex.telestar.model.TVChannelLineup;
import com.velnemex.telestar.model.TVProgramAiring;
import com.velnemex.telestar.model.TVSearch;
import com.velnemex.telestar.model.TVSeries;
import com.velnemex.telestar.ui.core.FontManager;
import com.velnemex.telestar.ui.core.ScreenFragment;
import com.velnemex.telestar.ui.popups.ProgramDetailsPopupActivity;
import com.velnemex.telestar.ui.screens.tvshow.TVShowDetailsPopupActivity;
import com.velnemex.telestar.ui.screens.tvshow.TVShowGridAdapter;
import com.jess.ui.TwoWayAdapterView;
import com.jess.ui.TwoWayGridView;

public class SearchScreenFragment extends ScreenFragment {
    private static final String TAG = "SearchScreenFragment";

    private EditText mEditTextSearch;

    private TwoWayGridView mChannelsGridView;
    private TwoWayGridView mAiringsGridView;
    private TwoWayGridView mSeriesGridView;

    /**
     * Progress views that replace the grids while a search runs; showProgressBars shows them and
     * onSearchDone hides them.
     */
    private View mAiringsLoadingView;
    private View mChannelsLoadingView;
    private View mSeriesLoadingView;

    private Handler mHandler;
    /**
     * No-result labels, one per section, shown by onSearchDone when a section has nothing to
     * display.
     */
    private TextView noChannels;
    private TextView noPrograms;
    private TextView noSeries;

    public SearchScreenFragment() {
        // The Handler is bound to the looper of the thread that constructs the fragment, and all
        // view updates from searches are posted through it.
        mHandler = new Handler();
    }

    /**
     * Queries shorter than three characters are ignored: no progress views and no change to shown
     * results. For example "ab" does nothing, while "abc" starts a search.
     */
    private void searchString(final String stringToSearch) {
        if (stringToSearch.length() >= 3) {
            // Progress views are shown through a post, so they appear on the handler's thread
            // before the later posted onSearchDone.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    showProgressBars();
                }
            });

            // The callback posts the result through mHandler rather than touching views itself, so
            // the grids are only changed on the handler's thread whatever thread delivers the
            // result.
            TVSearch.results(stringToSearch, TVChannelLineup.activeInstance(), new Callbacks.SearchCallback() {
                @Override
                public void run(final TVSearch.Result result) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onSearchDone(stringToSearch, result);
                        }
                    });
                }
            });
        }
    }

    /**
     * The query is stored under "stringToSearch", which onCreateView reads both to fill the text
     * field and to start the first search.
     */
    public static SearchScreenFragment newInstance(String stringToSearch) {
        SearchScreenFragment myFragment = new SearchScreenFragment();

        Bundle args = new Bundle();
        args.putString("stringToSearch", stringToSearch);
        myFragment.setArguments(args);

        Log.d(TAG, "stringToSearch = " + stringToSearch);

        return myFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "::onCreateView:creating main view");

        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_screen_search, container, false);

        // Configure the font
        FontManager.getInstance().setFont(rootView, R.id.textViewScreenTitle, 3);

        mEditTextSearch = (EditText) rootView.findViewById(R.id.editTextSearch);
        FontManager.getInstance().setFont(mEditTextSearch, 2);
        // getArguments() is dereferenced directly, so the fragment needs arguments, as newInstance
        // provides.
        mEditTextSearch.setText(getArguments().getString("stringToSearch"));
        mEditTextSearch.setOnEditorActionListener(mNewSearchListener);

        mChannelsGridView = (TwoWayGridView) rootView.findViewById(R.id.channelsGridView);
        mAiringsGridView = (TwoWayGridView) rootView.findViewById(R.id.airingsGridView);
        mSeriesGridView = (TwoWayGridView) rootView.findViewById(R.id.seriesGridView);

        mChannelsLoadingView = rootView.findViewById(R.id.channelsProgressBar);
        mAiringsLoadingView = rootView.findViewById(R.id.airingsProgressBar);
        mSeriesLoadingView = rootView.findViewById(R.id.seriesProgressBar);

        noChannels = (TextView) rootView.findViewById(R.id.channelsNoResult);
        noPrograms = (TextView) rootView.findViewById(R.id.airingsNoResult);
        noSeries = (TextView) rootView.findViewById(R.id.seriesNoResult);

        FontManager.getInstance().setFont(rootView, R.id.channelsNoResult, 3);
        FontManager.getInstance().setFont(rootView, R.id.airingsNoResult, 3);
        FontManager.getInstance().setFont(rootView, R.id.seriesNoResult, 3);

        // Tablets set the section heights in code before sizing the grids; phones size the grids
        // from the layout's own heights.
        if (mIsTablet) {

            // Split the screen height between the three result sections
            final ScrollView sv = (ScrollView) rootView.findViewById(R.id.layoutScreenContent);
            final RelativeLayout layoutChannels = (RelativeLayout) rootView.findViewById(R.id.layoutChannels);
            final RelativeLayout layoutAirings = (RelativeLayout) rootView.findViewById(R.id.layoutAirings);
            final RelativeLayout layoutSeries = (RelativeLayout) rootView.findViewById(R.id.layoutSeries);

            // Posted so the scroll view has been laid out and getHeight() returns its real height
            // rather than zero.
            sv.post(new Runnable() {
                @Override
                public void run() {
                    // Height is split into eighths in a 2:3:3 ratio. For an 805 px scroll view,
                    // weight is 100, giving 200, 300 and 300 px; integer division leaves the 5 px
                    // remainder unused.
                    int weight = sv.getHeight() / 8;
                    layoutChannels.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, weight * 2));
                    layoutAirings.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, weight * 3));
                    layoutSeries.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, weight * 3));

                    // The grids' heights change with the new section params, so their adapters are
                    // created only on the next layout pass, from the height at that point.
                    ViewTreeObserver vto = mAiringsGridView.getViewTreeObserver();
                    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            Log.e(TAG, "::onCreateView:Airings");

                            int height = mAiringsGridView.getHeight();
                            // Airing cells are 16:9: a 270 px tall grid gives 480 px wide cells.
                            int width = height * 16 / 9;
                            mAiringsGridView.setAdapter(new AiringsSearchAdapter(getActivity(), width, height));

                            ViewTreeObserver obs = mAiringsGridView.getViewTreeObserver();
                            // Removing the listener creates the adapter only once; a later layout
                            // would otherwise replace it and drop results already added.
                            obs.removeGlobalOnLayoutListener(this);
                        }
                    });

                    vto = mChannelsGridView.getViewTreeObserver();
                    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            Log.e(TAG, "::onCreateView:Channels");

                            int height = mChannelsGridView.getHeight();
                            // Channel cells use the same 16:9 ratio as airing cells.
                            int width = height * 16 / 9;

                            mChannelsGridView.setAdapter(new ChannelsSearchAdapter(getActivity(), width, height));

                            ViewTreeObserver obs = mChannelsGridView.getViewTreeObserver();
                            obs.removeGlobalOnLayoutListener(this);
                        }
                    });

                    vto = mSeriesGridView.getViewTreeObserver();
                    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            Log.e(TAG, "::onCreateView:Series");

                            int height = mSeriesGridView.getHeight();
                            // Series cells are square, as tall as the grid.
                            int width = height;

                            Log.i(TAG, "::onGlobalLayout:" + width + "x" + height);

                            mSeriesGridView.setAdapter(new TVShowGridAdapter(getActivity(), width, height));

                            ViewTreeObserver obs = mSeriesGridView.getViewTreeObserver();
                            obs.removeGlobalOnLayoutListener(this);
                        }
                    });
                }
            });

        } else if (!mIsTablet) {
            ViewTreeObserver vto = mAiringsGridView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Log.e(TAG, "::onCreateView:Airings");

                    int height = mAiringsGridView.getHeight();
                    // Phone cells use a 160:113 ratio: a 226 px tall grid gives 320 px wide cells.
                    int width = height * 160 / 113;
                    mAiringsGridView.setAdapter(new AiringsSearchAdapter(getActivity(), width, height));

                    ViewTreeObserver obs = mAiringsGridView.getViewTreeObserver();
                    // One-shot, as on tablets, so results added to the adapter are not lost to a
                    // new adapter on a later layout.
                    obs.removeGlobalOnLayoutListener(this);
                }
            });

            vto = mChannelsGridView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Log.e(TAG, "::onCreateView:Channels");

                    int height = mChannelsGridView.getHeight();
                    int width = height * 160 / 113;

                    mChannelsGridView.setAdapter(new ChannelsSearchAdapter(getActivity(), width, height));

                    ViewTreeObserver obs = mChannelsGridView.getViewTreeObserver();
                    obs.removeGlobalOnLayoutListener(this);
                }
            });

            vto = mSeriesGridView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Log.e(TAG, "::onCreateView:Series");

                    int height = mSeriesGridView.getHeight();
                    int width = height;

                    Log.i(TAG, "::onGlobalLayout:" + width + "x" + height);

                    mSeriesGridView.setAdapter(new TVShowGridAdapter(getActivity(), width, height));

                    ViewTreeObserver obs = mSeriesGridView.getViewTreeObserver();
                    obs.removeGlobalOnLayoutListener(this);
                }
            });
        }

        // A tap on a series opens its details popup with the series as the "extraSerie" extra; a
        // null item is ignored.
        mSeriesGridView.setOnItemClickListener(new TwoWayAdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(TwoWayAdapterView<?> adapterView, View view, int position, long id) {
                TVSeries serie = (TVSeries) mSeriesGridView.getAdapter().getItem(position);
                if (serie != null) {
                    Intent intent = new Intent(getActivity(), TVShowDetailsPopupActivity.class);
                    intent.putExtra("extraSerie", serie);
                    startActivity(intent);
                }
            }
        });

        FontManager.getInstance().setFont(rootView, R.id.textViewTitleChannels, 2);
        FontManager.getInstance().setFont(rootView, R.id.textViewTitleAirings, 2);
        FontManager.getInstance().setFont(rootView, R.id.textViewTitleSeries, 2);

        mAiringsGridView.setOnItemClickListener(new TwoWayAdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(TwoWayAdapterView<?> parent, View view, int position, long id) {
                // The cast holds because this grid only ever receives an AiringsSearchAdapter in
                // this class.
                AiringsSearchAdapter adapter = (AiringsSearchAdapter) mAiringsGridView.getAdapter();
                TVProgramAiring airing = adapter.getItem(position);
                if (airing != null) {
                    Intent intent = new Intent(getActivity(), ProgramDetailsPopupActivity.class);
                    intent.putExtra("extraProgramAiring", airing);
                    startActivity(intent);
                }
            }
        });

        // The first search starts from the argument; a null argument starts none, and under three
        // characters searchString ignores it.
        String search = getArguments().getString("stringToSearch");
        if (search != null) {
            Log.e(TAG, "starting to search " + search);
            searchString(search);
        }

        Log.i(TAG, "::onCreateView:main view created");

        return rootView;
    }

    /**
     * The grids and no-result labels are hidden while the progress views show, so stale results or
     * labels from an earlier search are not visible during a new one.
     */
    private void showProgressBars() {
        mChannelsGridView.setVisibility(View.INVISIBLE);
        mAiringsGridView.setVisibility(View.INVISIBLE);
        mSeriesGridView.setVisibility(View.INVISIBLE);

        noChannels.setVisibility(View.INVISIBLE);
        noPrograms.setVisibility(View.INVISIBLE);
        noSeries.setVisibility(View.INVISIBLE);

        mChannelsLoadingView.setVisibility(View.VISIBLE);
        mAiringsLoadingView.setVisibility(View.VISIBLE);
        mSeriesLoadingView.setVisibility(View.VISIBLE);
    }

    /**
     * Waits for all three grid adapters to exist, which only happens after each grid's first layout
     * pass. Runs on the Handler's thread.
     */
    public void onSearchDone(final String stringToSearch, final TVSearch.Result result) {
        // A null result skips the wait below, since the null branch only changes view visibility
        // and needs no adapter.
        Log.i(TAG, "::onSearchDone:" + stringToSearch);

        // Grids not laid out yet: run again after the next layout pass has set their adapters.
        if (result != null && (mChannelsGridView.getAdapter() == null || mAiringsGridView.getAdapter() == null
                || mSeriesGridView.getAdapter() == null)) {
            // The wait listens only on the series grid; on its next layout it reruns this method,
            // which registers again if any adapter is still missing.
            mSeriesGridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removed first so each registration triggers at most one rerun.
                    mSeriesGridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    // Posting defers the recheck until the current layout dispatch ends, so
                    // listeners in the same pass can set their adapters first.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onSearchDone(stringToSearch, result);
                        }
                    });
                }
            });
            return;
        }

        // Progress views are hidden in both branches, whether results arrived or not.
        mChannelsLoadingView.setVisibility(View.INVISIBLE);
        mAiringsLoadingView.setVisibility(View.INVISIBLE);
        mSeriesLoadingView.setVisibility(View.INVISIBLE);

        // With no result every section shows its no-result label; the grids stay invisible from
        // showProgressBars.
        if (result == null) {
            noChannels.setVisibility(View.VISIBLE);
            noSeries.setVisibility(View.VISIBLE);
            noPrograms.setVisibility(View.VISIBLE);
        } else {

            // Each section is handled on its own: a non-empty list makes the grid visible and
            // refills it, an empty one shows only the label and leaves the grid invisible.
            if (result.channels.size() >= 1) {
                mChannelsGridView.setVisibility(View.VISIBLE);
                ChannelsSearchAdapter adapter = (ChannelsSearchAdapter) mChannelsGridView.getAdapter();
                // Clearing first makes a new search replace the previous items instead of
                // appending to them.
                adapter.clear();
                for (TVChannel channel : result.channels) {
                    Log.i(TAG, "::Search:" + channel);

                    adapter.add(channel);
                }
            } else {
                noChannels.setVisibility(View.VISIBLE);
            }

            if (result.airings.size() >= 1) {
                AiringsSearchAdapter adapter = (AiringsSearchAdapter) mAiringsGridView.getAdapter();
                // Same replace-then-fill order as channels; making the grid visible before or
                // after clearing has no effect on the items shown.
                adapter.clear();
                mAiringsGridView.setVisibility(View.VISIBLE);
                for (TVProgramAiring airing : result.airings) {
                    Log.i(TAG, "::Search:" + airing);
                    adapter.add(airing);
                }
            } else {
                noPrograms.setVisibility(View.VISIBLE);
            }

            if (result.series.size() >= 1) {
                mSeriesGridView.setVisibility(View.VISIBLE);
                TVShowGridAdapter adapter = (TVShowGridAdapter) mSeriesGridView.getAdapter();
                // Series are refilled the same way, through the adapter created by the series
                // grid's layout listener.
                adapter.clear();
                for (TVSeries serie : result.series) {
                    Log.i(TAG, "::Search:" + serie);
                    adapter.add(serie);
                }
            } else {
                noSeries.setVisibility(View.VISIBLE);
            }
        }
    }

    // Search from editor
    private TextView.OnEditorActionListener mNewSearchListener = new TextView.OnEditorActionListener() {

        // Only the IME search action is handled; any other action returns false so the field's
        // default handling still applies.
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;

            if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                // Hiding keyboard
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden before searching so the result grids are not covered by
                // it.
                imm.hideSoftInputFromWindow(mEditTextSearch.getWindowToken(), 0);

                // The text is sent through the same three-character rule; a shorter entry hides
                // the keyboard but leaves the current results as they were.
                String stringToSearch = v.getText().toString();
                searchString(stringToSearch);

                handled = true;
            }
            return handled;
        }
    };
}
