/*
 * Fills a list of currently airing programs, one row per TVProgramAiring, with channel number,
 * title, genre, duration, a relative start time, a rating badge, a preview image and the channel
 * logo. A null item yields an emptied row with its images, progress bar and channel number hidden.
 * getView sets the shared holder field before calling showRatingsIfAvailable, which reads that
 * field, so the two must run in that order. dateToDisplay picks the time label from the program's
 * start and runtime in seconds against TimeHelper.now().
 */
package com.velnemex.telestar.ui.screens.nowontv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velnemex.telestar.R;
import com.velnemex.telestar.model.TVProgramAiring;
import com.velnemex.telestar.ui.components.LogoView;
import com.velnemex.telestar.ui.components.TVArtworkImageView;
import com.velnemex.telestar.ui.core.FontManager;
import com.velnemex.telestar.util.FavoritesHelper;
import com.velnemex.telestar.util.TimeHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

public class NowOnTVListAdapter extends ArrayAdapter<TVProgramAiring> {
    /**
     * Holds the holder of the row being bound by the latest getView call; showRatingsIfAvailable
     * works on this field, not on a parameter.
     */
    ViewHolder holder;
    private class ViewHolder {

        public TextView channelNumberNOTVList;
        public TextView genreNOTVList;
        public TextView titleNOTVList;
        public TextView durationNOTVList;
        public TextView startTimeNOTVList;
        public TVArtworkImageView imageViewPreview;
        public ImageView imageViewRatting;
        public ImageView imageVideoStart;
        public LogoView logoViewNOTVList;
        public ProgressBar progressBar;
    }

    private LayoutInflater inflater;
    private Context context;


