/*
 * Supplies fixed-size CatchupZappingCell views for TVZapping items in a TwoWayAbsListView, reusing
 * the cells the list hands back.
 */
package com.velnemex.telestar.ui.screens.catchup;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.velnemex.telestar.R;
import com.velnemex.telestar.model.TVZapping;
import com.velnemex.telestar.ui.core.FontManager;
import com.jess.ui.TwoWayAbsListView;

public class CatchupZappingAdapter extends ArrayAdapter<TVZapping>
{

	Context mContext;
	private int mItemW;
	private int mItemH;
	private ImageView btn_revoir_play;

	public CatchupZappingAdapter(Context context,int mItemW,int mItemH) 
	{
		super(context, R.layout.view_zapping_cell);
		this.mContext = context;
		this.mItemW = mItemW;
		this.mItemH = mItemH;
	}

	public View getView(int position, View convertView, ViewGroup parent) 
	{
		// Recycled views are cast back to cells this adapter created, so size is set only when a
		// cell is new.
		CatchupZappingCell cell = (CatchupZappingCell) convertView;
		if (cell == null)
		{
			cell = new CatchupZappingCell(getContext());
			cell.setLayoutParams(new TwoWayAbsListView.LayoutParams(mItemW, mItemH));
		}
		cell.setZapping(getItem(position));
		
		btn_revoir_play = (ImageView)cell.findViewById(R.id.btn_revoir_play);
		
		// Only the cell at CatchUpScreenFragment.LAST_ZAP_CELL shows the play button. Both
		// branches set visibility because a recycled cell keeps whatever its previous position
		// left.
		if(position==CatchUpScreenFragment.LAST_ZAP_CELL)
		{
			btn_revoir_play.setVisibility(View.VISIBLE);
		}
		else
		{
			btn_revoir_play.setVisibility(View.GONE);
		}
		
		// The date font is applied on every bind, to new and reused cells alike.
		FontManager.getInstance().setFont(cell, R.id.textViewDate, 3);
		
		return cell;
	}
}
