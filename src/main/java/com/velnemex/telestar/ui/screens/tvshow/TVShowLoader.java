/*
 * Loads the available TV series and delivers them on the thread whose looper the Handler was bound
 * to when the loader was built. Each start of loading begins a new fetch with no cached result.
 */
package com.velnemex.telestar.ui.screens.tvshow;

import android.content.Context;
import android.os.Handler;
import android.support.v4.content.Loader;

import com.velnemex.telestar.model.Callbacks;
import com.velnemex.telestar.model.TVSeries;

public class TVShowLoader extends Loader<TVShowLoadingData> {

    private Handler mHandler = new Handler();

    public TVShowLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        TVSeries.availableTVSeries(new Callbacks.SeriesCallback() {
            @Override
            public void run(final TVShowLoadingData series) {
                // The callback may run on another thread, so delivery is posted through the
                // handler instead of being called directly.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        deliverResult(series);
                    }
                });
            }
        });
    }
}
