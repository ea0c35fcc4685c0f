/*
 * Feeds a two-way grid of currently airing programs, turning each TVProgramAiring into a
 * ProgramCellView that shows a header rating and a footer with type, channel and time. Every cell
 * gets the fixed width and height passed to the constructor.
 */
package com.velnemex.telestar.ui.screens.nowontv;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.velnemex.telestar.R;
import com.velnemex.telestar.model.TVProgramAiring;
import com.velnemex.telestar.ui.components.ProgramCellView;
import com.velnemex.telestar.ui.components.ProgramCellView.Options;
import com.jess.ui.TwoWayAbsListView;

import java.util.EnumSet;

public class NowOnTVGridAdapter extends ArrayAdapter<TVProgramAiring> {

	private int mItemW;
	private int mItemH;

	/**
	 * itemW and itemH are pixel sizes applied to every cell.
	 */
	public NowOnTVGridAdapter(Context context, int itemW, int itemH) {
		super(context, R.layout.view_program_phone);

		mItemW = itemW;
		mItemH = itemH;
	}

	@Override
	public int getCount() {
		return super.getCount();
	}

	@Override
	public int getItemViewType(int position) {
	
		return 1;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			// A new cell is built only when no recycled view is offered; the display options are
			// fixed at creation.
			row = ProgramCellView.createInstance(getContext(), false, EnumSet.of(Options.DISPLAY_FOOTER_TYPE,
					Options.DISPLAY_FOOTER_CHANNEL_AND_TIME, Options.DISPLAY_HEADER_TTT));
		}
		// The size is set on each call, so recycled cells are also forced to itemW by itemH.
		row.setLayoutParams(new TwoWayAbsListView.LayoutParams(mItemW, mItemH));
		ProgramCellView pcv = (ProgramCellView) row;
		if (pcv != null) {
			// The cell is rebound to the item at this position every time.
			pcv.setProgramAiring(getItem(position));
		}
		return row;
	}

	@Override
	public TVProgramAiring getItem(int position) {
		return super.getItem(position);
	}

}
