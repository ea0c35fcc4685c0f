package com.velnemex.util.ui.epg;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.velnemex.util.ui.epg.twlv.TwoWayAbsListView;

/**
 * Base class for all concrete adapter implementations that wrap the
 * channel panel in the {@link EPGView}.
 *
 * @param <T> the type of objects this adapter manages
 */
public abstract class EPGChannelAdapter<T> extends BaseAdapter {

    private EPGAdapter mEpgAdapter;
    private Context mContext;
    /**
     * The default is always replaced by the constructor argument. A value of 1 sizes each channel
     * view by height, and any other value sizes it by width.
     */
    private int mOrientation = 1;

    public EPGChannelAdapter(final Context context, final EPGAdapter epgAdapter, final int orientation) {
        mEpgAdapter = epgAdapter;
        mContext = context;
        mOrientation = orientation;
    }

    @Override
    public final int getCount() {
        // Delegates to the EPG adapter, so the channel panel always has exactly one row per EPG
        // channel.
        return mEpgAdapter.getChannelCount();
    }

    @Override
    public final Object getItem(int position) {
        return getChannel(position);
    }

    @Override
    public final long getItemId(int position) {
        // Every channel reports id 0, so ids cannot tell channels apart.
        return 0;
    }

    @Override
    public final View getView(int position, final View convertView, final ViewGroup parent) {
        // The subclass's typed getView may reuse convertView. Its layout params are always
        // overwritten afterwards.
        View v = getView(getChannel(position), convertView, parent);
        // The channel size is in dp and is converted to pixels for the current display, then
        // truncated. For example, 48 dp at density 2.0 gives 96 px. The other dimension fills the
        // parent.
        if (mOrientation == 1) {
            v.setLayoutParams(new TwoWayAbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            mEpgAdapter.getChannelSize(position),
                            mContext.getResources().getDisplayMetrics()
                    )));
        } else {
            v.setLayoutParams(new TwoWayAbsListView.LayoutParams((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    mEpgAdapter.getChannelSize(position),
                    mContext.getResources().getDisplayMetrics()
            ), ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return v;
    }

    /**
     * Get the data item associated with the specified position in the channel
     * list.
     *
     * @param position Position of the item whose data we want within the
     *                 adapter's data set.
     * @return The data at the specified position.
     */
    public abstract T getChannel(int position);

    /**
     * Get a View that displays the data at the specified position in the
     * channel list. You can either create a View manually or inflate it
     * from an XML layout file. When the View is inflated, the parent View
     * (GridView, ListView...) will apply layout parameters defined in the
     * layout.
     *
     * @param channel     The channel object top be displayed.
     * @param convertView The old view to reuse, if possible. Note: You should
     *                    check that this view is non-null and of an appropriate
     *                    type before using. If it is not possible to convert
     *                    this view to display the correct data, this method can
     *                    create a new view.
     * @param parent      The parent that this view will eventually be attached to
     * @return A View corresponding to the data at the specified position.
     */
    public abstract View getView(T channel, View convertView, ViewGroup parent);

    public Context getContext() {
        return mContext;
    }

    public EPGAdapter getEPGAdapter() {
        return mEpgAdapter;
    }
}
