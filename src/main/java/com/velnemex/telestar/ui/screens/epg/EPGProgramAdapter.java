/*
 * Feeds the program grid. Its timeline starts at the beginning of yesterday and spans seventeen
 * days. Each row is built from cached airings, with empty entries filling the time before, between
 * and after them. When the range is not cached, an empty list is returned and a background thread
 * loads that channel. The semaphore lets only one load run at a time. The handler brings the
 * finished load back to notify the grid and free the permit.
 */
package com.velnemex.telestar.ui.screens.epg;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.velnemex.telestar.R;
import com.velnemex.telestar.model.Callbacks;
import com.velnemex.telestar.model.TVChannel;
import com.velnemex.telestar.model.TVChannelLineup;
import com.velnemex.telestar.model.TVProgramAiring;
import com.velnemex.telestar.util.FavoritesHelper;
import com.velnemex.telestar.util.TimeHelper;
import com.velnemex.util.ui.epg.EPGAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

public class EPGProgramAdapter extends EPGAdapter {
	private List<TVChannel> channelsTodisplay;
	private Context mContext;
	private boolean mIsTablet;

	private long mStart;
	private long mDuration;

	/**
	 * One permit, so at most one background load runs at a time. It is released only in the
	 * runnable posted after the load's callback.
	 */
	private Semaphore mSemaphore = new Semaphore(1);
	/**
	 * Bound to the thread that constructs the adapter. Load completions are posted back to that
	 * thread.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Seconds in a day. mStart is the start of yesterday, and mDuration is 17 × 86400 = 1,468,800
	 * seconds.
	 */
	private static final long DATE_OFFSET = 86400;

	public EPGProgramAdapter(Context context, List<TVChannel> chan) {
		channelsTodisplay = chan;
		mContext = context;
		mIsTablet = mContext.getResources().getBoolean(R.bool.is_tablet);

		long now = TimeHelper.now();
		mStart = TimeHelper.startOfDay(now) - DATE_OFFSET;
		mDuration = 17 * DATE_OFFSET;
	}

	@Override
	public int getChannelSize(int channel) {
		return mIsTablet ? 105 : 65;
	}

	@Override
	public float getSecForOneDip() {
		// With 9 seconds per dip, a one-hour airing (3600 s) is 400 dip wide.
		return 9;
	}

	@Override
	public int getChannelCount() {
		// With favourites off, the count comes from the full active lineup, which can be larger
		// than channelsTodisplay. Rows past the end of that list get an empty list below.
		if (FavoritesHelper.isFavoritesEnabled(mContext)) {
			return channelsTodisplay.size();
		}
		return TVChannelLineup.activeInstance().channels.size();
	}

	@Override
	public long getStart() {
		return mStart;
	}

	@Override
	public long getDuration() {
		return mDuration;
	}

	@Override
	public List<ProgramInfo> getProgramInfoList(int channelNumber, final long start, final long duration) {
		List<ProgramInfo> programsInfos = new ArrayList<>();
		// This branch covers two cases: a row beyond channelsTodisplay, which never starts a load,
		// and a time range the active lineup's cache does not fully hold.
		if (channelNumber >= channelsTodisplay.size()
				|| !TVProgramAiring.hasCacheForLineup(TVChannelLineup.activeInstance(), start, start + duration)) {
			// No cached data yet: load it in the background and refresh once available
			if (channelNumber < channelsTodisplay.size() && mSemaphore.tryAcquire()) {
				final int finalChannelNumber = channelNumber;
				// When tryAcquire fails, no load is queued. The row stays empty until the grid
				// calls this method again.
				Thread t = new Thread() {
					@Override
					public void run() {
						TVChannel c = channelsTodisplay.get(finalChannelNumber);
						TVProgramAiring.airingsForChannel(c, start, start + duration, new Callbacks.ProgramAiringsCallback() {
							@Override
							public void run(List<TVProgramAiring> airings) {
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										// The notification makes the grid request its rows again,
										// and this time the cached branch can serve them.
										notifyDataSetChanged();
										mSemaphore.release();
									}
								});
							}
						});
					}
				};
				t.start();
			}
			return programsInfos;
		}

		// all is the same list as programsInfos, so whatever the callback adds before this method
		// returns becomes the result.
		final ArrayList<ProgramInfo> all = (ArrayList<ProgramInfo>) programsInfos;
		TVChannel c = channelsTodisplay.get(channelNumber);
		final int finalChannelNumber1 = channelNumber;
		TVProgramAiring.airingsForChannel(c, start, start + duration, new Callbacks.ProgramAiringsCallback() {
			@Override
			public void run(List<TVProgramAiring> airings) {

				// s is the end of the last entry placed. It starts at the window start.
				long s = start;

				for (TVProgramAiring a : airings) {
					// Example: start 1000, duration 1500, airings at 1200 for 600 s and 1800 for
					// 300 s. This yields an empty entry 1000–1200, the first airing, no gap at
					// 1800, the second airing, then s = 2100. An airing that starts before s adds
					// no gap.
					if (a.start > s) {
						EPGEmptyProgramInfo pi = new EPGEmptyProgramInfo();
						pi.channel = finalChannelNumber1;
						pi.start = s;
						pi.duration = a.start - s;
						all.add(pi);
					}

					EPGProgramInfo pi = new EPGProgramInfo();
					pi.channel = finalChannelNumber1;
					pi.airing = a;
					pi.start = a.start;
					pi.duration = a.runtime;
					s = a.start + a.runtime;
					all.add(pi);
				}

				// Fills the rest of the window. In the example it adds an empty entry from 2100
				// lasting 400 s.
				if (s < start + duration) {
					EPGEmptyProgramInfo pi = new EPGEmptyProgramInfo();
					pi.channel = finalChannelNumber1;
					pi.start = s;
					pi.duration = start + duration - s;
					all.add(pi);
				}

			}
		});

		return programsInfos;
	}

	@Override
	public View getView(ProgramInfo programInfo, View convertView, ViewGroup parent) {
		if (convertView == null) {
			EPGProgramCellView programCellView = new EPGProgramCellView(mContext);
			convertView = programCellView;
		}
		// Real and empty entries share one cell class, and a null airing switches the cell to its
		// no-data label. Any other ProgramInfo subtype leaves the recycled cell's content as it
		// was.
		if (programInfo instanceof EPGProgramInfo) {
			EPGProgramInfo pi = (EPGProgramInfo) programInfo;
			EPGProgramCellView epgProgramCellView = (EPGProgramCellView) convertView;
			epgProgramCellView.setProgramAiring(pi.airing);
		} else {
			if (programInfo instanceof EPGEmptyProgramInfo) {
				EPGProgramCellView epgProgramCellView = (EPGProgramCellView) convertView;
				epgProgramCellView.setProgramAiring(null);
			}
		}

		return convertView;
	}

	@Override
	public View getWaitView(int channel, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// The layout is inflated without a parent; the caller attaches the view.
			convertView = View.inflate(mContext, R.layout.view_epg_wait_cell, null);
		}

		return convertView;
	}
}
