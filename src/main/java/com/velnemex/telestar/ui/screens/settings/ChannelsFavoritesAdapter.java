/*
 * Supplies the cells of the favorite-channels grid: position 0 is a deselect-all entry, and every
 * other position shows a channel logo with its zap code. A channel counts as a favorite when its
 * id, as a string, is in a list of ids read from FavoritesHelper and cached here.
 * setFavoritesChannelsIDs must be called after the stored favorites change, or redrawn cells show
 * the old state.
 */
package com.velnemex.telestar.ui.screens.settings;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnemex.telestar.R;
import com.velnemex.telestar.model.TVChannel;
import com.velnemex.telestar.ui.components.LogoView;
import com.velnemex.telestar.ui.core.FontManager;
import com.velnemex.telestar.util.FavoritesHelper;
import com.jess.ui.TwoWayAbsListView;

import java.util.List;

public class ChannelsFavoritesAdapter extends ArrayAdapter<TVChannel> {

	public static final String TAG = "ChannelsFavoritesAdapter";
	
	private List<TVChannel> channelsList;
	private Context mContext;

	/**
	 * Cached copy of the favorite ids, possibly null; only the constructor and
	 * setFavoritesChannelsIDs refresh it.
	 */
	private List<String> favoritesChannelsIDs;

	private int mItemW;
	private int mItemH;
	
	public ChannelsFavoritesAdapter(Context context, List<TVChannel> channels, int itemW, int itemH) {
		super(context, 0, channels);
		this.channelsList = channels;
		this.mContext = context;
		this.favoritesChannelsIDs = FavoritesHelper.getFavoritesIDs(this.mContext);
		this.mItemW = itemW;
		this.mItemH = itemH;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Log.i(TAG,"::getView:position="+position);
		
		View view = convertView;

		if (view == null) {
			LayoutInflater layoutInflater = LayoutInflater.from(mContext);
			// Inflated with no parent, so the root's layout params are not applied and the grid's
			// params with the fixed cell size are set explicitly instead. Fonts and size are set
			// only on first inflation, and recycled views keep them.
			view = layoutInflater
					.inflate(R.layout.view_favorite_logo, null);

			TextView tvChannelZapCode = (TextView) view.findViewById(R.id.textViewChannelNumber);
			TextView tvDeselectAll = (TextView) view.findViewById(R.id.textViewDeselectAll);
			
			FontManager.getInstance().setFont(tvChannelZapCode, 0);
	        FontManager.getInstance().setFont(tvDeselectAll, 2);
	        
			TwoWayAbsListView.LayoutParams params = new TwoWayAbsListView.LayoutParams(mItemW, mItemH);
	        view.setLayoutParams(params);
		}

		LogoView logoView = (LogoView) view.findViewById(R.id.logoView);
		
        TVChannel channel = channelsList.get(position);

        

        RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.layoutChannelFavorite);
        FrameLayout frameLayout = (FrameLayout) view.findViewById(R.id.frame);
        TextView chanZap = (TextView) view.findViewById(R.id.textViewChannelNumber);
        TextView deselectAll = (TextView) view.findViewById(R.id.textViewDeselectAll);

        // The first cell is the "deselect all" entry, not a channel
        if( position == 0){
        	deselectAll.setVisibility(View.VISIBLE);
        	logoView.setChannel(null);
        	chanZap.setText("");
        } else {
        	deselectAll.setVisibility(View.GONE);
        	logoView.setChannel(channel);
        	chanZap.setText(String.valueOf(channel.zapCode));
        	
        	// Favorites are shown in full colour. Others are grayed and, on API 11 and up where
        	// View.setAlpha exists, drawn at half opacity.
        	if(this.favoritesChannelsIDs != null && favoritesChannelsIDs.contains(String.valueOf(channel.channelId))) {
        		logoView.setGrayscaled(false);
        		
        		if (android.os.Build.VERSION.SDK_INT >= 11) {
        		 logoView.setAlpha(1.0f);
        		}
        	}else{
        		logoView.setGrayscaled(true);
        		
        		if (android.os.Build.VERSION.SDK_INT >= 11) {
               	 logoView.setAlpha(0.5f);
               	}
        	}
        }
        
        logoView.setEnabled(false);
		
		return view;
	}
	
	public void setFavoritesChannelsIDs(){
		this.favoritesChannelsIDs = FavoritesHelper.getFavoritesIDs(this.mContext);
	}

}
