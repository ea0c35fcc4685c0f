/*
 * Shows one channel in the guide's channel column. It inflates a layout that holds a logo view and
 * a zap code label. setChannel gives both views the channel and colours the zap code yellow for a
 * favourite and white otherwise. Temporary detaches are passed on to the logo view.
 */
package com.velnemex.telestar.ui.screens.epg;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velnemex.telestar.R;
import com.velnemex.telestar.model.TVChannel;
import com.velnemex.telestar.ui.components.LogoView;
import com.velnemex.telestar.ui.core.FontManager;
import com.velnemex.telestar.util.FavoritesHelper;

public class EPGChannelCellView extends FrameLayout {

    /**
     * Last channel bound. It starts null, so the first setChannel call does the work.
     */
    private TVChannel mChannel;

    public EPGChannelCellView(Context context) {
        super(context);
        inflate(context, R.layout.view_epg_channel_cell, this);
        FontManager.getInstance().setFont(this, R.id.textViewChannelZapCode, 1);
    }

    public void setChannel(TVChannel channel) {
        // Skipping an equal channel avoids repeating the logo and favourite work when a recycled
        // cell gets the same channel again. channel must not be null, because equals is called on
        // it.
        if (!channel.equals(mChannel)) {
            mChannel = channel;
            LogoView logoView = (LogoView) findViewById(R.id.logoView);
            TextView tvChannelZapCode = (TextView) findViewById(R.id.textViewChannelZapCode);
            logoView.setChannel(channel);

            tvChannelZapCode.setText("" + channel.zapCode);
            // The favourite lookup takes the channel id as a string.
            if(FavoritesHelper.isChannelFavorite(getContext(),String.valueOf(channel.channelId))) {
                tvChannelZapCode.setTextColor(Color.YELLOW);
            }
            else {
                tvChannelZapCode.setTextColor(Color.WHITE);
            }
        }
    }

    @Override
    public void onStartTemporaryDetach() {
        super.onStartTemporaryDetach();
        LogoView logoView = (LogoView) findViewById(R.id.logoView);
        logoView.onStartTemporaryDetach();
    }
}
