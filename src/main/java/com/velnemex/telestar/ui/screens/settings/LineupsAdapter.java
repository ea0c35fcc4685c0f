/*
 * Supplies LineupCellView cells to a two-way grid, each created at a fixed width and height given
 * by the caller and rebound to the lineup at its position.
 */
package com.velnemex.telestar.ui.screens.settings;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.velnemex.telestar.model.TVChannelLineup;
import com.jess.ui.TwoWayAbsListView;

import java.util.List;

public class LineupsAdapter extends ArrayAdapter<TVChannelLineup> {
    private final Context mContext;
    private final int mItemW;
    private final int mItemH;

    public LineupsAdapter(Context context, List<TVChannelLineup> channelLineups, int itemW, int itemH) {
        // Resource id 0 because ArrayAdapter inflates nothing here; getView builds its own cells.
        super(context, 0, channelLineups);

        mContext = context;
        mItemW = itemW;
        mItemH = itemH;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        // Only new cells get layout params; a recycled cell keeps the size it was created with and
        // is simply rebound.
        if (view == null) {
            view = new LineupCellView(mContext);
            view.setLayoutParams(new TwoWayAbsListView.LayoutParams(mItemW, mItemH));
        }

        LineupCellView cell = (LineupCellView) view;

        TVChannelLineup item = getItem(position);

        cell.setChannelLineup(getItem(position));

        return view;
    }
}
