/*
 * Adapts a list of TVProgram items to episode cells of a fixed width and height set at
 * construction.
 */
package com.velnemex.telestar.ui.screens.tvshow;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.velnemex.telestar.R;
import com.velnemex.telestar.model.TVProgram;
import com.jess.ui.TwoWayAbsListView;

public class TVShowSeasonGridAdapter extends ArrayAdapter<TVProgram> {

	private int mItemW;
	private int mItemH;
	Context mContext;

	public TVShowSeasonGridAdapter(Context context, int itemW, int itemH) {
		super(context, R.layout.view_tvshow_episode);
		mContext = context;
		mItemW = itemW;
		mItemH = itemH;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Each cell has it own view
		TVShowEpisodeCell cell = (TVShowEpisodeCell) convertView;
		// Only new cells get the size; recycled cells keep theirs and are just rebound to the item
		// at this position.
		if (cell == null) {
			cell = new TVShowEpisodeCell(getContext());
			cell.setLayoutParams(new TwoWayAbsListView.LayoutParams(mItemW, mItemH));
		}
		cell.setEpisodes(getItem(position));
		return cell;
	}
}
