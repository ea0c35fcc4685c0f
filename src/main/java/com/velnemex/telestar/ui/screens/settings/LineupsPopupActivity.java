/*
 * Shows a popup grid of broadcast channel lineups and switches the app to the one the user taps.
 * The grid is filled only after its first layout, once its size is known and the cell size can be
 * derived, from the lineups passed to the availableChannelLineups callback. A tap activates and
 * saves the lineup, replaces the zapping helper with one built for its name, reloads the data
 * retriever and closes the popup. A button opens the favourites popup, and its result refreshes
 * the cells so their counts match the new favourites.
 */
package com.velnemex.telestar.ui.screens.settings;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.velnemex.telestar.R;
import com.velnemex.telestar.model.Callbacks;
import com.velnemex.telestar.model.TVChannelLineup;
import com.velnemex.telestar.service.DataRetriever;
import com.velnemex.telestar.ui.core.FontManager;
import com.velnemex.telestar.ui.core.PopupActivity;
import com.velnemex.telestar.util.AnalyticsHelper;
import com.velnemex.telestar.util.SettingsHelper;
import com.velnemex.telestar.util.zapping.ZappingHelper;
import com.velnemex.telestar.util.zapping.ZappingHelperFactory;
import com.jess.ui.TwoWayAdapterView;
import com.jess.ui.TwoWayGridView;
import com.ubikod.capptain.android.sdk.CapptainAgent;

import java.util.ArrayList;
import java.util.Map;

public class LineupsPopupActivity extends PopupActivity {
    /**
     * Request code that onActivityResult matches to refresh the cells after the favourites popup.
     */
    final private int REQUEST_FAVORITES = 1;
    private TwoWayGridView mChannelsGridView;
    /**
     * Null until the lineups callback runs; item clicks and onActivityResult both use it.
     */
    private LineupsAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_popup_lineups);

        FontManager.getInstance().setFont(this, R.id.textViewTitle, 3);
        FontManager.getInstance().setFont(this, R.id.textViewMessage, 0);
        FontManager.getInstance().setFont(this, R.id.buttonManageFavorites, 2);

        WindowManager.LayoutParams wlp = getWindow().getAttributes();
        // 700 density-independent pixels converted to pixels, for example 1400 px at density 2.0;
        // only the window width is changed.
        wlp.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 700, getResources().getDisplayMetrics());

        getWindow().setAttributes(wlp);

        mChannelsGridView = (TwoWayGridView) findViewById(R.id.gridView);
        mChannelsGridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // A quarter of the width and half the height let four cells fit across and two
                // down; a 680 by 300 px grid gives 170 by 150 px cells. The sizes are final so the
                // callback can capture them.
                final int itemW = mChannelsGridView.getWidth() / 4;
                final int itemH = mChannelsGridView.getHeight() / 2;

                TVChannelLineup.availableChannelLineups(new Callbacks.ChannelLineupsCallback() {
                    @Override
                    public void run(Map<String, TVChannelLineup> channelLineups) {
                        // Each time the list loads, the name of the currently active lineup is
                        // sent as app info under the choix_bouquet key.
                        Bundle helpMapParam = new Bundle();
                        String typeBouquet = TVChannelLineup.activeInstance().name;
                        helpMapParam.putString("choix_bouquet", typeBouquet);
                        CapptainAgent.getInstance(LineupsPopupActivity.this).sendAppInfo(helpMapParam);


                        mAdapter = new LineupsAdapter(LineupsPopupActivity.this, new ArrayList<TVChannelLineup>(), itemW, itemH);

                        // Only lineups with broadcast set are listed, in the order the map's
                        // values iterate.
                        for (TVChannelLineup channelLineup : channelLineups.values()) {
                            if (channelLineup.broadcast) {
                                mAdapter.add(channelLineup);
                            }
                        }

                        mChannelsGridView.setAdapter(mAdapter);
                    }
                });

                // Removed after the first layout, so the lineups are requested once per creation
                // instead of on every later layout pass.
                mChannelsGridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        mChannelsGridView.setOnItemClickListener(new TwoWayAdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(TwoWayAdapterView<?> parent, View view, int position, long id) {
                final ProgressDialog progressDialog = ProgressDialog.show(LineupsPopupActivity.this, getString(R.string.settings_lineup_change_title), getString(R.string.settings_lineup_change_message), true);
                // The tapped lineup is activated, then its name is stored as the bouquet ID and
                // reported as a settings action.
                TVChannelLineup lineup = mAdapter.getItem(position);
                lineup.activate();
                SettingsHelper.getInstance().setBouquetID(lineup.name);
                AnalyticsHelper.getInstance().trackSettingsAction("Bouquet", lineup.name);

                // Any existing helper disconnects its active device and is deactivated before the
                // new one is created, so the old helper is shut down first.
                ZappingHelper zappingHelper = ZappingHelper.getInstance();
                if (zappingHelper != null) {
                    if (zappingHelper.getActiveDevice() != null) {
                        zappingHelper.getActiveDevice().disconnect();
                    }

                    zappingHelper.deactivate();
                }

                // The factory may return null for a lineup name; then no zapping helper is
                // activated.
                zappingHelper = ZappingHelperFactory.createZappingHelper(getApplicationContext(), lineup.name);
                if (zappingHelper != null) {
                    zappingHelper.activate();
                }

                // The retriever is cleared and reloaded with loadAiringForPredefinedHours(0) so
                // its data follows the new lineup.
                DataRetriever.getDtInstance().clear();
                DataRetriever.getDtInstance().loadAiringForPredefinedHours(0);

                // Rebinds the cells before the progress dialog is dismissed and the popup
                // finishes.
                mAdapter.notifyDataSetChanged();
                progressDialog.dismiss();

                finish();
            }
        });

        ImageView close = (ImageView) findViewById(R.id.btnClose);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Button buttonFavorites = (Button) findViewById(R.id.buttonManageFavorites);
        buttonFavorites.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
				Intent intent = new Intent(LineupsPopupActivity.this, FavoritesChannelsPopupActivity.class);
				// Started for a result so onActivityResult can refresh the count text when the
				// favourites popup returns.
				startActivityForResult(intent, REQUEST_FAVORITES);
            }
        });

        CapptainAgent.getInstance(this).startActivity(this, "choix_bouquet", null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_FAVORITES:
                // update views of the list here
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
                break;
            default:
                // Request codes this activity did not start go to the superclass.
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }
}
