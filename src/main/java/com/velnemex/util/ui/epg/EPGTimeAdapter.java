package com.velnemex.util.ui.epg;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.velnemex.util.ui.epg.twlv.TwoWayAbsListView;

/**
 * Base class for all concrete adapter implementations that wrap the
 * time panel in the {@link EPGView}.
 */
public abstract class EPGTimeAdapter extends BaseAdapter {

    private EPGAdapter mEpgAdapter;
    private Context mContext;

    private int mOrientation = 0;

    public EPGTimeAdapter(final Context context, final EPGAdapter epgAdapter, final int orientation) {
        mEpgAdapter = epgAdapter;
        mContext = context;
        mOrientation = orientation;
    }


    @Override
    public final int getCount() {
        // Ceiling division gives one slot per started hour. For example, 5400 s gives 2 slots,
        // 3600 s gives 1, and 0 gives none.
        return (int) ((mEpgAdapter.getDuration() + 3600 - 1) / 3600);
    }

    @Override
    public final Object getItem(int position) {
        // Time slots have no backing item, so callers get null here.
        return null;
    }

    @Override
    public final long getItemId(int position) {
        return 0;
    }

    @Override
    public final View getView(int position, final View convertView, final ViewGroup parent) {
        // getSecForOneDip is assumed positive, because its reciprocal is taken below.
        float secForOneDip = mEpgAdapter.getSecForOneDip(); //Seconds for one dip
        float dipForOneSec = 1.0f / secForOneDip; //Dip for one second
        // Turns seconds per dp into seconds per pixel. For example, at 30 s/dp and density 2.0
        // this is 1/30 dp/s, then 1/15 px/s, then 15 s/px.
        float secForOnePixel = 1.0f / TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dipForOneSec, mContext.getResources().getDisplayMetrics());
        // Slot n starts n hours after the EPG start. Each slot is given 3600 s, including the last
        // one when the total duration is not a whole number of hours.
        View v = getView(mEpgAdapter.getStart() + 60 * 60L * position, 3600, convertView, parent);
        // Orientation 0 makes the slot length its width, and any other value makes it the height.
        // With 15 s/px, one hour is 240 px.
        if (mOrientation == 0)
            v.setLayoutParams(new TwoWayAbsListView.LayoutParams((int) (3600 / secForOnePixel),
                    ViewGroup.LayoutParams.MATCH_PARENT));
        else
            v.setLayoutParams(new TwoWayAbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) (3600 / secForOnePixel)));
        return v;
    }

    /**
     * Get a View that displays the data at the specified position in the
     * time list. You can either create a View manually or inflate it
     * from an XML layout file. When the View is inflated, the parent View
     * (GridView, ListView...) will apply layout parameters defined in the
     * layout.
     *
     * @param start       time slot start time
     * @param duration    time slot length in seconds
     * @param convertView The old view to reuse, if possible. Note: You should
     *                    check that this view is non-null and of an appropriate
     *                    type before using. If it is not possible to convert
     *                    this view to display the correct data, this method can
     *                    create a new view.
     * @param parent      The parent that this view will eventually be attached to
     * @return A View corresponding to the data at the specified position.
     */
    public abstract View getView(long start, long duration, final View convertView, final ViewGroup parent);

    public Context getContext() {
        return mContext;
    }

    public EPGAdapter getEPGAdapter() {
        return mEpgAdapter;
    }
}
