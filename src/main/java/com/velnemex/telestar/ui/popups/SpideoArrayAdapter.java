/*
 * Binds a list of airings to ListView rows. Each row shows artwork, the channel logo, the title in
 * upper case, start and end times, and either a "today" label or a formatted date. A recycled row
 * keeps its looked-up views in a ViewHolder stored as the view's tag, so inflation and font setup
 * happen only for new rows. Airing times are in seconds and are multiplied by 1000 before they are
 * wrapped in a Date.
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
import com.velnemex.telestar.model.TVProgramAiring;
import com.velnemex.telestar.ui.components.LogoView;
import com.velnemex.telestar.ui.components.TVArtworkImageView;
import com.velnemex.telestar.ui.core.FontManager;
import com.velnemex.telestar.util.TimeHelper;

import java.util.Date;
import java.util.List;

public class SpideoArrayAdapter extends BaseAdapter {
	/**
	 * The list is held by reference, and every count and bind reads it directly.
	 */
	private List<TVProgramAiring> mData;
	private Context mContext;
	private LayoutInflater inflater;

	public SpideoArrayAdapter(Activity context, List<TVProgramAiring> data) {
		mData = data;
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
		// The position doubles as the id, so ids follow list order rather than the airing.
		return position;
	}
	/**
	 * Each getView call overwrites this field before it reads it, so its value only matters within
	 * a single call.
	 */
	ViewHolder holder;
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.view_spideo_row, null);
			holder = new ViewHolder();
			holder.previewImageView = (TVArtworkImageView) convertView
					.findViewById(R.id.imageViewPreview);
			holder.logo = (LogoView) convertView.findViewById(R.id.logoViewDetail);
			holder.textViewStartTime = (TextView) convertView
					.findViewById(R.id.textViewStartTime);
			holder.textDate = (TextView) convertView
					.findViewById(R.id.textViewDate);
			holder.textViewEndTime = (TextView) convertView
					.findViewById(R.id.textViewEndTime);
			holder.textProgramTitle = (TextView) convertView
					.findViewById(R.id.textViewTitle);
			
			// Fonts are set only when a row is first inflated, and recycled rows keep them.
			FontManager.getInstance().setFont(holder.textViewStartTime, 3);
			FontManager.getInstance().setFont(holder.textDate, 3);
			FontManager.getInstance().setFont(holder.textViewEndTime, 3);
			FontManager.getInstance().setFont(holder.textProgramTitle, 2);
			
			// The tag lets a recycled row skip all the findViewById and font work on later calls.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.textProgramTitle.setText(mData.get(position).title.toUpperCase());

		// Start and runtime are both in seconds. For example, a start of 72000 plus a runtime of
		// 5400 gives 77400, which becomes 77400000 ms below.
		long timeEnd = mData.get(position).start + mData.get(position).runtime;

		// When there is no preview artwork, R.drawable.no_data_img is passed as the fallback.
		holder.previewImageView.setArtwork(mData.get(position).preview, R.drawable.no_data_img);
		holder.logo.setChannel(mData.get(position).channel);

		holder.textViewEndTime.setText(DateFormat.format(mContext.getResources().getString(R.string.program_time_format),
				new Date(timeEnd * 1000L)).toString());

		holder.textViewStartTime.setText(DateFormat.format(mContext.getResources().getString(R.string.program_time_format),
				new Date(mData.get(position).start * 1000L)).toString());

		// Two timestamps count as the same day when TimeHelper.endOfDay maps them to the same
		// value. Then the label reads "today". Otherwise the start date is formatted with
		// program_date_format and put in upper case.
		if (TimeHelper.endOfDay(TimeHelper.now()) == TimeHelper.endOfDay(mData.get(position).start)) {
			holder.textDate.setText(mContext.getResources().getString(R.string.program_today));
		} else {
			holder.textDate.setText(DateFormat
					.format(mContext.getResources().getString(R.string.program_date_format),
							new Date(mData.get(position).start * 1000L)).toString()
					.toUpperCase());
		}
		return convertView;
	}

	/**
	 * Caches the six child views of one row.
	 */
	private class ViewHolder {
		public TVArtworkImageView previewImageView;
		public TextView textViewStartTime;
		public TextView textViewEndTime;
		public TextView textDate;
		public TextView textProgramTitle;
		public LogoView logo;
	}

}
