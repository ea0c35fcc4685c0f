/*
 * Supplies the channel column of the guide. A row position indexes straight into the given list.
 * Each row is an EPGChannelCellView, created only when no recycled view is passed in, then bound
 * to the row's channel. Single choice mode is passed to the base adapter.
 */
package com.velnemex.telestar.ui.screens.epg;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.velnemex.telestar.model.TVChannel;
import com.velnemex.util.ui.epg.EPGAdapter;
import com.velnemex.util.ui.epg.EPGChannelAdapter;

import java.util.List;

public class EPGChannelListAdapter extends EPGChannelAdapter<TVChannel> {
	private List<TVChannel> mChannels;

	public EPGChannelListAdapter(Context context, EPGAdapter epgAdapter, List<TVChannel> channels) {
		super(context, epgAdapter, ListView.CHOICE_MODE_SINGLE);
		mChannels = channels;
	}

	@Override
	public TVChannel getChannel(int position) {
		// The position must be within the list, or List.get throws.
		return mChannels.get(position);
	}

	@Override
	public View getView(TVChannel channel, View convertView, ViewGroup parent) {
		// The cast assumes every recycled view came from this method.
		EPGChannelCellView cellView = (EPGChannelCellView) convertView;
		if (cellView == null) {
			cellView = new EPGChannelCellView(getContext());
		}
		cellView.setChannel(channel);
		return cellView;
	}
}
