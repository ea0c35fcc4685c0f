/*
 * Supplies the guide's time header cells, turning each time slot from the base EPGTimeAdapter into
 * an EPGTimeCellView labelled with that slot's start and duration.
 */
package com.velnemex.telestar.ui.screens.epg;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.velnemex.util.ui.epg.EPGAdapter;
import com.velnemex.util.ui.epg.EPGTimeAdapter;

public class EPGTimeListAdapter extends EPGTimeAdapter {

	public EPGTimeListAdapter(Context context, EPGAdapter epgAdapter) {
		super(context, epgAdapter,0);
	}

	@Override
	public View getView(long start, long duration, View convertView, ViewGroup parent) {

		// A recycled cell is reused and only relabelled through setTime; a new cell is created
		// when none is passed in.
		EPGTimeCellView view = (EPGTimeCellView) convertView;
		if (view == null) {
			view = new EPGTimeCellView(getContext());
		}

		view.setTime(start, duration);
		return view;
	}
}
