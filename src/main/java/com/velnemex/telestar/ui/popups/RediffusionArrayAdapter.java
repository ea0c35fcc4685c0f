/*
 * List adapter that shows the broadcasts of one program, one row per TVProgram.TVBroadcast, with
 * channel logo, date, start time and end time. All rows share the runtime passed in, so each end
 * time is its start plus that runtime. Times are seconds since the epoch and are multiplied by
 * 1000 for Date. Rows are recycled, with their views cached in a ViewHolder stored as the row's
 * tag.
 */
package com.velnemex.telestar.ui.popups;

import android.app.Activity;
import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velnemex.telestar.R;
import com.velnemex.telestar.model.TVChannelLineup;
import com.velnemex.telestar.model.TVProgram;
import com.velnemex.telestar.ui.components.LogoView;
import com.velnemex.telestar.ui.core.FontManager;
import com.velnemex.telestar.util.TimeHelper;

import java.util.Date;
import java.util.List;

/**
 * Rediffusion display of programs
 */
public class RediffusionArrayAdapter extends BaseAdapter {

    /**
     * Reassigned on every getView call to the row being bound, so it is only meaningful within one
     * call.
     */
    ViewHolder holder;
    private Context mContext;
    private LayoutInflater inflater;
    /**
     * Duration in seconds added to each broadcast's start; the same for every row.
     */
    private long runtime;
    /**
     * The caller's list is held by reference; changes to it show only after the adapter is
     * notified.
     */
    private List< TVProgram.TVBroadcast > mData;

    public RediffusionArrayAdapter(Activity context, List< TVProgram.TVBroadcast > dates, long runtime) {
        this.runtime = runtime;
        mData = dates;
        inflater = LayoutInflater.from(context);
        mContext = context;

    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids do not follow an item if the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflating with a null parent drops the row root's layout_ attributes. A new holder
            // is made only for fresh rows.
            convertView = inflater.inflate(R.layout.view_rediffusion_row, null);
            holder = new ViewHolder();
            holder.logo = ((LogoView) convertView.findViewById(R.id.logoViewRedif));
            holder.textViewStartTime = (TextView) convertView.findViewById(R.id.textViewStartTime);
            holder.textDate = (TextView) convertView.findViewById(R.id.redifusionDate);
            holder.textViewEndTime = (TextView) convertView.findViewById(R.id.textViewEndTime);

            FontManager.getInstance().setFont(holder.textViewStartTime, 3);
            FontManager.getInstance().setFont(holder.textDate, 3);
            FontManager.getInstance().setFont(holder.textViewEndTime, 3);
            convertView.setTag(holder);

        } else {
            // Recycled rows reuse the holder stored as their tag, which skips the view lookups and
            // font setup.
            holder = (ViewHolder) convertView.getTag();
        }

        // Seconds arithmetic: a start of 1,000 and a runtime of 5,400 give an end of 6,400, that
        // is 90 minutes later.
        long timeEnd = mData.get(position).start + runtime;

        // The channel is looked up by id in the currently active lineup.
        holder.logo.setChannel(TVChannelLineup.activeInstance().channelForId(mData.get(position).channelId));
        holder.textViewEndTime.setText(DateFormat.format(mContext.getResources().getString(R.string.program_time_format), new Date(timeEnd * 1000L)).toString());
        holder.textViewStartTime.setText(DateFormat.format(mContext.getResources().getString(R.string.program_time_format), new Date(mData.get(position).start * 1000L)).toString());
        // Equal end-of-day values mean the broadcast falls on today's calendar day, which shows
        // the "today" label; any other day shows the formatted date.
        if (TimeHelper.endOfDay(TimeHelper.now()) == TimeHelper.endOfDay(mData.get(position).start)) {
            holder.textDate.setText(mContext.getResources().getString(R.string.program_today));
        } else {
            holder.textDate.setText(DateFormat.format(mContext.getResources().getString(R.string.program_date_format), new Date(mData.get(position).start * 1000L)).toString());
        }
        return convertView;
    }

    /**
     * Caches a row's four views so recycled rows skip findViewById.
     */
    private class ViewHolder {
        public LogoView logo;
        public TextView textDate;
        public TextView textViewStartTime;
        public TextView textViewEndTime;
    }
}