    /**
     * The inflater is built once here and reused for every new row.
     */
    public NowOnTVListAdapter(Context context) {
        super(context, R.layout.view_nowontv_list_cell);
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    @Override
    public long getItemId(int position) {

        // Item ids are positions.
        return position;
    }

    @Override
    public TVProgramAiring getItem(int position) {

        return super.getItem(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;

        // Views are found only when a row is first inflated and are cached in its tag.
        if (view == null) {
            view = inflater.inflate(R.layout.view_nowontv_list_cell, null);
            holder = new ViewHolder();

            holder.channelNumberNOTVList = (TextView) view.findViewById(R.id.channelNumberNOTVList);
            holder.titleNOTVList = (TextView) view.findViewById(R.id.titleNOTVList);
            holder.genreNOTVList = (TextView) view.findViewById(R.id.genreNOTVList);
            holder.durationNOTVList = (TextView) view.findViewById(R.id.durationNOTVList);
            holder.startTimeNOTVList = (TextView) view.findViewById(R.id.startTimeNOTVList);
            holder.imageViewPreview = (TVArtworkImageView) view.findViewById(R.id.imageViewPreview);
            holder.imageViewRatting = (ImageView) view.findViewById(R.id.imageViewRatting);
            holder.imageVideoStart = (ImageView) view.findViewById(R.id.imageVideoAvailable);
            holder.logoViewNOTVList = (LogoView) view.findViewById(R.id.logoViewNOTVList);
            holder.progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();

        }

        // Non-null items get all views made visible again, since a recycled row may have been
        // blanked for a null item.
        if (getItem(position) != null) {
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.channelNumberNOTVList.setVisibility(View.VISIBLE);
            holder.imageViewPreview.setVisibility(View.VISIBLE);

            if (getItem(position).isVideoAvailable) {
                holder.imageVideoStart.setVisibility(View.VISIBLE);

            } else {
                holder.imageVideoStart.setVisibility(View.GONE);

            }

            // A missing channel gives an empty channel number instead of failing.
            holder.channelNumberNOTVList.setText((getItem(position).channel != null ? getItem(position).channel.zapCode + "" : ""));

            // Favorite channels are marked yellow on black; all others are reset to black on
            // white, so a recycled row never keeps the wrong colors.
            if (getItem(position).channel != null && FavoritesHelper.isChannelFavorite(context, getItem(position).channel.channelId + "")) {
                holder.channelNumberNOTVList.setTextColor(Color.YELLOW);
                holder.channelNumberNOTVList.setBackgroundColor(Color.BLACK);

            } else {
                holder.channelNumberNOTVList.setTextColor(Color.BLACK);
                holder.channelNumberNOTVList.setBackgroundColor(Color.WHITE);
            }

            holder.titleNOTVList.setText(getItem(position).title);
            holder.genreNOTVList.setText(getItem(position).type != null && getItem(position).type.getShortName() != null ? getItem(position).type.getShortName() : "");
            // runtime is in seconds and divided down to whole minutes: 5400 gives "90mins.", and
            // 119 gives "1mins.".
            holder.durationNOTVList.setText(String.valueOf(getItem(position).runtime / 60) + "mins.");
            holder.startTimeNOTVList.setText(dateToDisplay(position));

            // Fonts are reapplied on every bind, not only at inflation.
            FontManager.getInstance().setFont(holder.titleNOTVList, 3);
            FontManager.getInstance().setFont(holder.channelNumberNOTVList, 0);
            FontManager.getInstance().setFont(holder.genreNOTVList, 1);
            FontManager.getInstance().setFont(holder.durationNOTVList, 1);
            FontManager.getInstance().setFont(holder.startTimeNOTVList, 1);
            // Must follow the assignment of holder above, because showRatingsIfAvailable reads
            // that field.
            showRatingsIfAvailable(position);
            // The fallback image depends on the program type's category id; unknown ids and a null
            // type keep the generic image.
            int NoDataImage = R.drawable.no_data_img;

            if (getItem(position).type != null)
            {
                switch (getItem(position).type.categoryId) {
                    case 1:
                        NoDataImage = R.drawable.no_data_img_film;
                        break;
                    case 14:
                        NoDataImage = R.drawable.no_data_img_divertissement;
                        break;
                    case 21:
                        NoDataImage = R.drawable.no_data_img_information;
                        break;
                    case 5:
                        NoDataImage = R.drawable.no_data_img_culture;
                        break;
                    case 12:
                        NoDataImage = R.drawable.no_data_img_jeu;
                        break;
                    case 11:
                        NoDataImage = R.drawable.no_data_img_jeunesse;
                        break;
                    case 10:
                        NoDataImage = R.drawable.no_data_img_magazine;
                        break;
                    case 13:
                        NoDataImage = R.drawable.no_data_img_musique;
                        break;
                    case 19:
                        NoDataImage = R.drawable.no_data_img_sport;
                        break;
                    case 3:
                        NoDataImage = R.drawable.no_data_img_serie;
                        break;
                }
            }
            // The fallback is shown at once, then setArtwork loads the preview and uses the same
            // fallback if it cannot be loaded.
            holder.imageViewPreview.setImageDrawable(getContext().getResources().getDrawable(NoDataImage));
            holder.imageViewPreview.setArtwork(getItem(position).preview, NoDataImage);
            // A final local copy is captured because the holder field points at another row as
            // soon as the next row is bound.
            final ViewHolder rowHolder = holder;
            holder.imageViewPreview.setOnUpdateListener(new TVArtworkImageView.OnUpdateListener() {
                @Override
                public void onImageUpdated(Bitmap image) {
                    // The spinner hides once the image view reports an image.
                    rowHolder.progressBar.setVisibility(View.GONE);
                }
            });

            holder.logoViewNOTVList.setChannel(getItem(position).channel);
            // The logo title, if the logo view has one, is forced to black.
            TextView logoTitle = (TextView) holder.logoViewNOTVList.findViewById(R.id.logo_title);
            if (logoTitle != null) {
                logoTitle.setTextColor(Color.BLACK);
            }

        } else {
            // The null-item branch clears the logo and hides the rating too.
            holder.progressBar.setVisibility(View.GONE);
            holder.channelNumberNOTVList.setVisibility(View.GONE);
            holder.logoViewNOTVList.setChannel(null);

            holder.imageViewRatting.setVisibility(View.GONE);
            holder.imageViewPreview.setVisibility(View.GONE);
            holder.titleNOTVList.setText("");
            holder.genreNOTVList.setText("");
            holder.durationNOTVList.setText("");
            holder.startTimeNOTVList.setText("");
        }

        return view;
    }

    /**
     * Maps the editorial rating to a badge with one, two or three marks; any other rating hides
     * the badge.
     */
    private void showRatingsIfAvailable(int position) {
        Drawable ratingDrawable = null;
        switch (getItem(position).editorialRating) {
            case OneStar:
                ratingDrawable = context.getResources().getDrawable(R.drawable.pg_box_t);
                break;
            case TwoStars:
                ratingDrawable = context.getResources().getDrawable(R.drawable.pg_box_tt);
                break;
            case ThreeStars:
                ratingDrawable = context.getResources().getDrawable(R.drawable.pg_box_ttt);
                break;
            default:
                break;
        }
        if (ratingDrawable != null) {
            holder.imageViewRatting.setImageDrawable(ratingDrawable);
            holder.imageViewRatting.setVisibility(View.VISIBLE);
        } else {
            holder.imageViewRatting.setVisibility(View.GONE);
        }
    }

    /**
     * Picks one of five label kinds; start and runtime are seconds, like now, and are multiplied
     * by 1000 only when a Date is built.
     */
    private String dateToDisplay(int position) {
        String txt = null;
        SimpleDateFormat formatter;
        long now = TimeHelper.now();

        // Ended programs show their start time, with a different format for starts since the
        // beginning of today than for earlier starts.
        if (getItem(position).start + getItem(position).runtime < now) {
            if (getItem(position).start >= TimeHelper.startOfDay(now)) {
                formatter = new SimpleDateFormat(context.getResources().getString(R.string.time_today_past_at));
            } else {
                formatter = new SimpleDateFormat(context.getResources().getString(R.string.time_past_at));
            }

            txt = formatter.format(new Date(getItem(position).start * 1000L));
        } else if (now >= getItem(position).start && now <= getItem(position).start + getItem(position).runtime) {
            // Programs on air show elapsed time; now equal to the end still counts as on air.
            // Started 5000 s ago gives 5000 / 3600 = 1 hour; started 1200 s ago gives 1200 / 60 =
            // 20 minutes.
            if (now - getItem(position).start > 3600) {
                txt = String.format(context.getResources().getString(R.string.time_more_than), (now - getItem(position).start) / 3600);
            } else {
                txt = String.format(context.getResources().getString(R.string.time_for), (now - getItem(position).start) / 60);
            }
        } else {
            // Programs starting within the hour show minutes left, for example 600 s gives 10;
            // under 60 s uses the "now" label.
            if (getItem(position).start - now < 3600) {
                if (getItem(position).start - now < 60) {
                    txt = context.getResources().getString(R.string.time_now);
                } else {
                    txt = String.format(context.getResources().getString(R.string.time_soon), (getItem(position).start - now) / 60);
                }
            } else {

                // Later starts show a clock time, with a "today" format up to the end of the
                // current day and another format beyond it.
                if (getItem(position).start <= TimeHelper.endOfDay(now)) {
                    formatter = new SimpleDateFormat(context.getResources().getString(R.string.time_today_at));
                } else {
                    formatter = new SimpleDateFormat(context.getResources().getString(R.string.time_next_at));
                }

                txt = formatter.format(new Date(getItem(position).start * 1000L));
            }
        }

        return txt;
    }

}
