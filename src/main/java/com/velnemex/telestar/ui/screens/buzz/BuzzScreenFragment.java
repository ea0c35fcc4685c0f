/*
 * Shows the programs with the highest Twitter buzz counts as a mosaic of ProgramCellView tiles and
 * refreshes them every minute while the fragment is started. The mosaic's first layout pass sizes
 * the items and starts a BuzzDataAsyncTask. Its callback filters and sorts the counts and hands
 * the list to onLoadFinished. onLoadFinished rebuilds the mosaic on the UI thread and posts
 * mRefreshRunnable to start the next task a minute later. onStop breaks this loop by removing the
 * posted runnable and cancelling the task, and onStart starts it again.
 */
package com.velnemex.telestar.ui.screens.buzz;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.velnemex.telestar.R;
import com.velnemex.telestar.TelestarApplication;
import com.velnemex.telestar.model.Callbacks;
import com.velnemex.telestar.model.TVChannelLineup;
import com.velnemex.telestar.model.TVProgramAiring;
import com.velnemex.telestar.model.TVProgramAiringExtended;
import com.velnemex.telestar.ui.components.MosaicLayout;
import com.velnemex.telestar.ui.components.ProgramCellView;
import com.velnemex.telestar.ui.core.FontManager;
import com.velnemex.telestar.ui.core.ScreenFragment;
import com.velnemex.telestar.ui.popups.ProgramDetailsPopupActivity;
import com.ubikod.capptain.android.sdk.CapptainAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Map;

public class BuzzScreenFragment extends ScreenFragment {

	private static final String TAG = "BuzzScreenFragment";
	
	/**
	 * Request code passed to startActivityForResult when a tile opens the details popup.
	 */
	private static final int PROGRAM_DETAIL_LAUNCH = 1;

	private int mItemH;
	private int mItemW;
	private View mLoadingView;
	private BuzzDataAsyncTask mBuzzDataAT;
	private MosaicLayout mMosaicLayout;
	private TextView noBuzz;
	
	/**
	 * Cleared when a tile launches the details popup and set again in onActivityResult, so rapid
	 * taps open one popup at a time.
	 */
	private boolean clickAvailable = true;

	/**
	 * Posted by onLoadFinished a minute after each load. It builds a new task each time because an
	 * AsyncTask instance can be executed only once.
	 */
	private final Runnable mRefreshRunnable = new Runnable() {
		@Override
		public void run() 
		{
			mBuzzDataAT = new BuzzDataAsyncTask();
			mBuzzDataAT.execute();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(TAG, "::onCreateView:creating main view");
		View v = inflater.inflate(R.layout.fragment_screen_buzz, container, false);
		FontManager.getInstance().setFont((ViewGroup) v, R.id.textViewScreenTitle, 3);
		
		noBuzz = (TextView) v.findViewById(R.id.noBuzz);
		noBuzz.setVisibility(View.GONE);
		mMosaicLayout = (MosaicLayout) v.findViewById(R.id.layoutMosaic);
		mLoadingView = v.findViewById(R.id.progressBar);
		// The mosaic stays hidden behind the progress bar until the first load result arrives.
		mMosaicLayout.setVisibility(View.INVISIBLE);
		mLoadingView.setVisibility(View.VISIBLE);
		// Item sizes and the first load wait for the first layout pass, when the mosaic's width
		// and height are known.
		ViewTreeObserver vto = mMosaicLayout.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() 
		{
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() 
			{
				int w = mMosaicLayout.getWidth();
				int h = mMosaicLayout.getHeight();
				// Tablet items are a third of the mosaic height at 16:9: with integer division,
				// height 600 gives mItemH 200 and mItemW 355. Phone items are half the width at
				// 160:113: width 720 gives mItemW 360 and mItemH 254.
				if (mIsTablet)
				{
					mItemH = h / 3;
					mItemW = mItemH * 16 / 9;
				}
				else
				{
					mItemW = w / 2;
					mItemH = (mItemW * 113) / 160;
				}
				mBuzzDataAT = new BuzzDataAsyncTask();
				mBuzzDataAT.execute();

				ViewTreeObserver obs = mMosaicLayout.getViewTreeObserver(); 
				// Removing the listener makes this run once; otherwise every later layout pass
				// would start another load.
				obs.removeGlobalOnLayoutListener(this);
			}
		});
		Log.i(TAG, "::onCreateView:main view created");
		return v;
	}

