/*
 * Builds the phone settings screen as an expandable list of eight fixed rows, each with its own
 * layout and view type; only the alerts and lineups rows expand, each to one child panel. Group
 * views are inflated only when no recycled view is passed in, and are then refreshed on every bind
 * from singletons such as the alerts, favorites, zapping and settings helpers, so their text
 * follows current state. The child panels fill their strips through asynchronous callbacks: the
 * lineup strip is filled once and its selection re-marked on each bind, while the alerts strip is
 * filled once when created. Picking a lineup or removing an alert invalidates the data set so
 * every row rebinds.
 */
package com.velnemex.telestar.ui.screens.settings;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velnemex.telestar.R;
import com.velnemex.telestar.model.Callbacks;
import com.velnemex.telestar.model.TVAppConfig;
import com.velnemex.telestar.model.TVChannelLineup;
import com.velnemex.telestar.model.TVProgramAiring;
import com.velnemex.telestar.service.DataRetriever;
import com.velnemex.telestar.ui.components.TVArtworkImageView;
import com.velnemex.telestar.ui.core.FontManager;
import com.velnemex.telestar.util.AlertsHelper;
import com.velnemex.telestar.util.AnalyticsHelper;
import com.velnemex.telestar.util.CalendarHelper;
import com.velnemex.telestar.util.FavoritesHelper;
import com.velnemex.telestar.util.SettingsHelper;
import com.velnemex.telestar.util.free.FreeHelper;
import com.velnemex.telestar.util.zapping.ZappingDevice;
import com.velnemex.telestar.util.zapping.ZappingHelper;
import com.velnemex.telestar.util.zapping.ZappingHelperFactory;
import com.velnemex.util.DrawableHelper;
import com.velnemex.util.ui.AutoStateButton;
import com.facebook.Session;
import com.ubikod.capptain.android.sdk.CapptainAgent;

import java.util.List;
import java.util.Map;

/**
 * Rows are identified by position alone: getGroup and getChild return null, and IDs come from
 * positions, so the ITEM_ constants alone decide the order of the screen.
 */
public class SettingsPhoneAdapter extends BaseExpandableListAdapter {

	/**
	 * Group positions of the rows; each value is also the row's view type, so they must stay
	 * contiguous from 0 to NB_ITEMS - 1.
	 */
	public static final int ITEM_ALERTS = 0;
	public static final int ITEM_LINEUPS = 1;
	public static final int ITEM_REMOTES = 2;
	public static final int ITEM_SOCIAL = 3;
	public static final int ITEM_STB = 4;
	public static final int ITEM_PUSH = 5;
	public static final int ITEM_ABOUT = 6;
	public static final int ITEM_PARTNERS = 7;
	
	/**
	 * Serves as both the group count and the group view type count, so it must equal the number of
	 * ITEM_ constants.
	 */
	public static final int NB_ITEMS = 8;
	
	/**
	 * Used for inflating layouts, reading resources and starting activities from the click
	 * handlers.
	 */
	private Context mContext;
	
	public SettingsPhoneAdapter(Context context) {
		mContext = context;
	}
	
	// Group
	
	@Override
	public int getGroupCount() {
		return NB_ITEMS;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return null;
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Positions double as IDs, which matches hasStableIds returning true because the set of
		// rows never changes.
		return groupPosition;
	}

	@Override
	public int getGroupTypeCount() {
		// One view type per row, so the list only recycles a row's view into the same row and the
		// lookups in getGroupView always find that row's widgets.
		return NB_ITEMS;
	}

	@Override
	public int getGroupType(int groupPosition) {
		return groupPosition;
	}
	
	// Child
	
	@Override
	public int getChildrenCount(int groupPosition) {
		// Only the alerts and lineups rows expand, each to a single panel; every other row has no
		// children, which also keeps its header in the collapsed background.
		int count;
		switch (groupPosition) {
		case ITEM_ALERTS:
		case ITEM_LINEUPS:
			count = 1;
			break;
		default:
			count = 0;
			break;
		}
		return count;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Packs group and child into one ID; for example group 1, child 0 gives 100, and IDs stay
		// distinct while a group has fewer than 100 children, which holds since the most is one.
		return groupPosition * 100 + childPosition;
	}

