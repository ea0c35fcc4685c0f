/*
 * Draws one cell of the guide's time header: it labels the start, midpoint and end of its time
 * span and shows a current-time line when now falls in that span. setTime has to run before
 * layout, because onLayout places the line from the stored start and duration.
 */
package com.velnemex.telestar.ui.screens.epg;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velnemex.telestar.R;
import com.velnemex.telestar.ui.core.FontManager;
import com.velnemex.telestar.util.TimeHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

public class EPGTimeCellView extends FrameLayout {

	/**
	 * Start of the cell's span, in seconds.
	 */
	private long mTime;
	/**
	 * Length of the cell's span in seconds; onLayout divides by it.
	 */
	private long mDuration;

	public EPGTimeCellView(Context context) {
		super(context);

		inflate(context, R.layout.view_epg_time_cell, this);

		FontManager.getInstance().setFont(this, R.id.textViewTimeMajor, 2);
		FontManager.getInstance().setFont(this, R.id.textViewTimeMajor2, 2);
		FontManager.getInstance().setFont(this, R.id.textViewTimeMinor, 0);
	}

	@SuppressLint("SimpleDateFormat")
	public void setTime(long time, long duration) {

		TextView tvTimeMajor = (TextView) findViewById(R.id.textViewTimeMajor);
		TextView tvTimeMajor2 = (TextView) findViewById(R.id.textViewTimeMajor2);

		TextView tvTimeMinor = (TextView) findViewById(R.id.textViewTimeMinor);

		// Times are in seconds, hence the *1000. For time T and duration 1800 the three labels
		// show T, T+900 and T+1800 as HH:mm in the local time zone.
		SimpleDateFormat formatter = new SimpleDateFormat("HH':'mm");
		tvTimeMajor.setText(formatter.format(new Date(time * 1000)));
		tvTimeMinor.setText(formatter.format(new Date((time + duration / 2) * 1000)));
		tvTimeMajor2.setText(formatter.format(new Date((time + duration) * 1000)));

		mTime = time;
		mDuration = duration;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// Maps seconds to pixels at width/mDuration. x1 is the cell's start in that scale, so the
		// line sits at x - x1 inside the cell. Example: width 300, duration 1800 and now =
		// mTime+900 give an offset of 150.
		int width = right - left;

		View vTimeLine = findViewById(R.id.viewTimeLine);
		View vTimeLineShadow = findViewById(R.id.viewTimeLineShadow);

		int x1 = (int) (mTime * width / mDuration);
		int x2 = (int) ((mTime + mDuration) * width / mDuration);

		int x = (int) (TimeHelper.now() * width / mDuration);
		// Measured unconstrained to get the line's natural width, and half of it centres the line
		// on the current-time position.
		vTimeLine.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		int mw = vTimeLine.getMeasuredWidth();
		vTimeLine.getMeasuredHeight();
		int delta = mw / 2;

		// The line is kept when now lies within the span widened by one line width on each side,
		// so it still shows right at the cell edges.
		if (x >= x1 - delta * 2 && x <= delta * 2 + x2) {
			vTimeLine.setVisibility(VISIBLE);
			vTimeLineShadow.setVisibility(VISIBLE);

			vTimeLine.layout(x - x1 - delta, 0, x - x1 + delta, bottom - top);
			// The shadow is the same line shifted 5 px to the right.
			vTimeLineShadow.layout(x - x1 + 5 - delta, 0, x - x1 + 5 + delta, bottom - top);
		} else {
			vTimeLine.setVisibility(GONE);
			vTimeLineShadow.setVisibility(GONE);
		}
	}

}
