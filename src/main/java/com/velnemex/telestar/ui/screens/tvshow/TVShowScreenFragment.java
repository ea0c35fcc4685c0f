/*
 * Shows TV series as square cells in a two-way grid and opens a details popup for a tapped series
 * or for a series ID handed over by MainActivity. Data loading starts only after the grid's first
 * layout, because cell size depends on the measured grid and the adapter must exist before
 * onLoadFinished casts it. A load result fills allSeries and, once, builds a button per genre;
 * those buttons and allGenreButton rebuild the grid from allSeries. numGridRowMax and
 * numGridColumnMax hold the unfiltered grid size so a filter can restore it.
 */
package com.velnemex.telestar.ui.screens.tvshow;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;

import com.velnemex.telestar.R;
import com.velnemex.telestar.model.Callbacks;
import com.velnemex.telestar.model.TVSeries;
import com.velnemex.telestar.ui.MainActivity;
import com.velnemex.telestar.ui.core.FontManager;
import com.velnemex.telestar.ui.core.ScreenFragment;
import com.jess.ui.TwoWayAbsListView;
import com.jess.ui.TwoWayAdapterView;
import com.jess.ui.TwoWayGridView;
import com.ubikod.capptain.android.sdk.CapptainAgent;

import java.util.ArrayList;
import java.util.List;

public class TVShowScreenFragment extends ScreenFragment implements LoaderManager.LoaderCallbacks<TVShowLoadingData> {

