/*
 * Shows TV channels as square logo tiles in a two-way list and highlights the tile of the channel
 * last passed to setCurrentChannel. Each call to setCurrentChannel asks for a redraw, so getView
 * works out the highlight again for every visible tile.
 */
package com.velnemex.telestar.ui.screens.live;

import android.content.Context;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.velnemex.telestar.R;
import com.velnemex.telestar.TelestarApplication;
import com.velnemex.telestar.model.TVChannel;
import com.velnemex.telestar.ui.components.LogoView;
import com.jess.ui.TwoWayAbsListView;

import java.util.List;

public class ChannelsLiveAdapter extends ArrayAdapter<TVChannel> 
{
	private static final String TAG = "ChannelsLiveAdapter";
	/**
	 * Channel to highlight, or null for none. It is matched with equals, so a different instance
	 * that equals a listed channel still gets the highlight.
	 */
	TVChannel currentChannel;
	private List<TVChannel> channels;
	private Context context;
	
	public ChannelsLiveAdapter( Context context, int textViewResourceId, List<TVChannel> objects ) {
		super(context, textViewResourceId, objects);
		this.channels = objects;
		this.context = context;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Log.i(TAG,"::getView:position=" + position );
		View view = convertView;
		// Converts 82 dp to pixels for the screen density, for example 164 px at density 2.0. The
		// result is both the width and the height of a new tile.
		int dp82InPX = (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 82, TelestarApplication.getAppContext().getResources().getDisplayMetrics() );
		
		if( view == null ) {
			LayoutInflater inflater = LayoutInflater.from( context );
			view = inflater.inflate(R.layout.view_live_channel_logo, null );
			// Layout params are set only when a view is inflated, so recycled views keep the size
			// they were given here.
			view.setLayoutParams( new TwoWayAbsListView.LayoutParams(dp82InPX,dp82InPX) );
		} 
		
		LogoView logoLiveView = (LogoView) view.findViewById(R.id.logoLiveView);
		
		final TVChannel channel = getItem(position);
		if( channel != null ) {
			logoLiveView.setChannel(channel);
			logoLiveView.setEnabled( false );
			// The background is set in both branches because views are recycled; otherwise a tile
			// reused for another channel would keep the grey highlight.
			if( currentChannel != null && channel.equals( currentChannel ))
				view.setBackgroundColor( 0xFF888888 );
			else 
				view.setBackgroundColor( 0x00000000 );
		}
		
		return view;
	}
		
	//////////////////////////////////////////////
	// setCurrentChannel
	//
	// Set the current Channel
	//////////////////////////////////////////////
	public void setCurrentChannel(TVChannel currentChan) {
		currentChannel = currentChan;
		// Redraws the visible rows so the highlight moves to the new channel.
		notifyDataSetChanged();
	}
}
