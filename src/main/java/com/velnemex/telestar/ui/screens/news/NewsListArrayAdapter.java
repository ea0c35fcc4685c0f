/*
 * Binds a list of TVNews items to list rows inflated from the news element layout, keeping a view
 * holder in each row's tag so that recycled rows skip the child lookups. getView first hides both
 * badge views, then shows either the video logo or the slideshow count. It then fills the title,
 * date and author, and starts the artwork load with a progress bar that the image's update
 * listener hides. Each row is given a 16:9 height derived from the width passed at construction.
 */
package com.velnemex.telestar.ui.screens.news;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velnemex.telestar.R;
import com.velnemex.telestar.model.TVArtwork;
import com.velnemex.telestar.model.TVNews;
import com.velnemex.telestar.ui.components.TVArtworkImageView;
import com.velnemex.telestar.ui.core.FontManager;

import java.util.List;

public class NewsListArrayAdapter extends BaseAdapter {
    private List<TVNews> mData;
    /**
     * Width in pixels that the row height is derived from; the fragment passes the full display
     * width on phones and two fifths of it on tablets.
     */
    private int width;
    private Activity context;
    /**
     * Holder of the row most recently bound; getView reassigns it on every call, so it only
     * describes the row of the current call.
     */
    ViewHolder holder;
    private LayoutInflater inflater;

    public NewsListArrayAdapter(Activity context, List<TVNews> news, int width) {
        mData = news;
        this.width = width;
        this.context = context;
        inflater = LayoutInflater.from(context);

    }

    @Override
    public int getCount() {
        // The list is held by reference, so the count follows changes its owner makes to that same
        // list object.
        return mData.size();
    }


    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids stay tied to an item only while the list order is
        // unchanged.
        return position;
    }

    @Override
    public View getView(
            final int position,
            View convertView,
            ViewGroup parent) {

        // A null convertView means no row is available for reuse, so one is inflated, its children
        // are looked up once and the holder is kept in the tag; otherwise the holder saved in the
        // tag is reused.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.view_news_element, null);
            holder = new ViewHolder();
            holder.previewImageView = (TVArtworkImageView) convertView.findViewById(R.id.imgNews);
            holder.titleNews = (TextView) convertView.findViewById(R.id.titleNews);
            holder.dateNews = (TextView) convertView.findViewById(R.id.dateNews);
            holder.auteurNews = (TextView) convertView.findViewById(R.id.auteurNews);
            holder.layoutDiapo = (LinearLayout) convertView
                    .findViewById(R.id.layoutDiapo);
            holder.textDiapo = (TextView) convertView.findViewById(R.id.textDiapo);
            FontManager.getInstance().setFont(holder.titleNews, 0);
            FontManager.getInstance().setFont(holder.dateNews, 1);
            FontManager.getInstance().setFont(holder.auteurNews, 1);
            holder.logoVid = (ImageView) convertView.findViewById(R.id.logoVid);
            holder.progress = (ProgressBar) convertView
                    .findViewById(R.id.progressBar);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Both badges are hidden first because a recycled row may still show the badge of the item
        // it displayed before.
        holder.layoutDiapo.setVisibility(View.GONE);
        holder.logoVid.setVisibility(View.GONE);

        // A video with a non-empty ID takes precedence; the slideshow count appears only without
        // such a video and with two or more slideshow entries, e.g. 5 entries show "5" and a
        // single entry shows nothing.
        if (mData.get(position).getEnclosureVid() != null
                && !"".equalsIgnoreCase(mData.get(position).getEnclosureVid()
                .getVideoID())) {

            holder.logoVid.setVisibility(View.VISIBLE);

        } else if ((mData.get(position).getEnclosureDiapo() != null) && (mData.get(position).getEnclosureDiapo().size() > 1)) {

            holder.layoutDiapo.setVisibility(View.VISIBLE);
            holder.textDiapo.setText(""
                    + mData.get(position).getEnclosureDiapo().size());

        }

        holder.titleNews.setText(mData.get(position).getTitle());
        holder.dateNews.setText(mData.get(position).getPubDate());
        holder.auteurNews.setText(mData.get(position).getCreator());
        FontManager.getInstance().setFont(holder.titleNews, 0);
        FontManager.getInstance().setFont(holder.dateNews, 1);
        FontManager.getInstance().setFont(holder.auteurNews, 1);
        // The bar is shown on every bind and hidden once the image view reports an update; a new
        // listener is set on each bind, capturing this row's bar through the final local p.
        holder.progress.setVisibility(View.VISIBLE);
        final ProgressBar p = holder.progress;
        holder.previewImageView.setOnUpdateListener(new TVArtworkImageView.OnUpdateListener() {
            @Override
            public void onImageUpdated(Bitmap bitmap) {
                p.setVisibility(View.GONE);
            }
        });

        // The second argument passes no_data_img as the drawable resource handed to the image view
        // alongside the item's image artwork.
        holder.previewImageView.setArtwork(TVArtwork.artwork(mData.get(
                        position).getEnclosureImg(), null),
                R.drawable.no_data_img);
        // Row height is 9/16 of the width with integer division, e.g. width 1080 gives 1080 * 9 /
        // 16 = 607 pixels.
        convertView.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, width * 9 / 16));

        return convertView;
    }

    /**
     * Cached child views of one row, stored as that row's tag.
     */
    private class ViewHolder {
        public TVArtworkImageView previewImageView;
        public ProgressBar progress;
        public ImageView logoVid;
        public TextView titleNews;
        public TextView dateNews;
        public TextView textDiapo;
        public TextView auteurNews;

        public LinearLayout layoutDiapo;
    }

}
