/*
 * Lets the user pick favorite channels from a grid of the active lineup's logos and turn the
 * favorites feature on or off. The channel list is the lineup with a null inserted at index 0, so
 * grid positions match the adapter, where position 0 is the deselect-all cell. The adapter is
 * created only after the grid's first layout, because cell size comes from the grid's measured
 * width. Each grid click updates the stored favorites through FavoritesHelper, then refreshes the
 * adapter's cached ids, the count in the title and the on/off toggle, which ends on only when at
 * least one favorite remains.
 */
package com.velnemex.telestar.ui.screens.settings;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnemex.telestar.R;
import com.velnemex.telestar.model.TVChannel;
import com.velnemex.telestar.model.TVChannelLineup;
import com.velnemex.telestar.ui.components.LogoView;
import com.velnemex.telestar.ui.components.TVArtworkImageView;
import com.velnemex.telestar.ui.core.FontManager;
import com.velnemex.telestar.ui.core.PopupActivity;
import com.velnemex.telestar.util.FavoritesHelper;
import com.jess.ui.TwoWayAdapterView;
import com.jess.ui.TwoWayGridView;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity to display favorites summary
 * Click on close button to return to previous activity
 */

public class FavoritesChannelsPopupActivity extends PopupActivity {
	
	private final static String TAG = "FavoritesChannelsPopupActivity";

	private TwoWayGridView mChannelsGridView;
	
	/**
	 * Created in the layout listener, so it is null until the grid has been laid out once.
	 */
	ChannelsFavoritesAdapter mAdapter;
	
	private List<TVChannel> mChannels;
	
	private TextView mSceenTitle;
	
	private TextView mActivateTxt;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    
	    setContentView(R.layout.activity_favorites_channels);
		super.onCreate(savedInstanceState);
		mActivateTxt = (TextView)findViewById(R.id.textViewTitle);
		mSceenTitle = (TextView)findViewById(R.id.textScreenTitle);
		ImageView imageButtonClose = (ImageView)findViewById(R.id.imageButtonClose);
		imageButtonClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG,"imageButtonClose clicked");
				finish();	
			}});
		
		// The title shows how many favorite ids are stored, filled into the favorites_title
		// format.
		mActivateTxt.setText(getResources().getString(
				R.string.favorites_title
				, FavoritesHelper.getFavoritesIDs(this).size()));
		
        FontManager.getInstance().setFont(this, R.id.textViewTitle, 3);
        FontManager.getInstance().setFont(this, R.id.textScreenTitle, 3);
        
 		// A null entry at index 0 stands for the "deselect all" cell
 		mChannels = new ArrayList<TVChannel>(TVChannelLineup.activeInstance().channels);
 		// Shifts every channel one place, so grid position n shows lineup channel n − 1.
 		mChannels.add(0, null);
        TVArtworkImageView imageViewLineupLogoTopBar = (TVArtworkImageView)findViewById(R.id.imageViewLineupLogoTopBar);
        
        imageViewLineupLogoTopBar.setArtwork(TVChannelLineup.activeInstance().logo);
        
        final ImageButton toggle = (ImageButton)findViewById(R.id.btnActive);
		if(FavoritesHelper.isFavoritesEnabled(this)){
			toggle.setBackgroundResource(R.drawable.btn_on);
		} else {
			toggle.setBackgroundResource(R.drawable.btn_off);
		}

		toggle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if(FavoritesHelper.isFavoritesEnabled(FavoritesChannelsPopupActivity.this)){
            		FavoritesHelper.desableFavorites(FavoritesChannelsPopupActivity.this);
            		toggle.setBackgroundResource(R.drawable.btn_off);
            	}else{
            		toggle.setBackgroundResource(R.drawable.btn_on);
            		FavoritesHelper.enableFavorites(FavoritesChannelsPopupActivity.this);
            		// Turning the feature on only lasts if favorites exist; with none stored it is
            		// switched straight back off.
            		if(FavoritesHelper.getFavoritesIDs(FavoritesChannelsPopupActivity.this) == null || FavoritesHelper.getFavoritesIDs(FavoritesChannelsPopupActivity.this).size()<1){
            			FavoritesHelper.desableFavorites(FavoritesChannelsPopupActivity.this);
                		toggle.setBackgroundResource(R.drawable.btn_off);
            		}
            	}
			}
		});

        mChannelsGridView = (TwoWayGridView) findViewById(R.id.gridView);
        
        
        mChannelsGridView.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() 
        {
			
			@SuppressWarnings("deprecation")
			public void onGlobalLayout() {
				Log.e(TAG,"::onCreateView:Channels");
				// Runs after layout, when the grid has a real width, e.g. 1200 px over 4 columns
				// gives 300 px cells and itemH = 300 × 3 / 5 = 180 px in integer math.
				int itemW = mChannelsGridView.getWidth()/mChannelsGridView.getNumColums();
				
		        
		        int itemH = itemW*3/5;
		        
		        
		        mAdapter = new ChannelsFavoritesAdapter(FavoritesChannelsPopupActivity.this, mChannels, itemW, itemH);
				mChannelsGridView.setAdapter(mAdapter);
		        
				// Removing the listener stops later layouts from building a new adapter each time.
				mChannelsGridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});
        mChannelsGridView.setOnItemClickListener(
        		new TwoWayAdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(TwoWayAdapterView<?> parent, View view, int position, long id) {
						// Position 0 clears all favorites, and because every cell changes, the
						// whole grid is redrawn below through notifyDataSetChanged.
						if(position == 0){
							FavoritesHelper.reset(FavoritesChannelsPopupActivity.this);
							
						} else {
							List<String> favorites = FavoritesHelper.getFavoritesIDs(FavoritesChannelsPopupActivity.this);
							LogoView logoView = (LogoView) view.findViewById(R.id.logoView);
							// The look is chosen from the state before refreshFavorite updates the
							// stored id: a channel that was a favorite is grayed, otherwise it is
							// shown in full. Only this cell is restyled here, and the adapter's
							// ids are refreshed right after so recycled cells agree.
							if(favorites != null && favorites.contains(String.valueOf(mChannels.get(position).channelId))) {
								logoView.setGrayscaled(true);
								if (android.os.Build.VERSION.SDK_INT >= 11) {
		                         logoView.setAlpha(0.5f);
		                		}
								
							}else{
								logoView.setGrayscaled(false);
								if (android.os.Build.VERSION.SDK_INT >= 11) {
		                         logoView.setAlpha(1.0f);
		                		}
							}
							FavoritesHelper.refreshFavorite(FavoritesChannelsPopupActivity.this, String.valueOf(mChannels.get(position).channelId));
						}
						mAdapter.setFavoritesChannelsIDs();
						mActivateTxt.setText(getResources().getString(
								R.string.favorites_title
								, FavoritesHelper.getFavoritesIDs(FavoritesChannelsPopupActivity.this).size()));
						if( position == 0){
							mAdapter.notifyDataSetChanged();
						}
						// The toggle follows the stored list: one or more favorites turns the
						// feature on, and none turns it off.
						if(FavoritesHelper.getFavoritesIDs(FavoritesChannelsPopupActivity.this) != null
								&& FavoritesHelper.getFavoritesIDs(FavoritesChannelsPopupActivity.this).size()>=1){
							toggle.setBackgroundResource(R.drawable.btn_on);
							FavoritesHelper.enableFavorites(FavoritesChannelsPopupActivity.this);
						}else{
							toggle.setBackgroundResource(R.drawable.btn_off);
							FavoritesHelper.desableFavorites(FavoritesChannelsPopupActivity.this);
						}
					}
        		});
            
        

				
	}
	
	
	
}
