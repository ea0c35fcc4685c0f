/*
 * Shows the settings screen in one of two forms, chosen by whether the inflated layout contains
 * the expandable settings list (phone) or separate frames per section (tablet). On phone, a single
 * adapter feeds the list and group clicks either expand a section or open a popup, device list or
 * dialog. On tablet, each frame opens a popup for a result, and onActivityResult uses the request
 * code to redraw just the matching cell. The toOpen value, copied from the hosting MainActivity,
 * asks for the lineups section to be opened once; whichever path acts on it resets it to -1 both
 * here and in the activity. onResume reports social login states, the alert count, the active
 * lineup and the favorite channel names to the analytics agent.
 */
package com.velnemex.telestar.ui.screens.settings;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velnemex.telestar.R;
import com.velnemex.telestar.model.TVChannel;
import com.velnemex.telestar.model.TVChannelLineup;
import com.velnemex.telestar.ui.MainActivity;
import com.velnemex.telestar.ui.components.TVArtworkImageView;
import com.velnemex.telestar.ui.core.FontManager;
import com.velnemex.telestar.ui.core.ScreenFragment;
import com.velnemex.telestar.ui.popups.PVRLoginPopupActivity;
import com.velnemex.telestar.ui.popups.PushStatePopup;
import com.velnemex.telestar.util.AlertsHelper;
import com.velnemex.telestar.util.FavoritesHelper;
import com.velnemex.telestar.util.SettingsHelper;
import com.velnemex.telestar.util.free.FreeHelper;
import com.velnemex.telestar.util.zapping.ZappingDevice;
import com.velnemex.telestar.util.zapping.ZappingHelper;
import com.velnemex.util.DrawableHelper;
import com.facebook.Session;
import com.ubikod.capptain.android.sdk.CapptainAgent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SettingsScreenFragment extends ScreenFragment {

	
	
	/**
	 * Request codes passed to startActivityForResult by the tablet frames; onActivityResult
	 * switches on them to pick which cell to redraw, so each value must stay distinct.
	 */
	private final static int REQUEST_ALERTS = 1;
	private final static int REQUEST_LINEUPS = 2;
	private final static int REQUEST_REMOTES = 3;
	private final static int REQUEST_SOCIAL = 4;
	private final static int REQUEST_STB = 5;
	private final static int REQUEST_PUSH = 6;

	
	public FrameLayout mFrame;
	/**
	 * Null when the inflated layout has no listViewSettings, which is how the tablet layout is
	 * detected here and in onResume.
	 */
	public ExpandableListView mList;
	/**
	 * Pending section request read from MainActivity; -1 means nothing to open, and any other
	 * value makes this screen open the lineups section once.
	 */
	private int toOpen;
	

	private static final String TAG = "SettingsScreenFragment";
	
	//******************************************
	//Functions
	//******************************************
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		//Create
		View v = inflater.inflate(R.layout.fragment_screen_settings, container, false);
		
		//Title
        FontManager.getInstance().setFont((ViewGroup)v, R.id.textViewScreenTitle, 3);
        
        //Init data
        this.mFrame = (FrameLayout)v.findViewById(R.id.layoutScreenContent);
        this.mList = (ExpandableListView)v.findViewById(R.id.listViewSettings);
        // Casts the host to MainActivity, so this fragment can only be attached to that activity.
        toOpen = ((MainActivity)getActivity()).getmSettingsMenuOpen();
        
        //Check the view to inflate (version phone or tablet)
        if(this.mList != null) {
        	
        	this.createPhoneVersion(v);
        	
        } else {
        	
        	this.createTabletVersion(v);
        }

		
		return v;
    }
	
	private void createPhoneVersion(View v) {

    	// Kept final so both listeners below can read the group count when collapsing the other
    	// groups.
    	final SettingsPhoneAdapter adapter = new SettingsPhoneAdapter(this.getActivity());
    	this.mList.setAdapter(adapter);
    	this.mList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    	
    	
    	// Returning true consumes the click so the list does not expand the group; groups 0 and 1
    	// return false and expand normally after their analytics event, while groups 2 to 6 open
    	// something else or do nothing.
    	this.mList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				
				boolean ret = false;
				Bundle bundle = new Bundle();
				
				switch (groupPosition) {
				case 0:		// Alerts
					CapptainAgent.getInstance(SettingsScreenFragment.this.getActivity()).sendEvent(SettingsScreenFragment.this.getResources().getString(R.string.event_settings_alerte), null);
					break;
				case 1:		// Lineups
					bundle = new Bundle();
					// The analytics event carries the name of the currently active lineup under
					// the key nombouquet.
					bundle.putString("nombouquet",TVChannelLineup.activeInstance().name);
					CapptainAgent.getInstance(getActivity()).sendEvent(getActivity().getResources().getString(R.string.event_settings_bouquet), bundle);
					
					break;
				case 2:		// Remotes
					if(ZappingHelper.getInstance() != null) {
						
						// After a device is picked, invalidating the adapter makes the list redraw
						// its rows from current data, so the new remote shows up.
						ZappingHelper.getInstance().showZappingDeviceListScreen(SettingsScreenFragment.this.getActivity(), new ZappingHelper.OnDeviceSelectionListener() {
							@Override
							public void onDeviceSelected(ZappingDevice device) {
								
								((SettingsPhoneAdapter)SettingsScreenFragment.this.mList.getExpandableListAdapter()).notifyDataSetInvalidated();
							}
						});
					} else {
						
						// Without a zapping helper there is no device list to show, so a
						// cancelable alert explains that no remote is available.
						AlertDialog ad = new AlertDialog.Builder(SettingsScreenFragment.this.getActivity())  
			            .setCancelable(true)  
			            .setTitle(android.R.string.dialog_alert_title)  
			            .setMessage(R.string.settings_no_remote_available)  
			            .setPositiveButton(android.R.string.ok, null)  
			            .create();  
						ad.show();
					}
					ret = true;
					break;
				case 3:		// Social
					
					Intent intent = new Intent(SettingsScreenFragment.this.getActivity(), SocialPopupActivity.class);
					SettingsScreenFragment.this.startActivity(intent);
					ret = true;
					break;
				case 4:		// PVR
					
					intent = new Intent(SettingsScreenFragment.this.getActivity(), PVRLoginPopupActivity.class);
					SettingsScreenFragment.this.startActivity(intent);				
					ret = true;
					break;
				case 5:		// Push
					
					intent = new Intent(SettingsScreenFragment.this.getActivity(), PushStatePopup.class);
					SettingsScreenFragment.this.startActivity(intent);
					ret = true;
					break;
				case 6:
					
					// Group 6 only consumes the click, so it never expands and only triggers the
					// collapse below.
					ret = true;
					break;
				}
				
				//Collapse others if ret
				if(ret) {
					
					// Only runs for consumed clicks, because in that case the expand listener
					// below never fires to collapse the other groups.
					for(int i = 0; i < adapter.getGroupCount(); i++) {
						
						if(i != groupPosition) {
							SettingsScreenFragment.this.mList.collapseGroup(i);
						}
					}
				}
				
				return ret;
			}
		});
    	
    	// Keeps at most one group open: expanding group 1 while group 0 is open collapses group 0
    	// and every other index.
    	this.mList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			
			@Override
			public void onGroupExpand(int groupPosition) {
				for(int i = 0; i < adapter.getGroupCount(); i++) {
					
					if(i != groupPosition) {
						SettingsScreenFragment.this.mList.collapseGroup(i);
					}
				}
			}
		});
	}
	
	private void createTabletVersion(View v) {
		
		//Frames
		FrameLayout frameAlerts = (FrameLayout)v.findViewById(R.id.frameAlerts);
		FrameLayout frameLineups = (FrameLayout)v.findViewById(R.id.frameLineups);
		FrameLayout frameRemotes = (FrameLayout)v.findViewById(R.id.frameRemotes);
		FrameLayout frameSocial = (FrameLayout)v.findViewById(R.id.frameSocial);
		FrameLayout frameStb = (FrameLayout)v.findViewById(R.id.frameStb);
		FrameLayout frameAbout = (FrameLayout)v.findViewById(R.id.frameAbout); 
		FrameLayout framePush = (FrameLayout)v.findViewById(R.id.framePush); 
		
		
		
		//Events
		framePush.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SettingsScreenFragment.this.getActivity(), PushStatePopup.class);
				// Started for a result so that onActivityResult redraws the push cell with the new
				// state when the popup closes.
				SettingsScreenFragment.this.startActivityForResult(intent, REQUEST_PUSH);			
			}
		});
		
		frameAlerts.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SettingsScreenFragment.this.getActivity(), AlertsPopupActivity.class);
				SettingsScreenFragment.this.startActivityForResult(intent, REQUEST_ALERTS);
				CapptainAgent.getInstance(getActivity()).sendEvent(getResources().getString(R.string.event_settings_alerte), null);

			}
		});
		
		frameLineups.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString("nombouquet",TVChannelLineup.activeInstance().name);
				CapptainAgent.getInstance(getActivity()).sendEvent(getActivity().getResources().getString(R.string.event_settings_bouquet), bundle);

				Intent intent = new Intent(SettingsScreenFragment.this.getActivity(), LineupsPopupActivity.class);
				SettingsScreenFragment.this.startActivityForResult(intent, REQUEST_LINEUPS);
			}
		});
		
		frameRemotes.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				if(ZappingHelper.getInstance() != null) {
					
					// Inside this onClick the parameter is named view, so v refers to the root
					// view passed to createTabletVersion, which the refresh needs to find the
					// remotes frame; the REQUEST_REMOTES result also refreshes the same cell.
					ZappingHelper.getInstance().showZappingDeviceListScreenForResult(SettingsScreenFragment.this, REQUEST_REMOTES, new ZappingHelper.OnDeviceSelectionListener() {
						@Override
						public void onDeviceSelected(ZappingDevice device) {
							SettingsScreenFragment.this.refreshTabletRemotesCell(v);
						}
					});
				} else {
					
					AlertDialog ad = new AlertDialog.Builder(SettingsScreenFragment.this.getActivity())  
		            .setCancelable(true)  
		            .setTitle(android.R.string.dialog_alert_title)  
		            .setMessage(R.string.settings_no_remote_available)  
		            .setPositiveButton(android.R.string.ok, null)  
		            .create();  
					ad.show();					
				}
			}
		});
		
		frameSocial.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SettingsScreenFragment.this.getActivity(), SocialPopupActivity.class);
				SettingsScreenFragment.this.startActivityForResult(intent, REQUEST_SOCIAL);
			}
		});
		
		frameStb.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent(SettingsScreenFragment.this.getActivity(), PVRLoginPopupActivity.class);
				SettingsScreenFragment.this.startActivityForResult(intent, REQUEST_STB);				
			}
		});
		
		frameAbout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SettingsScreenFragment.this.getActivity(), AboutPopupActivity.class);
				SettingsScreenFragment.this.startActivity(intent);				
			}
		});
		
		//Set contents and formats
		this.refreshTabletAlertsCell(v);
		this.refreshTabletLineupsCell(v);
		this.refreshTabletRemotesCell(v);
		this.refreshTabletSocialCell(v);
		this.refreshTabletStbCell(v);
		this.refreshTabletPushCell(v);
		FontManager.getInstance().setFont(frameAbout, R.id.textViewTitle, 2);
		
		// Handles the pending lineups request by opening the lineups popup directly. Clearing
		// toOpen here, before onResume runs, keeps onResume from calling expandGroup on the null
		// list of the tablet layout.
		if(toOpen != -1) {
			Bundle bundle = new Bundle();
			bundle.putString("nombouquet",TVChannelLineup.activeInstance().name);
			CapptainAgent.getInstance(getActivity()).sendEvent(getActivity().getResources().getString(R.string.event_settings_bouquet), bundle);
			Intent intent = new Intent(this.getActivity(), LineupsPopupActivity.class);
			this.startActivityForResult(intent, REQUEST_LINEUPS);
			toOpen = -1;
			((MainActivity)this.getActivity()).setmSettingsMenuOpen(-1);
		}
	}
	
	private void refreshTabletAlertsCell(View v) {
		
		//Frame
		FrameLayout frameAlerts = (FrameLayout)v.findViewById(R.id.frameAlerts);
		
		//Labels
		FontManager.getInstance().setFont(frameAlerts, R.id.textViewTitle, 2);
		FontManager.getInstance().setFont(frameAlerts, R.id.textViewNumber, 2);
		FontManager.getInstance().setFont(frameAlerts, R.id.textViewAlerts, 2);
		
		
		//Number
		TextView tvNumber = (TextView)frameAlerts.findViewById(R.id.textViewNumber);
		// The count is shown as text, and the label below uses the singular string for both 0 and
		// 1 and the plural string from 2 up.
		int count = AlertsHelper.getInstance().getAlertsCount();
		tvNumber.setText("" + count );
		
		//Text
		TextView tvAlerts = (TextView)frameAlerts.findViewById(R.id.textViewAlerts);
		if(count <= 1) {
			tvAlerts.setText(R.string.settings_alert);
		} else {
			tvAlerts.setText(R.string.settings_alerts);
		}
		
	}
	private void refreshTabletPushCell(View v) {
		
		//Frame
		FrameLayout framePush = (FrameLayout)v.findViewById(R.id.framePush);
		
		//Labels
		FontManager.getInstance().setFont(framePush, R.id.textViewTitlePush, 2);
		TextView pushStateText = (TextView)v.findViewById(R.id.textViewTitlePushState);
		if(SettingsHelper.getInstance().getPushNotificationState()){
			pushStateText.setText(R.string.settings_title_push_active);
		}else{
			pushStateText.setText(R.string.settings_title_push_unactive);
		}
		
	}
	private void refreshTabletLineupsCell(View v) {
		
		//Frame
		FrameLayout frameLineups = (FrameLayout)v.findViewById(R.id.frameLineups);
		
		//Labels
		FontManager.getInstance().setFont(frameLineups, R.id.textViewTitle, 2);
		FontManager.getInstance().setFont(frameLineups, R.id.textViewNumber, 2);
		FontManager.getInstance().setFont(frameLineups, R.id.textViewChannelsOn, 2);
		
		//Number
		TextView tvNumber = (TextView)frameLineups.findViewById(R.id.textViewNumber);
		
		TextView tvTxtChannels = (TextView)frameLineups.findViewById(R.id.textViewChannelsOn);
		
		String size = "";
		String txtChannels = "";
		// With favorites enabled, the cell shows the number of favorite channels in the current
		// bouquet with the favorites label; otherwise it shows the channel count of the active
		// lineup with the channels-on label.
		if(FavoritesHelper.isFavoritesEnabled(getActivity())) {
			size += String.valueOf(FavoritesHelper.getFavoritesChannelsSizeForActualBouquet(getActivity()));
			txtChannels += getResources().getString(R.string.settings_channels_favorites);
		}else{
			size += String.valueOf(TVChannelLineup.activeInstance().channels.size());
			txtChannels += getResources().getString(R.string.settings_channels_on);
		}
		
		
		tvNumber.setText(size);
		tvTxtChannels.setText(txtChannels);
		
		//Logo
		TVArtworkImageView ivLineupLogo = (TVArtworkImageView)frameLineups.findViewById(R.id.imageLineupLogo);		
		// The lineup logo is refreshed together with the count, so a lineup change made in the
		// popup updates both.
		ivLineupLogo.setArtwork(TVChannelLineup.activeInstance().logo);
	}
	
	private void refreshTabletRemotesCell(View v) {
		
		//Frame
		FrameLayout frameRemotes = (FrameLayout)v.findViewById(R.id.frameRemotes);

		//Labels
		FontManager.getInstance().setFont(frameRemotes, R.id.textViewTitle, 2);
		FontManager.getInstance().setFont(frameRemotes, R.id.textViewRemoteName, 2);
		
		//Name and logo
		TextView tvRemoteName = (TextView)frameRemotes.findViewById(R.id.textViewRemoteName);
		
		ImageView ivDevice = (ImageView)frameRemotes.findViewById(R.id.imageViewDevice);
		
		// Starts from the no-remote text with the icon hidden; both are replaced only when a
		// zapping helper exists and it reports an active device.
		tvRemoteName.setText(R.string.settings_no_remote);
		ivDevice.setVisibility(View.GONE);

		if(ZappingHelper.getInstance() != null) {
		
			ZappingDevice device = ZappingHelper.getInstance().getActiveDevice();
		
			if(device != null) {
				tvRemoteName.setText(device.getName());
				ivDevice.setVisibility(View.VISIBLE);
				ivDevice.setImageResource(device.getIconDrawableId());
			}			
		}
	}
	
	private void refreshTabletStbCell(View v) {
		
		//Frame
		FrameLayout frameStb = (FrameLayout)v.findViewById(R.id.frameStb);
		
		//Label
		FontManager.getInstance().setFont(frameStb, R.id.textViewTitle, 2);
		
		//Icon
		ImageView ivConnectionStatus = (ImageView)frameStb.findViewById(R.id.imageView);
		// The set-top box icon shows only the connected or disconnected state reported by
		// FreeHelper at the time of the refresh.
		ivConnectionStatus.setImageResource(FreeHelper.getInstance().isConnected() ? R.drawable.tablet_settings_icone_decodeur_on : R.drawable.tablet_settings_icone_decodeur_off);
	}
	
	private void refreshTabletSocialCell(View v) {
		
		//Frame
		FrameLayout frameSocial = (FrameLayout)v.findViewById(R.id.frameSocial);
		
		//Labels
		FontManager.getInstance().setFont(frameSocial, R.id.textViewTitle, 2);
		FontManager.getInstance().setFont(frameSocial, R.id.textViewTwitterStatus, 0);
		FontManager.getInstance().setFont(frameSocial, R.id.textViewFacebookStatus, 0);
		
		//Twitter
		TextView tvTwitterStatus = (TextView)frameSocial.findViewById(R.id.textViewTwitterStatus);
		ImageView ivTwitterStatus = (ImageView)frameSocial.findViewById(R.id.imageViewTwitterStatus);
		
		//Facebook
		TextView tvFacebookStatus = (TextView)frameSocial.findViewById(R.id.textViewFacebookStatus);
		ImageView ivFacebookStatus = (ImageView)frameSocial.findViewById(R.id.imageViewFacebookStatus);
		
		
		//Update facebook
		Session session = Session.getActiveSession();
				
		// Facebook counts as connected only when an active session exists and is opened; a null or
		// closed session shows the disconnected text and icon.
		if (session != null && session.isOpened()) {
				
			tvFacebookStatus.setText(R.string.settings_social_connected);
			ivFacebookStatus.setImageDrawable(DrawableHelper.getInstance().getDrawableResource(getActivity(), R.drawable.settings_icone_fb_co));
			
		} else {
			
			tvFacebookStatus.setText(R.string.settings_social_disconnected);
			ivFacebookStatus.setImageDrawable(DrawableHelper.getInstance().getDrawableResource(getActivity(), R.drawable.settings_icone_fb_non_co));
		}
		
		
		//Update Twitter
		if(SettingsHelper.getInstance().getTwitterAccessToken() == null) {
			
			tvTwitterStatus.setText(R.string.settings_social_disconnected);
			ivTwitterStatus.setImageDrawable(DrawableHelper.getInstance().getDrawableResource(getActivity(), R.drawable.settings_icone_tweeter_non_co));
		
		} else {
		
			tvTwitterStatus.setText(R.string.settings_social_connected);
			ivTwitterStatus.setImageDrawable(DrawableHelper.getInstance().getDrawableResource(getActivity(), R.drawable.settings_icone_tweeter_co));
		}
	}

	//******************************************
	//Life cycle
	//******************************************
    @Override
	public void onResume() {
    	super.onResume();
    	
    	if(this.mList != null) {
    		// A fresh adapter is set on every resume because the phone popups are started without
    		// a result callback, so this is how rows pick up changes made in them.
    		this.mList.setAdapter(new SettingsPhoneAdapter(getActivity()));
    	}
    	
    	CapptainAgent.getInstance(getActivity()).startActivity(getActivity(), getResources().getString(R.string.activity_settings), null);
    	
    	// Each value is sent as a boolean even when disconnected, so the analytics profile is
    	// overwritten rather than left stale.
    	Bundle bndl = new Bundle();
    	//statut facebook
    	Session session = Session.getActiveSession();
    	if (session != null && session.isOpened()){
    		bndl.putBoolean("facebook", true);
    	}else{
    		bndl.putBoolean("facebook", false);
    	}
    	//statut tweeter
    	if(SettingsHelper.getInstance().getTwitterAccessToken() != null) {
    		bndl.putBoolean("twitter", true);
    	}else{
    		bndl.putBoolean("twitter", false);	
    	}
    	//nombre d'alertes
    	bndl.putInt("nombrealertes", AlertsHelper.getInstance().getAlertsCount());
    	
    	//bouquet choisi
    	bndl.putString("choix_bouquets", TVChannelLineup.activeInstance().name);
    	
    	CapptainAgent.getInstance(getActivity()).sendAppInfo(bndl);
    	
		// Phone path for the pending request: expands group 1, the lineups section, once and
		// clears the flag here and in MainActivity so later resumes do not reopen it.
		if(this.toOpen != -1) {
			Bundle bundle = new Bundle();
			CapptainAgent.getInstance(getActivity()).sendEvent(getActivity().getResources().getString(R.string.event_settings_bouquet), bundle);

			mList.expandGroup(1);
			toOpen = -1;
			((MainActivity)getActivity()).setmSettingsMenuOpen(-1);
		}
		// Collects the names of active-lineup channels whose id, as a string, is marked favorite;
		// the list goes out through its toString form, e.g. two favorites A and B become "[A, B]",
		// and an empty list becomes "[]".
		List<String> nameFavoritechannel =  new ArrayList<String>();
		Iterator<TVChannel> iterator = TVChannelLineup.activeInstance().channels.iterator();
		while(iterator.hasNext()) {
			TVChannel channel = iterator.next();
			if(FavoritesHelper.isChannelFavorite(getActivity(), String.valueOf(channel.channelId))) {
				nameFavoritechannel.add(channel.name);
			}
		}
		Bundle bundle = new Bundle();
		bundle.putString("choix_chainesfavorites", nameFavoritechannel.toString());
		CapptainAgent.getInstance(getActivity()).sendAppInfo(bundle);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
    	// The result code is ignored, so the cell is redrawn even when the popup was cancelled;
    	// request codes not listed here only reach the superclass.
    	switch (requestCode) {
    		// getView() returns the root from onCreateView, so the refresh methods find the same
    		// frames they filled at creation time.
    		case REQUEST_ALERTS : this.refreshTabletAlertsCell(this.getView());
    		break;
			case REQUEST_LINEUPS: this.refreshTabletLineupsCell(this.getView());
			break;
			case REQUEST_REMOTES : this.refreshTabletRemotesCell(this.getView());
			break;
			case REQUEST_SOCIAL : this.refreshTabletSocialCell(this.getView());
			break;
			case REQUEST_STB : this.refreshTabletStbCell(this.getView());
			break;
			case REQUEST_PUSH : this.refreshTabletPushCell(this.getView());
			break;
		}
    	
    	// Called after the cell refresh so the superclass still sees every result, including the
    	// ones handled above.
    	super.onActivityResult(requestCode, resultCode, data);
    }
}
