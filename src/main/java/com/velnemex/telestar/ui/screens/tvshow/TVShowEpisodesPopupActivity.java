/*
 * Shows every season of the series passed in the "extraSerie" extra, one row per season ID, each
 * holding a title and a horizontal grid of episodes. Each grid gets its adapter only after its
 * first layout, because item width and height are derived from the grid's measured height. Seasons
 * load asynchronously and their episodes are added to that grid's adapter on the UI thread.
 * Tapping an episode opens EpisodeDetailsPopupActivity with the program in "extraEpisode".
 * onResume reads the series from the intent again and reports the screen view with the genre name
 * and series title.
 */
package com.velnemex.telestar.ui.screens.tvshow;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velnemex.telestar.R;
import com.velnemex.telestar.model.Callbacks;
import com.velnemex.telestar.model.TVProgram;
import com.velnemex.telestar.model.TVSeason;
import com.velnemex.telestar.model.TVSeries;
import com.velnemex.telestar.ui.core.FontManager;
import com.velnemex.telestar.ui.core.PopupActivity;
import com.jess.ui.TwoWayAdapterView;
import com.jess.ui.TwoWayGridView;
import com.ubikod.capptain.android.sdk.CapptainAgent;

public class TVShowEpisodesPopupActivity extends PopupActivity
{
    private TVSeries mSerie;
    private LinearLayout root;
    private ProgressBar mLoadingPopupActivity;
    private TextView titleTVShowEpisodesScreen;

    protected void onCreate(Bundle savedInstanceState)
    {
        setContentView(R.layout.activity_tvshow_all_episodes);
        super.onCreate(savedInstanceState);

        // The series extra must be present, since its title is used immediately below and its
        // seasonIDs drive the rows.
        mSerie                  = (TVSeries) getIntent().getSerializableExtra("extraSerie");
        root                    = (LinearLayout) findViewById(R.id.root);
        titleTVShowEpisodesScreen = (TextView) findViewById(R.id.titleTVShowEpisodesScreen);
        titleTVShowEpisodesScreen.setText(mSerie.title.toUpperCase());

        FontManager.getInstance().setFont(TVShowEpisodesPopupActivity.this, R.id.titleTVShowEpisodesScreen, 3);
        FontManager.getInstance().setFont(TVShowEpisodesPopupActivity.this, R.id.titleAllEpisodes, 1);

        ImageView imageButtonClose = (ImageView) findViewById(R.id.imageButtonClose);
        imageButtonClose.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TVShowEpisodesPopupActivity.this.finish();
                    }
                });
        
        LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Each season row is 150 scaled by screen density, for example 300 pixels at density 2.0,
        // with a top margin of 5 scaled the same way.
        final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, pxToDp(150));
        lp.topMargin=pxToDp(5);
        mLoadingPopupActivity = (ProgressBar) findViewById(R.id.progressBar);
        mLoadingPopupActivity.setVisibility(View.GONE);

        // Rows are added to root in the order of seasonIDs, and the season number i is also used
        // for the title and for loading.
        for (Integer i : mSerie.seasonIDs)
        {
            // Inflated with no parent, so the shared layout params are applied when the row is
            // added to root.
            final View v = inflater.inflate(R.layout.view_tvshow_season_grid, null);
            root.addView(v, lp);

            final ProgressBar mLoadingGridView = (ProgressBar) v.findViewById(R.id.saisonProgressBar);

            TextView textViewNumberSaison = (TextView) v.findViewById(R.id.textViewNumberSaison);
            textViewNumberSaison.setText(getString(R.string.tvshow_details_saison) + i);
            FontManager.getInstance().setFont(textViewNumberSaison, 3);


            final TwoWayGridView mSeasonGridView = (TwoWayGridView) v.findViewById(R.id.saisonGridView);

            // Item size depends on the grid's height, which is known only after layout, so the
            // adapter is created inside this listener.
            final ViewTreeObserver vto = mSeasonGridView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    int itemH;
                    int itemW;
                    if(mIsTablet)
                    {
                        itemH = mSeasonGridView.getHeight();
                        // Tablet items use a 16:9 ratio; a height of 270 gives a width of 480,
                        // with integer division dropping any fraction.
                        itemW = ((itemH*16))/9;
                    }
                    else
                    {
                        itemH = mSeasonGridView.getHeight();
                        // Phone items use a 160:113 ratio; a height of 226 gives a width of 320.
                        itemW = ((itemH*160))/113;
                    }

                    mSeasonGridView.setAdapter(new TVShowSeasonGridAdapter(getApplicationContext(),itemW,itemH));
                    ViewTreeObserver obs = mSeasonGridView.getViewTreeObserver();
                    // Removing the listener keeps later layout passes from replacing the adapter
                    // and dropping episodes already added to it.
                    obs.removeGlobalOnLayoutListener(this);
                }
            });

            mSeasonGridView.setOnItemClickListener(new TwoWayAdapterView.OnItemClickListener() {
                public void onItemClick(TwoWayAdapterView<?> adapterView, View view, int position, long id) {

                    TVShowSeasonGridAdapter adapter = (TVShowSeasonGridAdapter) mSeasonGridView.getAdapter();
                    
                    final TVProgram program = adapter.getItem(position);
                    // A null item at the tapped position opens nothing.
                    if(program!=null)
                    {
                        final Intent intent = new Intent(getApplicationContext(), EpisodeDetailsPopupActivity.class);
                        intent.putExtra("extraEpisode",  program);
                        startActivity(intent);
                    }
                }
            });


            // The season loads asynchronously. Adapter changes are posted to the grid, so they run
            // after its first layout pass has set the adapter. For a null season, or one with no
            // episodes, the row spinner stays visible.
            mSerie.season(i, new Callbacks.SeasonCallback()
            {
                @Override
                public void run(final TVSeason season)
                {
                    mSeasonGridView.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            if(season!=null) {
                                for (TVProgram episode : season.episodes)
                                {
                                    TVShowSeasonGridAdapter adapter = (TVShowSeasonGridAdapter) mSeasonGridView.getAdapter();
                                    adapter.add(episode);
                                    // The row spinner is hidden once at least one episode has been
                                    // added.
                                    mLoadingGridView.setVisibility(View.GONE);
                                }
                            }
                        }
                    });
                }
            });
        }
    }

    public int pxToDp(int px)
    {
        // Multiplies by the display density and adds 0.5 before truncating, so 5 at density 1.5
        // gives 7.5 + 0.5 = 8.
        float scale = getResources().getDisplayMetrics().density;
        return (int) (px * scale + 0.5f);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The series is read again from the intent, which onCreate also used.
        mSerie = (TVSeries) getIntent().getSerializableExtra("extraSerie");


        Bundle bundle = new Bundle();
        bundle.putString("nom_genre", mSerie.type.getFullName());
        bundle.putString("nomserie", mSerie.title);
        // Reports the screen under the name from the popup string resource, with the genre full
        // name and the series title in the bundle.
        CapptainAgent.getInstance(this).startActivity(this, getResources().getString(R.string.popup_serie_saisons) , bundle);

    }
}
