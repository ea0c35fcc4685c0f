/*
 * Renders one channel lineup as a grid cell: a logo with a fallback name label and a channel-count
 * line, styled as selected when the view is selected or its lineup is the active one.
 * setChannelLineup binds the data and must run before the update posted by setSelected, which
 * reads the stored lineup. Tablets show selection by text colour and logo transparency, other
 * devices by showing or hiding a highlight image; a resource flag read once in the constructor
 * picks the mode.
 */
package com.velnemex.telestar.ui.screens.settings;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnemex.telestar.R;
import com.velnemex.telestar.model.TVChannelLineup;
import com.velnemex.telestar.ui.components.TVArtworkImageView;
import com.velnemex.telestar.ui.core.FontManager;
import com.velnemex.telestar.util.FavoritesHelper;

public class LineupCellView extends FrameLayout {
    /**
     * Lineup from the last bind; the deferred update in setSelected reads it again when it runs.
     */
    private TVChannelLineup mLineup;

    private Context mContext;
    /**
     * Read once from the is_tablet boolean resource; picks colour and alpha styling on tablets,
     * the highlight image otherwise.
     */
    private boolean mIsTablet;

    public LineupCellView(Context context) {
        super(context);

        mContext = context;

        // Inflates the cell layout with this view as the parent, so the findViewById lookups below
        // search its children.
        inflate(context, R.layout.view_settings_cell_lineups_cell, this);

        FontManager.getInstance().setFont(this, R.id.textViewName, 3);
        FontManager.getInstance().setFont(this, R.id.textViewChannelsCount, 0);

        mIsTablet = mContext.getResources().getBoolean(R.bool.is_tablet);

        // FrameLayout draws this foreground drawable above all of its children.
        setForeground(getResources().getDrawable(R.drawable.item_background_holo_dark));
    }

    public void setChannelLineup(TVChannelLineup lineup) {
        mLineup = lineup;

        final TextView tvName = (TextView) findViewById(R.id.textViewName);
        TVArtworkImageView ivLogo = (TVArtworkImageView) findViewById(R.id.imageViewLogo);

        // Reset to visible on every bind because a recycled cell may have hidden the name after
        // showing an earlier lineup's logo.
        tvName.setVisibility(VISIBLE);
        tvName.setText(mLineup.name);

        // Hide the name once the logo image is available
        ivLogo.setOnUpdateListener(new TVArtworkImageView.OnUpdateListener() {
            @Override
            public void onImageUpdated(Bitmap image) {
                tvName.setVisibility(GONE);
            }
        });

        // The listener is registered before the artwork is set, so it is already in place when the
        // logo image arrives.
        ivLogo.setArtwork(mLineup.logo);

        TextView tvChannelsCount = (TextView) findViewById(R.id.textViewChannelsCount);

        // Identity comparison: the cell counts as selected if the view is selected or this exact
        // object is the active lineup, so the active lineup stays highlighted without any
        // selection.
        boolean isSelected = isSelected() || lineup == TVChannelLineup.activeInstance();

        if (mIsTablet) {
            if (isSelected) {
                tvChannelsCount.setTextColor(Color.BLACK);

                // View.setAlpha exists only from API 11, so older devices skip the dimming and
                // keep the logo fully opaque.
                if (Build.VERSION.SDK_INT >= 11) {
                    ivLogo.setAlpha(1f);
                }
            } else {
                tvChannelsCount.setTextColor(Color.GRAY);

                if (Build.VERSION.SDK_INT >= 11) {
                    ivLogo.setAlpha(0.5f);
                }
            }
        } else {
            ImageView ivHighlight = (ImageView) findViewById(R.id.imageViewHighlight);

            ivHighlight.setVisibility(isSelected ? VISIBLE : GONE);
        }

        // With favourites on, the active lineup's template gets two string arguments, the
        // favourites count then the total; for example 12 favourites out of 180 channels passes
        // "12" and "180". Every other lineup passes only the integer total.
        if ((lineup == TVChannelLineup.activeInstance()) && (FavoritesHelper.isFavoritesEnabled(mContext))) {
            String tpl = getContext().getString(R.string.settings_lineup_channels_count_fav);
            tvChannelsCount.setText(String.format(tpl, String.valueOf(FavoritesHelper.getFavoritesChannelsSizeForActualBouquet(mContext)), String.valueOf(mLineup.channels.size())));
        } else {
            String tpl = getContext().getString(R.string.settings_lineup_channels_count);
            tvChannelsCount.setText(String.format(tpl, mLineup.channels.size()));
        }
    }

    @Override
    public void setSelected(final boolean selected) {
        // The update is posted, so it runs on the UI thread after the current message, while
        // super.setSelected below takes effect at once; it reads mLineup only when it runs, so
        // setChannelLineup must have been called by then.
        post(new Runnable() {
            @Override
            public void run() {
                final TextView tvChannelsCount = (TextView) findViewById(R.id.textViewChannelsCount);
				
				Log.d("EZE", "setSelected : " + selected + " (" + mLineup + ")");

                // Same rule as in setChannelLineup: an unselected cell still shows as selected if
                // it holds the active lineup.
                boolean isSel = selected || mLineup == TVChannelLineup.activeInstance();

                if (mIsTablet) {
                    if (isSel) {
                        tvChannelsCount.setTextColor(Color.BLACK);
                    } else {
                        tvChannelsCount.setTextColor(Color.GRAY);
                    }
                } else {
                    ImageView ivHighlight = (ImageView) findViewById(R.id.imageViewHighlight);

                    ivHighlight.setVisibility(isSel ? VISIBLE : GONE);
                }
				
				// As in setChannelLineup, the favourites count is shown only for the active lineup.
				if ((mLineup == TVChannelLineup.activeInstance()) && (FavoritesHelper.isFavoritesEnabled(mContext))) {
					String tpl = getContext().getString(R.string.settings_lineup_channels_count_fav);
					tvChannelsCount.setText(String.format(tpl, String.valueOf(FavoritesHelper.getFavoritesChannelsSizeForActualBouquet(mContext)), String.valueOf(mLineup.channels.size())));
				} else {
					String tpl = getContext().getString(R.string.settings_lineup_channels_count);
					tvChannelsCount.setText(String.format(tpl, mLineup.channels.size()));
				}
            }
        });

        super.setSelected(selected);
    }
}
