/*
 * Shows one TV program episode in a cell: placeholder artwork with a spinner until the real
 * artwork arrives, the episode number, the subtitle in upper case, and the next upcoming airing on
 * a channel in the active lineup. setEpisodes does all the binding, and it skips the work when
 * given an episode equal to the current one, so rebinding a recycled cell with the same program
 * keeps its loaded image. The temporary-detach event is passed on to the preview image view.
 */
package com.velnemex.telestar.ui.screens.tvshow;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velnemex.telestar.R;
import com.velnemex.telestar.model.TVChannelLineup;
import com.velnemex.telestar.model.TVProgram;
import com.velnemex.telestar.ui.components.TVArtworkImageView;
import com.velnemex.telestar.ui.components.TVArtworkShadowedImageView;
import com.velnemex.telestar.ui.core.FontManager;
import com.velnemex.telestar.util.TimeHelper;
import com.velnemex.util.DrawableHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class TVShowEpisodeCell extends FrameLayout {
    private TextView textViewEpisodeTime;
    private TVProgram mEpisode;

    public TVShowEpisodeCell(Context context) {
        super(context);
        inflate(context, R.layout.view_tvshow_episode, this);
    }

    public void setEpisodes(TVProgram episode) {
        // The first call always binds because mEpisode starts null; later calls rebind only when
        // equals reports a different episode.
        if (mEpisode == null || !mEpisode.equals(episode)) {
            mEpisode = episode;
            final TVArtworkShadowedImageView imageViewPreview = (TVArtworkShadowedImageView) findViewById(R.id.imageViewPreview);
            final TextView textViewEpisodeNumber = (TextView) findViewById(R.id.textViewEpisodeNumber);
            final TextView textViewEpisodeName = (TextView) findViewById(R.id.textViewEpisodeName);
            textViewEpisodeTime = (TextView) findViewById(R.id.textViewEpisodeTime);
            // The airing line is hidden by default and shown again only when an upcoming broadcast
            // is found below.
            textViewEpisodeTime.setVisibility(View.GONE);
            final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);

            //reset
            progressBar.setVisibility(View.VISIBLE);
            // The placeholder replaces any artwork left from a previous episode before the new
            // artwork is requested.
            imageViewPreview.setImageDrawable(DrawableHelper.getInstance().getDrawableResource(getContext(), R.drawable.no_data_img));

            // The spinner shown by the reset is hidden as soon as the preview reports an updated
            // bitmap.
            imageViewPreview.setOnUpdateListener(new TVArtworkImageView.OnUpdateListener() {
                @Override
                public void onImageUpdated(Bitmap bitmap) {
                    progressBar.setVisibility(View.GONE);
                }
            });
            // The localized label is joined directly to the episode number, so episode 3 shows as
            // the label text followed by 3.
            textViewEpisodeNumber.setText(getContext().getString(R.string.tvshow_details_episode) + mEpisode.episode);
            textViewEpisodeName.setText(mEpisode.subtitle.toUpperCase());

            // With an empty artworks list, only the placeholder stays visible.
            if(mEpisode.artworks.size()!=0) {
                // Only the first artwork is used; the spinner stays until the image view calls the
                // update listener.
                imageViewPreview.setArtwork(mEpisode.artworks.get(0));
            } else {
                progressBar.setVisibility(View.GONE);
            }

            FontManager.getInstance() .setFont(this, R.id.textViewEpisodeNumber,  3);
            FontManager.getInstance() .setFont(this, R.id.textViewEpisodeName,    1);
            FontManager.getInstance() .setFont(this, R.id.textViewEpisodeTime,    0);


            // A null or empty broadcasts list leaves the airing line hidden.
            if(mEpisode.broadcasts!=null && mEpisode.broadcasts.size()!=0) {

                ArrayList<TVProgram.TVBroadcast> listRediffusions = new ArrayList<>();
                for (TVProgram.TVBroadcast br : mEpisode.broadcasts) {
                    // Broadcasts are kept only if they start after now and their channel is found
                    // in the active lineup; start is in seconds, as the multiplication by 1000 for
                    // formatting shows.
                    if (br.start > TimeHelper.now() && TVChannelLineup.activeInstance().channelForId(br.channelId) !=null) {
                        listRediffusions.add(br);
                    }
                }

                if (listRediffusions.size() > 0) {

                    // Ascending order by start puts the earliest upcoming broadcast at index 0,
                    // the only one displayed.
                    Collections.sort(listRediffusions, new Comparator<TVProgram.TVBroadcast>() {
                        public int compare(TVProgram.TVBroadcast br1, TVProgram.TVBroadcast br2) {
                            return (int)(br1.start - br2.start);
                        }
                    });
                    textViewEpisodeTime.setVisibility(View.VISIBLE);
                    // Both times are reduced to the start of their day, so a broadcast later today
                    // uses the today format and any later day uses the full date format.
                    if (TimeHelper.startOfDay(listRediffusions.get(0).start) == TimeHelper.startOfDay(TimeHelper.now())) {
                        SimpleDateFormat formatter = new SimpleDateFormat(getContext().getString(R.string.tvshow_details_next_airing_today_date_format));
                        // SimpleDateFormat takes milliseconds, so a start of 1,700,000,000 seconds
                        // is formatted as 1,700,000,000,000.
                        textViewEpisodeTime.setText(getContext().getString(R.string.tvshow_details_next_airing_today, formatter.format(listRediffusions.get(0).start*1000L)));
                    }
                    else{
                        SimpleDateFormat formatter = new SimpleDateFormat(getContext().getString(R.string.tvshow_details_next_airing_date_format));
                        textViewEpisodeTime.setText(formatter.format(listRediffusions.get(0).start*1000L));
                    }
                }
            }
        }


    }

    /**
     * Called to inform the view that it's now only temporarily detached
     */
    @Override
    public void onStartTemporaryDetach() {
        super.onStartTemporaryDetach();
        // Forwards the event to the artwork preview view.
        TVArtworkShadowedImageView preview = (TVArtworkShadowedImageView) findViewById(R.id.imageViewPreview);
        preview.onStartTemporaryDetach();
    }
}
