/*
 * Supplies TVShowCell views for a two-way grid of TVSeries, with every cell given the same fixed
 * width and height passed in at construction.
 */
package com.velnemex.telestar.ui.screens.tvshow;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.velnemex.telestar.R;
import com.velnemex.telestar.model.TVSeries;
import com.jess.ui.TwoWayAbsListView;

public class TVShowGridAdapter extends ArrayAdapter<TVSeries>
{
    private int mItemW;
    private int mItemH;

    public TVShowGridAdapter(Context context,int w,int h)
    {
        super(context, R.layout.view_tvshow_cell);

        mItemW= w;
        mItemH= h;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        TVShowCell cell = (TVShowCell) convertView;
        if (cell == null)
        {
            cell = new TVShowCell(getContext());
            // Size is set only when a cell is created; recycled cells keep the layout params they
            // already have.
            cell.setLayoutParams(new TwoWayAbsListView.LayoutParams(mItemW, mItemH));
        }

        cell.setSerie(getItem(position));
        return cell;
    }

}