	@Override
	public int getChildTypeCount() {
		// Child types reuse the group position, which is only 0 or 1 for the two rows that have
		// children, so two types cover them.
		return 2;
	}

	@Override
	public int getChildType(int groupPosition, int childPosition) {
		return groupPosition;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// The panels carry their own clickable controls, so the panel row itself is never
		// selectable.
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// A recycled view always has this row's layout because each row has its own view type, so
		// the inflation below is skipped for it.
		ViewGroup v = null;
		v = (ViewGroup)convertView;
		if (v == null) {
			// First-time setup only: inflate the row's layout and apply fonts once; values that
			// change are set in the refresh switch further down.
			switch (groupPosition) {
			case ITEM_ALERTS:
				v = (ViewGroup)View.inflate(mContext, R.layout.view_settings_cell_alerts, null);
				FontManager.getInstance().setFont(v, R.id.textViewTitle, 2);
				FontManager.getInstance().setFont(v, R.id.textViewNumber, 2);
				FontManager.getInstance().setFont(v, R.id.textViewAlerts, 2);
				break;
			case ITEM_LINEUPS:
				v = (ViewGroup)View.inflate(mContext, R.layout.view_settings_cell_lineups, null);
				FontManager.getInstance().setFont(v, R.id.textViewTitle, 2);
                FontManager.getInstance().setFont(v, R.id.textViewNumber, 2);
                FontManager.getInstance().setFont(v, R.id.textViewChannelsOn, 2);
				break;
			case ITEM_REMOTES:
				v = (ViewGroup)View.inflate(mContext, R.layout.view_settings_cell_remotes, null);
				FontManager.getInstance().setFont(v, R.id.textViewTitle, 2);
                FontManager.getInstance().setFont(v, R.id.textViewRemoteName, 2);
				break;
			case ITEM_SOCIAL:
				v = (ViewGroup)View.inflate(mContext, R.layout.view_settings_cell_social, null);
				FontManager.getInstance().setFont(v, R.id.textViewTitle, 2);
                FontManager.getInstance().setFont(v, R.id.textViewTwitterStatus, 2);
                FontManager.getInstance().setFont(v, R.id.textViewFacebookStatus, 2);
				break;
			case ITEM_STB:
				v = (ViewGroup)View.inflate(mContext, R.layout.view_settings_cell_stb, null);
				FontManager.getInstance().setFont(v, R.id.textViewTitle, 2);
				break;
			case ITEM_PUSH:
				v = (ViewGroup)View.inflate(mContext, R.layout.view_settings_cell_push, null);
				FontManager.getInstance().setFont(v, R.id.textViewTitle, 2);
				// The same label is set again by the refresh switch below on this same call, so
				// this first value never survives the call.
				TextView pushStateText = (TextView) v.findViewById(R.id.textViewTitlePushState);
				if (SettingsHelper.getInstance().getPushNotificationState()) {
					pushStateText.setText(R.string.settings_title_push_active);
				} else {
					pushStateText.setText(R.string.settings_title_push_unactive);
				}
				break;
			case ITEM_ABOUT:
				v = (ViewGroup)View.inflate(mContext, R.layout.view_settings_cell_about, null);
				FontManager.getInstance().setFont(v, R.id.textViewTitle, 2);
                FontManager.getInstance().setFont(v, R.id.textViewVersion, Typeface.NORMAL);
                ImageButton ibVelnemex = (ImageButton) v.findViewById(R.id.imageButtonVelneMex);
                // Both logo buttons open a web page through ACTION_VIEW; the listeners are set at
                // inflation and stay with the view when it is recycled.
                ibVelnemex.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.studio.example"));
						mContext.startActivity(intent);
					}
				});
                ImageButton ibTelestar = (ImageButton) v.findViewById(R.id.imageButtonTelestar);
                ibTelestar.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.publisher.example"));
						mContext.startActivity(intent);
					}
				});
				break;
			case ITEM_PARTNERS:
                v = (ViewGroup) View.inflate(mContext, R.layout.view_settings_cell_partners, null);
				FontManager.getInstance().setFont(v, R.id.textViewTitle, 2);
			}
		}
		// Refresh step, run on every bind, so counts and statuses reflect current state even in a
		// recycled view.
		if (v != null) {
			// An expanded row with a panel gets a plain white background so it joins its child;
			// rows without children keep the menu background even when expanded.
			if (isExpanded && getChildrenCount(groupPosition) > 0) {
				v.setBackgroundResource(R.color.white);
			} else {
				v.setBackgroundResource(R.drawable.phone_set_fond_menu);
			}
			switch (groupPosition) {
			case ITEM_ALERTS:
				TextView tvNumber = (TextView) v.findViewById(R.id.textViewNumber);
				// Singular label for 0 or 1, plural above; for example a count of 3 shows "3" with
				// the plural string.
				int count = AlertsHelper.getInstance().getAlertsCount(); 
				tvNumber.setText(""+count);
				TextView tvAlerts = (TextView) v.findViewById(R.id.textViewAlerts);
				if (count <= 1) {
					tvAlerts.setText(R.string.settings_alert);
				} else {
					tvAlerts.setText(R.string.settings_alerts);
				}
				break;
			case ITEM_LINEUPS:
				tvNumber = (TextView) v.findViewById(R.id.textViewNumber);
				TextView tvTxtChannels = (TextView) v.findViewById(R.id.textViewChannelsOn);
				String size = "";
                String txtChannels = "";
				// With favorites enabled the count is the favorite channels of the current
				// bouquet, otherwise every channel of the active lineup; for example 12 favorites
				// shows "12" with the favorites label.
				if (FavoritesHelper.isFavoritesEnabled(mContext)) {
                    size += String.valueOf(FavoritesHelper.getFavoritesChannelsSizeForActualBouquet(mContext));
                    txtChannels += mContext.getResources().getString(R.string.settings_channels_favorites);

				} else {
                    size += String.valueOf(TVChannelLineup.activeInstance().channels.size());
                    txtChannels += mContext.getResources().getString(R.string.settings_channels_on);

                }
                tvNumber.setText(size);
                tvTxtChannels.setText(txtChannels);
				TVArtworkImageView ivLineupLogo = (TVArtworkImageView) v.findViewById(R.id.imageLineupLogo);
				ivLineupLogo.setArtwork(TVChannelLineup.activeInstance().logo);
				break;
			case ITEM_REMOTES:
				TextView tvRemoteName = (TextView) v.findViewById(R.id.textViewRemoteName);
				// The default text is set first, so a recycled view never keeps an old device name
				// when there is no helper or no active device.
				tvRemoteName.setText(R.string.settings_no_remote);
				if (ZappingHelper.getInstance() != null) {
					ZappingDevice device = ZappingHelper.getInstance().getActiveDevice();
					if (device != null) {
						tvRemoteName.setText(device.getName());
					}
				}
				break;
			case ITEM_SOCIAL:
				TextView tvTwitterStatus = (TextView) v.findViewById(R.id.textViewTwitterStatus);
				ImageView ivTwitterStatus = (ImageView) v.findViewById(R.id.imageViewTwitterStatus);
				TextView tvFacebookStatus = (TextView) v.findViewById(R.id.textViewFacebookStatus);
				ImageView ivFacebookStatus = (ImageView) v.findViewById(R.id.imageViewFacebookStatus);
				// Facebook counts as connected only when an active session exists and is open; the
				// other network counts as connected whenever an access token is stored.
				Session session = Session.getActiveSession();
				if (session != null && session.isOpened()) {					
					tvFacebookStatus.setText(R.string.settings_social_connected);
					ivFacebookStatus.setImageDrawable(DrawableHelper.getInstance().getDrawableResource(mContext, R.drawable.settings_icone_fb_co));
				} else {
					tvFacebookStatus.setText(R.string.settings_social_disconnected);
					ivFacebookStatus.setImageDrawable(DrawableHelper.getInstance().getDrawableResource(mContext, R.drawable.settings_icone_fb_non_co));
				}
				if (SettingsHelper.getInstance().getTwitterAccessToken() == null) {
					tvTwitterStatus.setText(R.string.settings_social_disconnected);
					ivTwitterStatus.setImageDrawable(DrawableHelper.getInstance().getDrawableResource(mContext, R.drawable.settings_icone_tweeter_non_co));
				} else {
					tvTwitterStatus.setText(R.string.settings_social_connected);
					ivTwitterStatus.setImageDrawable(DrawableHelper.getInstance().getDrawableResource(mContext, R.drawable.settings_icone_tweeter_co));
				}
				break;
			case ITEM_STB:
				ImageView ivStb = (ImageView) v.findViewById(R.id.imageViewStb);
				// The set-top box icon switches between the on and off drawables with FreeHelper's
				// connection state.
				ivStb.setImageResource(FreeHelper.getInstance().isConnected()? R.drawable.phone_set_icone_tvstaron : R.drawable.phone_set_icone_tvstaroff);
				break;
			case ITEM_PUSH:
				TextView pushStateText = (TextView) v.findViewById(R.id.textViewTitlePushState);
				if (SettingsHelper.getInstance().getPushNotificationState()) {
					pushStateText.setText(R.string.settings_title_push_active);
				} else {
					pushStateText.setText(R.string.settings_title_push_unactive);
				}
				break;
			case ITEM_ABOUT:
				TextView tvVersion = (TextView) v.findViewById(R.id.textViewVersion);
				try {
					// The version reads as name plus code, for example name 2.1 and code 45 give
					// "vers. 2.1 (45)"; if the package lookup fails the text is cleared instead.
					PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
					tvVersion.setText(String.format("vers. %s (%d)", pInfo.versionName, pInfo.versionCode));
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
					tvVersion.setText("");
				}
				break;
			case ITEM_PARTNERS:
				View buttonSpideo = v.findViewById(R.id.buttonSpideo);
				View buttonTDF = v.findViewById(R.id.buttonTDF);
				// Partner buttons use INVISIBLE rather than GONE, so a hidden button still keeps
				// its space in the layout.
				buttonSpideo.setVisibility(TVAppConfig.getInstance().isSpideoActive()? View.VISIBLE : View.INVISIBLE);
				buttonTDF.setVisibility(TVAppConfig.getInstance().isTDFFingerprintActive()? View.VISIBLE : View.INVISIBLE);
				
				break;
			}
		}
		return v;
	}

	@Override
	public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		ViewGroup v = null;
		v = (ViewGroup)convertView;
		if (v == null) {
			switch (groupPosition) {
			case ITEM_ALERTS:
				v = (ViewGroup)View.inflate(mContext, R.layout.view_settings_cell_alerts_sub, null);
				final TextView textViewNoAlert = (TextView) v.findViewById(R.id.textViewNoAlert);
				final ProgressBar progress = (ProgressBar) v.findViewById(R.id.progressBar);
				FontManager.getInstance().setFont(v, R.id.textViewAgenda, 2);
				FontManager.getInstance().setFont(v, R.id.textViewNoAlert, 2);
				// When alerts exist the strip loads asynchronously and the progress bar stays
				// until createAlertsList hides it; otherwise the empty message shows at once.
				if (AlertsHelper.getInstance().getAlertsCount() > 0) {
					createAlertsList(v);
					textViewNoAlert.setVisibility(View.GONE);
					progress.setVisibility(View.VISIBLE);
				} else {
					textViewNoAlert.setVisibility(View.VISIBLE);
					progress.setVisibility(View.GONE);
				}
				final ImageButton toggle = (ImageButton) v.findViewById(R.id.btnActive);
				// The toggle's starting background mirrors the stored calendar sync flag, because
				// the click handler reads the state back from that background.
				if (CalendarHelper.isSyncCalendarEnabled(mContext)) {
					toggle.setBackgroundResource(R.drawable.btn_on);
				} else {
					toggle.setBackgroundResource(R.drawable.btn_off);
				}
				toggle.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The toggle state is read from its current background
						if(toggle.getBackground().getConstantState() == mContext.getResources().getDrawable(R.drawable.btn_off).getConstantState()) {
							// Turning sync on stores the flag and pushes alerts to the calendar
							// only when some exist; turning it off stores the flag and, again only
							// with alerts, calls sync with false.
							toggle.setBackgroundResource(R.drawable.btn_on);
							CalendarHelper.enableSyncCalendar(mContext);
							if (AlertsHelper.getInstance().getAlertsCount() > 0) {
								CalendarHelper.syncWithCalendar(mContext, true);
							}
						} else {
							toggle.setBackgroundResource(R.drawable.btn_off);
							CalendarHelper.desableSyncCalendar(mContext);
							if (AlertsHelper.getInstance().getAlertsCount() > 0) {
								CalendarHelper.syncWithCalendar(mContext, false);
							}
						}
					}
				});
				break;
			case ITEM_LINEUPS:
				v = (ViewGroup)View.inflate(mContext, R.layout.view_settings_cell_lineups_sub, null);
                AutoStateButton btnFavorites = (AutoStateButton) v.findViewById(R.id.buttonManageFavorites);
				FontManager.getInstance().setFont(v, R.id.buttonManageFavorites, 2);
				// The strip gets one cell per broadcast lineup here, once; updateLineupList below
				// then marks which cell is active on every bind.
				createLineupList(v, (ExpandableListView) parent);
				btnFavorites.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						mContext.startActivity(new Intent(mContext, FavoritesChannelsPopupActivity.class));						
					}
				});
								
				break;
			}						
		}
		
		// The alerts panel has no per-bind refresh, while the lineups panel re-marks its selection
		// each time it is bound.
		switch (groupPosition) {
		case ITEM_ALERTS:
			break;
		case ITEM_LINEUPS:
			updateLineupList(v);
			break;
		}
		
		return v;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	/**
	 * Cells are added in the map's iteration order, skipping lineups whose broadcast flag is
	 * false; updateLineupList walks the same order with a running index, so both must see the same
	 * order and filter for each cell index to match its lineup.
	 */
	private void createLineupList(final ViewGroup parent, final ExpandableListView listView) {
		TVChannelLineup.availableChannelLineups(new Callbacks.ChannelLineupsCallback() {
			
			@Override
			public void run(Map<String, TVChannelLineup> lineups) {
				ViewGroup vg = (ViewGroup) parent.findViewById(R.id.layoutLineups);
				for (final String key : lineups.keySet()) {
	                final TVChannelLineup lineup = lineups.get(key);
                    if (lineup.broadcast) {
						LineupCellView cell = new LineupCellView(mContext);
						cell.setChannelLineup(lineup);
						// Cells are 108 dp square, converted to pixels; at a density of 2.0 each
						// side is 216 px.
						int w = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 108, mContext.getResources().getDisplayMetrics());
						int h = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 108, mContext.getResources().getDisplayMetrics());
						vg.addView(cell, new LinearLayout.LayoutParams(w, h));
                        cell.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								// An indeterminate dialog is shown during the switch and dismissed
								// once the steps below have run inside this click handler.
								final ProgressDialog dialog = ProgressDialog.show(mContext, mContext.getString(R.string.settings_lineup_change_title),
										mContext.getString(R.string.settings_lineup_change_message), true);
								// Order of the switch: activate the lineup, store its key as the
								// bouquet ID, then disconnect the old helper's device and
								// deactivate it before building a helper for the new key.
								lineup.activate();
								SettingsHelper.getInstance().setBouquetID(key);
								AnalyticsHelper.getInstance().trackSettingsAction("Bouquet", key);
								ZappingHelper helper = ZappingHelper.getInstance();
								if (helper != null) {
									if (helper.getActiveDevice() != null) {
										helper.getActiveDevice().disconnect();
									}
									helper.deactivate();
								}
								// The code allows the factory to return null, in which case no
								// zapping helper is activated for this lineup.
								helper = ZappingHelperFactory.createZappingHelper(mContext.getApplicationContext(), key);
								if (helper != null) {
									helper.activate();
								}
								// Cached airings were loaded for the old lineup, so they are
								// cleared before loading again.
								DataRetriever.getDtInstance().clear();
								DataRetriever.getDtInstance().loadAiringForPredefinedHours(0);
								// Invalidation makes the list rebind its rows, so the lineups
								// header count, logo and panel selection follow the new lineup.
								notifyDataSetInvalidated();
								dialog.dismiss();

                                Bundle bundle = new Bundle();
                                // The name is read after activate, so the event carries the newly
                                // active lineup.
                                bundle.putString("nombouquet", TVChannelLineup.activeInstance().name ); // has been just changed //
                                CapptainAgent.getInstance(mContext).sendEvent(mContext.getResources().getString(R.string.event_settings_bouquet), bundle) ;
							}
						});
					}
				}
			}
		});
	}
	
	/**
	 * Runs on every bind of the lineups panel and only toggles selection and scroll; it adds no
	 * cells.
	 */
	private void updateLineupList(final ViewGroup parent) {
		TVChannelLineup.availableChannelLineups(new Callbacks.ChannelLineupsCallback() {
			
			@Override
			public void run(final Map<String, TVChannelLineup> lineups) {
				final HorizontalScrollView sv =  (HorizontalScrollView)parent.findViewById(R.id.scrollViewLineups);
				final ViewGroup vg = (ViewGroup) parent.findViewById(R.id.layoutLineups);
				// Posted to the strip, so the marking runs later on the UI thread rather than
				// inside the callback.
				vg.post(new Runnable() {
					
					@Override
					public void run() {
						int index = 0;
						for (final TVChannelLineup lineup : lineups.values()) {
                            if (lineup.broadcast) {
								// The index advances only for broadcast lineups, mirroring how
								// createLineupList added cells.
								final View cell = vg.getChildAt(index++);
								// An identity comparison: the active lineup must be the very
								// object held in the map for its cell to be marked.
								if (lineup == TVChannelLineup.activeInstance()) {
									cell.setSelected(true);									
									// The half-second delay gives the strip time to lay out, so
									// the cell's position and width are known when scrolling.
									cell.postDelayed(new Runnable() {
										
										@Override
										public void run() {
											// Centres the cell in the strip; a cell at left 432
											// with width 216 in a 720-wide strip gives 432 + 108 -
											// 360 = 180.
											int scrollX = cell.getLeft() + cell.getWidth() / 2;
											scrollX -= sv.getWidth() / 2;
											sv.smoothScrollTo(scrollX, 0);
										}
									}, 500);
								} else {
									cell.setSelected(false);
								}
							}
						}
					}
				});
			}
		});
	}

	/**
	 * Fills the alerts strip asynchronously. The UI work is posted to the main looper so it runs on
	 * the UI thread once the airings arrive, and the progress bar is hidden first. The airings
	 * arrive on a worker thread, often while the strip is not yet attached, so posting through the
	 * view itself could lose the work.
	 */
	private void createAlertsList(final ViewGroup parent) {
		// Alerts are requested for the active lineup, and the callback receives the matching
		// airings.
		AlertsHelper.getInstance().getAlerts(TVChannelLineup.activeInstance(), new Callbacks.ProgramAiringsCallback() {
            public void run(final List<TVProgramAiring> airings) {
                final ViewGroup vg = (ViewGroup) parent.findViewById(R.id.layoutAlerts);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        parent.findViewById(R.id.progressBar).setVisibility(View.GONE);
                        for (final TVProgramAiring airing : airings) {
                            final AlertCellView cell = new AlertCellView(mContext);
                            cell.setProgramAiring(airing);
                            // Each alert card is 153 by 97 dp converted to pixels, and 16 is
                            // passed as the layout weight.
                            int w = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 153, mContext.getResources().getDisplayMetrics());
                            int h = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 97, mContext.getResources().getDisplayMetrics());
                            vg.addView(cell, new LinearLayout.LayoutParams(w, h, 16));
                            // Closing a card removes it from the strip and from the stored alerts,
                            // then invalidates so the header count rebinds; when none remain, the
                            // empty message shows and the progress bar stays hidden.
                            cell.setOnCloseClickListener(new OnClickListener() {
                                public void onClick(View v) {
                                    vg.removeView(cell);
                                    AlertsHelper.getInstance().removeAlert(airing);
                                    Toast.makeText(mContext, R.string.alert_removed, Toast.LENGTH_LONG).show();
                                    notifyDataSetInvalidated();
                                    final TextView textViewNoAlert = (TextView) parent.findViewById(R.id.textViewNoAlert);
                                    final ProgressBar progress = (ProgressBar) parent.findViewById(R.id.progressBar);
                                    if (AlertsHelper.getInstance().getAlertsCount() == 0) {
										textViewNoAlert.setVisibility(View.VISIBLE);
										progress.setVisibility(View.GONE);
                                    }
                                }
                            });
                        }
                    }
                });
            }
        });
	}

}
