/*
 * Each TVChannel becomes a channel cell whose LogoView displays it, for a TwoWay grid. Cells are
 * inflated only when none is recycled, and they get the constructor's fixed size at that moment.
 */
package com.velnemex.telestar.ui.screens.search;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.velnemex.telestar.R;
import com.velnemex.telestar.model.TVChannel;
import com.velnemex.telestar.ui.components.LogoView;
import com.jess.ui.TwoWayAbsListView;

public class ChannelsSearchAdapter extends ArrayAdapter<TVChannel> {

    private static final String TAG = "ChannelsSearchAdapter";

    private int mItemW;
    private int mItemH;

    public ChannelsSearchAdapter(Context context, int width, int height) {
        super(context, R.layout.view_program_phone);

        mItemW = width;
        mItemH = height;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Log.i(TAG, "::getView:position=" + position);

        View result = convertView;
        LogoView logoview;

        if (convertView == null) {
            // Inflating with no parent drops the layout params of the layout's root, so the size
            // is set explicitly on the next line.
            result = LayoutInflater.from(getContext()).inflate(R.layout.view_channel_cell, null);

            result.setLayoutParams(new TwoWayAbsListView.LayoutParams(mItemW, mItemH));
        }

        logoview = (LogoView) result.findViewById(R.id.logoView);
        TVChannel chan = getItem(position);

        // A null item skips binding, so a recycled cell keeps the logo it last showed.
        if (chan != null) {
            logoview.setChannel(chan);
        }

        return (result);
    }

}