	//Make cell in different size in tablet
	private void addProgramCellView(int col, int row, int width, int height, final TVProgramAiring airing, boolean big, float ratio) 
	{
		// big is true only for the first, spanning tile placed by onLoadFinished.
		ProgramCellView  view = ProgramCellView.createInstance(getActivity(), big,
				EnumSet.of(ProgramCellView.Options.DISPLAY_FOOTER_TYPE, ProgramCellView.Options.DISPLAY_FOOTER_CHANNEL_AND_TIME, ProgramCellView.Options.DISPLAY_HEADER_TWITTER));
		view.setProgramAiring(airing);
		view.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				if(clickAvailable)
				{
					clickAvailable = false;
					/*Start program details activity*/
					Intent intent = new Intent(getActivity(), ProgramDetailsPopupActivity.class);
					intent.putExtra("extraProgramAiring", airing);
					startActivityForResult(intent,PROGRAM_DETAIL_LAUNCH);	
				}
			}
		});
		// col and row place the tile, and width and height are spans in the same grid units. ratio
		// is 16:9 on tablets and 160:113 on phones, matching the item sizes from the layout pass.
		mMosaicLayout.addView(view, col, row, width, height, ratio);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Any returning result re-enables tile clicks, whatever its request or result code.
		clickAvailable = true;
	}

	/**
	 * Called from the task's callback, which may not run on the UI thread, so every view change
	 * goes through runOnUiThread. A null list means the load failed and shows the noBuzz text. A
	 * non-null but empty list shows an empty mosaic instead.
	 */
	public void onLoadFinished(final ArrayList<TVProgramAiringExtended> mNowBuzz) 
	{
		Log.i(TAG, "::onLoadFinished:");
		if (getActivity() != null)
		{
			getActivity().runOnUiThread(new Runnable() 
			{
				@Override
				public void run() 
				{
					if (mNowBuzz == null)
					{
						noBuzz.setVisibility(View.VISIBLE);
						mLoadingView.setVisibility(View.INVISIBLE);
					}
					else
					{
						noBuzz.setVisibility(View.GONE);
						mMosaicLayout.setVisibility(View.VISIBLE);
						mLoadingView.setVisibility(View.INVISIBLE);

						// Each load rebuilds all tiles from scratch, in the list's descending
						// count order.
						mMosaicLayout.removeAllViews();


						if (mIsTablet)
						{
							// With four rows the top item spans 3x3 and items 1 to 3 fill row 3
							// under it. The rest fill columns from column 3 downward, four per
							// column: index 4 goes to (3,0), 7 to (3,3) and 8 to (4,0). Row counts
							// other than 3 or 4 add no tiles.
							if (mMosaicLayout.getRowCount() == 4)
							{
								if (mNowBuzz.size() >= 1)
								{
									TVProgramAiring airing = mNowBuzz.get(0);
									addProgramCellView(0, 0, 3, 3, airing, true, (16f / 9f));
								}
								if (mNowBuzz.size() >= 2)
								{
									TVProgramAiring airing = mNowBuzz.get(1);
									addProgramCellView(0, 3, 1, 1, airing, false, (16f / 9f));
								}
								if (mNowBuzz.size() >= 3)
								{
									TVProgramAiring airing = mNowBuzz.get(2);
									addProgramCellView(1, 3, 1, 1, airing, false, (16f / 9f));
								}
								if (mNowBuzz.size() >= 4)
								{
									TVProgramAiring airing = mNowBuzz.get(3);
									addProgramCellView(2, 3, 1, 1, airing, false, (16f / 9f));
								}
								
								for (int index1=4, childRow=0, childCol=0; index1<mNowBuzz.size(); index1++)
								{						
									TVProgramAiring airing = mNowBuzz.get(index1);

									addProgramCellView(3+childCol, childRow, 1, 1, airing, false, (16f / 9f));

									childRow++;
									if (childRow == 4)
									{
										childRow = 0;
										childCol++;
									}
								}
							}
							else if (mMosaicLayout.getRowCount() == 3)
							{
								// With three rows the top item spans 2x2 and items 1 and 2 sit in
								// row 2. The rest fill columns from column 2, three per column:
								// index 3 goes to (2,0) and 6 to (3,0).
								if (mNowBuzz.size() >= 1)
								{
									TVProgramAiring airing = mNowBuzz.get(0);
									addProgramCellView(0, 0, 2, 2, airing, true, (16f / 9f));
								}
								if (mNowBuzz.size() >= 2)
								{
									TVProgramAiring airing = mNowBuzz.get(1);
									addProgramCellView(0, 2, 1, 1, airing, false, (16f / 9f));
								}
								if (mNowBuzz.size() >= 3)
								{
									TVProgramAiring airing = mNowBuzz.get(2);			
									addProgramCellView(1, 2, 1, 1, airing, false, (16f / 9f));
								}
								
								
								for (int index1=3, childRow=0, childCol=0; index1<mNowBuzz.size(); index1++)
								{						
									TVProgramAiring airing = mNowBuzz.get(index1);

									addProgramCellView(2+childCol, childRow, 1, 1, airing, false, (16f / 9f));

									childRow++;
									if (childRow == 3)
									{
										childRow = 0;
										childCol++;
									}
								}
							}
						}
						else
						{
							// The phone layout has two columns. Index 0 spans 2x2 at (0,0); after
							// that, odd indexes go to column 0 and even ones to column 1, at row
							// (index - 1) / 2 + 2. So index 1 sits at (0,2), 2 at (1,2) and 3 at
							// (0,3).
							for (int index=0, row=0,col = 0; index <mNowBuzz.size(); index++)
							{						
								TVProgramAiring airing = mNowBuzz.get(index);
								int width = 1;
								int height = 1;
								if (index == 0)
								{
									height = 2;
									width = 2;
								}
								else
								{
									if (index % 2 == 0)
									{
										col = 1;
									}
									else
									{
										col = 0;
									}
									row = ((index - 1) / 2) + 2;
								}

								addProgramCellView(col, row, width, height, airing, (index == 0), (160f / 113f));
							}	
						}
					}
				}
			});	

			// This runs after failed loads too, so the refresh loop only stops in onStop or when a
			// load finishes without an activity.
			mHandler.postDelayed(mRefreshRunnable, DateUtils.MINUTE_IN_MILLIS);
		}
	}

	/**
	 * Each refresh uses a new task, so its mNowBuzz list starts empty and carries no entries from
	 * earlier loads.
	 */
	private class BuzzDataAsyncTask extends AsyncTask<Void, Void, Void>
	{
		private ArrayList<TVProgramAiringExtended> mNowBuzz;

		public BuzzDataAsyncTask()
		{
			super();
			mNowBuzz = new ArrayList<TVProgramAiringExtended>();
		}

		@Override
		protected Void doInBackground(Void... args) 
		{
			Log.i(TAG, "Loading now buzz...");

			TVChannelLineup lineup = TVChannelLineup.activeInstance();
			// The result reaches the screen only through onLoadFinished from this callback, not
			// through onPostExecute.
			TVProgramAiringExtended.currentBuzz(lineup, new Callbacks.AiringMapCallback() 
			{
				@Override
				public void run(Map<TVProgramAiring, Integer> nowBuzz) 
				{
					if (nowBuzz == null)
					{
						Log.e(TAG, "Loading buzz failed : returned buzz is null");
						onLoadFinished(null);
					}
					else
					{
						for(TVProgramAiring airing : nowBuzz.keySet()) 
						{
							TVProgramAiringExtended airing_ext = new TVProgramAiringExtended(airing);
							airing_ext.buzz_twitter = nowBuzz.get(airing);

							// Programs with a zero count are dropped.
							if(airing_ext.buzz_twitter != 0) 
							{
								mNowBuzz.add(airing_ext);
							}
						}

						// Sorts by descending count: counts A=5, B=0 and C=12 leave [C, A].
						Collections.sort(mNowBuzz, new Comparator<TVProgramAiringExtended>() 
						{
							@Override
							public int compare(TVProgramAiringExtended lhs, TVProgramAiringExtended rhs) 
							{
								return (rhs.buzz_twitter - lhs.buzz_twitter);
							}
						});
						Log.i(TAG, "::run:deliver NowBuzz with "+mNowBuzz.size()+" elements");
						// A task cancelled in onStop does not deliver its sorted list.
						if (! isCancelled())
						{
							Log.i(TAG, "Now buzz loaded");
							onLoadFinished(mNowBuzz);
						}
					}
				}
			});
			return (null);
		}
	}

	/**
	 * Converts density-independent pixels to pixels with the app's display metrics, truncating the
	 * result: 10.5 dp gives 21 at density 2.0 and 15 at density 1.5.
	 */
	public static int dipToPixel(float dip)
	{
		return ((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, TelestarApplication.getAppContext().getResources().getDisplayMetrics()));
	}

	@Override
	public void onResume() 
	{
		super.onResume();
		// Reports this screen to CapptainAgent each time the fragment resumes, under the
		// activity_buzztwitter string.
		CapptainAgent.getInstance(getActivity()).startActivity(getActivity(), getResources().getString(R.string.activity_buzztwitter), null);
	}
	
	
	@Override
	public void onStart() 
	{
		super.onStart();
		// Restart the refresh loop stopped in onStop, once the first layout pass has run
		if (mBuzzDataAT != null)
		{
			mBuzzDataAT = new BuzzDataAsyncTask();
			mBuzzDataAT.execute();
		}
	}

	@Override
	public void onStop() 
	{
		super.onStop();
		// Drops the pending refresh so no new task starts while the fragment is stopped.
		mHandler.removeCallbacks(mRefreshRunnable);
		// The task only exists once the first layout pass has run
		if (mBuzzDataAT != null)
		{
			mBuzzDataAT.cancel(true);
		}
	}
}
