/*
 * Adapts a list of TVProgramAiringExtended to fixed-size ProgramCellView tiles for a
 * TwoWayAbsListView, each showing the airing date in its footer. The type given at construction
 * picks the header for the whole adapter.
 */
package com.velnemex.telestar.ui.screens.catchup;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.velnemex.telestar.R;
import com.velnemex.telestar.model.TVProgramAiringExtended;
import com.velnemex.telestar.ui.components.ProgramCellView;
import com.jess.ui.TwoWayAbsListView;

import java.util.EnumSet;

public class CatchupAudBuzzSeleAdapter extends ArrayAdapter<TVProgramAiringExtended> 
{
	private int mItemW;
	private int mItemH;
	private int cellType;
	/**
	 * Type value compared with the constructor's type in getView to choose the header.
	 */
	private int selectionType = 2;

	public CatchupAudBuzzSeleAdapter(Context context, int itemW, int itemH, int type) 
	{
		// The layout resource given to the base adapter does not build the rows; getView creates
		// ProgramCellView instances itself.
		super(context, R.layout.view_program_phone);

		mItemW = itemW;
		mItemH = itemH;
		cellType = type;
	}

	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View view = convertView;

		if (view == null)
		{
			// Selection cells show the editorial rating, other (buzz) cells the tweet count.
			view = ProgramCellView.createInstance(getContext(), false, EnumSet.of(ProgramCellView.Options.DISPLAY_FOOTER_DATE,
					cellType == selectionType ? ProgramCellView.Options.DISPLAY_HEADER_TTT : ProgramCellView.Options.DISPLAY_HEADER_TWITTER));
		}
		// Size is set on every call, recycled views included. Recycled views keep the header
		// chosen when they were created, which still fits because cellType never changes.
		view.setLayoutParams(new TwoWayAbsListView.LayoutParams(mItemW, mItemH));

		ProgramCellView pcv = (ProgramCellView) view;
		pcv.setProgramAiring(getItem(position));

		return view;
	}
}