	private static final String TAG = "TVShowScreenFragment";
	/**
	 * Request code for the details popup; onActivityResult ignores it and re-enables clicks for
	 * any result.
	 */
	private static final int PROGRAM_DETAIL_LAUNCH = 1;
	private TwoWayGridView mGridView;
	private View mLoadingView;
	private LinearLayout mButtonview;
	private Button allGenreButton;
	/**
	 * Latest loaded series; replaced on each load result and read by every genre button.
	 */
	private List<TVSeries> allSeries;
	private int numGridColumnMax;
	private int numGridRowMax;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_screen_tvshow, container, false);
		FontManager.getInstance().setFont((ViewGroup) v, R.id.textViewScreenTitle, 3);
		mGridView = (TwoWayGridView) v.findViewById(R.id.gridView);
		mLoadingView = v.findViewById(R.id.progressBar);
		mButtonview = (LinearLayout) v.findViewById(R.id.layoutFilterSeries);
		mGridView.setVisibility(View.INVISIBLE);
		mLoadingView.setVisibility(View.VISIBLE);

		allGenreButton = (Button) v.findViewById(R.id.buttonAlltypes);
		mGridView.setOnItemClickListener(new TwoWayAdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(TwoWayAdapterView<?> adapterView, View view, int position, long id) {
				TVSeries serie = (TVSeries) mGridView.getAdapter().getItem(position);
				if (serie != null) {
					// Blocks further taps until the popup returns, so fast repeated taps cannot
					// stack several popups.
					mGridView.setClickable(false);
					Intent intent = new Intent(getActivity(), TVShowDetailsPopupActivity.class);
					intent.putExtra("extraSerie", serie);
					startActivityForResult(intent, PROGRAM_DETAIL_LAUNCH);
				}
			}
		});

		// initialize grid view once dimensions are known
		ViewTreeObserver vto = mGridView.getViewTreeObserver();
		// Width and height are zero before layout, so sizing waits for the first layout pass; the
		// listener removes itself so it runs once.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				int w = mGridView.getWidth();
				int h = mGridView.getHeight();
				int itemW, itemH;
				if (mIsTablet) {
					// Tablets fit numRows square cells into the height, phones three cells across
					// the width; e.g. height 600 with 3 rows gives 200px cells.
					itemW = itemH = h / mGridView.getNumRows();
				} else {
					itemW = itemH = w / 3;
				}
				// The adapter is installed before the loader starts because onLoadFinished and
				// onLoaderReset cast getAdapter() without a null check.
				mGridView.setAdapter(new TVShowGridAdapter(getActivity(), itemW, itemH));

				// initialize data loader
				getLoaderManager().initLoader(0, getArguments(), TVShowScreenFragment.this);

				ViewTreeObserver obs = mGridView.getViewTreeObserver();
				obs.removeGlobalOnLayoutListener(this);
			}
		});
		// Runs both at creation and in onResume; the ID is cleared after one use so the popup
		// opens only once.
		deeplinkPopUp();
		return v;
	}

	private void deeplinkPopUp() {
		// managing pop up asked from link
		if (((MainActivity) getActivity()).getmSerieID() != null) {
			try {
				// A non-numeric ID is only logged, and the stored ID is cleared either way.
				int serieIDrequested = Integer.parseInt(((MainActivity) getActivity()).getmSerieID());
				// The series arrives through the callback; this popup uses startActivity, so it
				// does not touch the grid click lock.
				TVSeries.selectSerie(serieIDrequested, new Callbacks.SerieCallback() {
					@Override
					public void run(TVSeries serie) {
						if (serie != null) {
							Intent intent = new Intent(getActivity(), TVShowDetailsPopupActivity.class);
							intent.putExtra("extraSerie", serie);
							startActivity(intent);
						}
					}
				});
			} catch (NumberFormatException ne) {
				Log.e(TAG, ((MainActivity) getActivity()).getmSerieID() + " is not valid serie ID (type 75010740)");
			}
			((MainActivity) getActivity()).setmSerieID(null);
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		mGridView.setClickable(true);
	}

	@Override
	public Loader<TVShowLoadingData> onCreateLoader(int id, Bundle bundle) {
		return new TVShowLoader(getActivity());
	}

	@Override
	public void onLoadFinished(Loader<TVShowLoadingData> loader, TVShowLoadingData listObject) {

		TVShowGridAdapter adapter = (TVShowGridAdapter) mGridView.getAdapter();
		if (listObject != null) {
			// Rebuilt even when the result is empty, so filters always work on the latest load.
			allSeries = new ArrayList<TVSeries>(listObject.sizeSeriesList());
			if (listObject.sizeSeriesList() != 0) {
				mGridView.setVisibility(View.VISIBLE);
				mLoadingView.setVisibility(View.INVISIBLE);

				for (TVSeries serie : listObject.getSeriesList()) {
					Log.d(TAG, "new serie: " + serie);
					allSeries.add(serie);
				}
				// Fills only an empty adapter, so a redelivered result does not duplicate cells.
				if (adapter.getCount() == 0) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						adapter.addAll(allSeries);
					} else {
						for (int i = 0; i < allSeries.size(); i++) {
							adapter.add(allSeries.get(i));
						}
					}
				}
			} else {
				Log.e(TAG, "No series detected");
			}
			if (listObject.sizeGenreList() != 0) {
				/**
				 * Apply default settings for each genre button and do not create buttons again on orientation changes
				 */
				if (mButtonview.getChildCount() == 1) {
					// Captured before any filter shrinks the grid, so these are the layout's own
					// dimensions.
					numGridColumnMax = mGridView.getNumColums();
					numGridRowMax = mGridView.getNumRows();
					allGenreButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							/**
							 * Default setting for high size serie cardinal, need to reset grid view size for display
							 * on the same screen
							 */
							updateGrid(numGridRowMax, numGridColumnMax);
							// updateGrid has just installed a new empty adapter, so this fills it
							// rather than appending.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
								((TVShowGridAdapter) mGridView.getAdapter()).addAll(allSeries);
							} else {
								for (int i = 0; i < allSeries.size(); i++) {
									((TVShowGridAdapter) mGridView.getAdapter()).add(allSeries.get(i));
								}
							}
							// Reset all buttons to default colors
							for (int i = 0; i < mButtonview.getChildCount(); i++) {
								if (mButtonview.getChildAt(i) != null) {
									((Button) mButtonview.getChildAt(i)).setTextColor(getResources().getColor(R.color.white));
									((Button) mButtonview.getChildAt(i)).setBackgroundColor(getResources().getColor(R.color.gray_light));
								}
							}
							// Update this button color on click
							((Button) v).setTextColor(getResources().getColor(R.color.gray_light));
							v.setBackgroundColor(getResources().getColor(R.color.white));
						}
					});
					// One LayoutParams instance is shared by all genre buttons.
					TwoWayAbsListView.LayoutParams lp = new TwoWayAbsListView.LayoutParams(
							TwoWayAbsListView.LayoutParams.WRAP_CONTENT, TwoWayAbsListView.LayoutParams.MATCH_PARENT);
					for (String current : listObject.getGenreList()) {
						Button alpha = new Button(getActivity().getApplicationContext());
						alpha.setLayoutParams(lp);
						// Drops the first and last character of the genre string and uppercases
						// the rest; a 7-character genre shows its middle 5.
						alpha.setText(current.substring(1, current.length() - 1).toUpperCase());
						alpha.setTextColor(getResources().getColor(R.color.white));
						// getTextSize is in pixels; dividing by scaledDensity gives sp, so e.g.
						// 42px at density 3 becomes 14sp, matching allGenreButton.
						alpha.setTextSize(TypedValue.COMPLEX_UNIT_SP,
								allGenreButton.getTextSize()/getResources().getDisplayMetrics().scaledDensity);
						alpha.setBackgroundColor(getResources().getColor(R.color.gray_light));
						alpha.setVisibility(View.VISIBLE);
						alpha.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {

								List<TVSeries> seriesListBuffer = new ArrayList<TVSeries>();
								// Check/update views clicked and non-clicked with color codes
								if (v != null) {

									for (int i = 0; i < mButtonview.getChildCount(); i++) {
										if (mButtonview.getChildAt(i) != null) {
											((Button) mButtonview.getChildAt(i)).setTextColor(getResources()
													.getColor(R.color.white));
											mButtonview.getChildAt(i).setBackgroundColor(
													getResources().getColor(R.color.gray_light));
										}
									}
									((Button) v).setTextColor(getResources().getColor(R.color.gray_light));
									v.setBackgroundColor(getResources().getColor(R.color.white));
									// The label is uppercase, so it is lowercased before testing
									// each series' tag with contains.
									String currentGenre = ((Button) v).getText().toString();
									// Collect the series of the selected genre
									for (TVSeries serie : allSeries) {
										if (serie != null) {
											if (serie.tag != null) {
												if (serie.tag.contains(currentGenre.toLowerCase())) {
													seriesListBuffer.add(serie);
												}
											}
										}
									}
									// Check the new grid size for display
									if (seriesListBuffer.size() < 11) {
										// Grid shrinks with the match count: under 11 gives 2x2,
										// 11 to 21 gives 3x3, 22 to 30 gives 4 rows by 3 columns,
										// 31 or more restores the original size; e.g. 15 matches
										// gives 3x3.
										updateGrid(2, 2);
									} else if (seriesListBuffer.size() < 22) {
										updateGrid(3, 3);
									} else if (seriesListBuffer.size() < 31) {
										updateGrid(4, 3);
									} else {
										updateGrid(numGridRowMax, numGridColumnMax);

									}
									// Load new grid content
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
										((TVShowGridAdapter) mGridView.getAdapter()).addAll(seriesListBuffer);
									} else {
										for (int i = 0; i < seriesListBuffer.size(); i++) {
											((TVShowGridAdapter) mGridView.getAdapter()).add(seriesListBuffer.get(i));
										}
									}
								}
							}
						});
						mButtonview.addView(alpha);
					}
				}
			} else {
				Log.e(TAG, "No series categories detected");
			}
		} else {
			Log.e(TAG, "Error in series parsing: listObject == null");
		}
	}

	@Override
	public void onLoaderReset(Loader<TVShowLoadingData> loader) {
		// Empties the grid on loader reset; allSeries keeps its items.
		TVShowGridAdapter adapter = (TVShowGridAdapter) mGridView.getAdapter();
		adapter.clear();
	}

	/**
	 * Uses the row count on tablets and the column count on phones, ignoring the other; e.g. width
	 * 900 with 3 columns gives 300px cells. It swaps in a new empty adapter, so every caller must
	 * refill it.
	 */
	public void updateGrid(int row, int column) {
		int w = mGridView.getWidth();
		int h = mGridView.getHeight();
		int itemW, itemH;
		if (mIsTablet) {
			itemW = itemH = h / row;
			mGridView.setNumRows(row);
		} else {
			itemW = itemH = w / column;
			mGridView.setNumColumns(column);
		}
		mGridView.setAdapter(new TVShowGridAdapter(getActivity(), itemW, itemH));
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reports this screen to the Capptain agent under the activity_series string on every
		// resume.
		CapptainAgent.getInstance(getActivity())
				.startActivity(getActivity(), getResources().getString(R.string.activity_series), null);
		deeplinkPopUp();
	}

	@Override
	public void onDestroy() {
		// Clears any pending series ID so a later instance does not reopen its popup.
		super.onDestroy();
		((MainActivity) getActivity()).setmSerieID(null);

	}

}
