/*
 * Passes the buzz airing map from an asynchronous load to the catch-up fragment's showBuzz,
 * posting it through the fragment's handler so the grid updates on that handler's thread.
 */
package com.velnemex.telestar.ui.screens.catchup;

import android.util.Log;

import com.velnemex.telestar.model.Callbacks;
import com.velnemex.telestar.model.TVProgramAiring;

import java.util.Map;

class BuzzAiringMapCallback implements Callbacks.AiringMapCallback {
    final CatchUpScreenFragment fragment;

    BuzzAiringMapCallback(CatchUpScreenFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * A post still queued when the fragment stops is dropped, because onStop clears the handler's
     * callbacks.
     */
    @Override
    public void run(final Map<TVProgramAiring, Integer> dictionary) {
        Log.d("CatchUpScreenFragment", "last24HBuzz: ");

        // Update UI from UI thread
        fragment.mHandler.post(new Runnable() {
            @Override
            public void run() {
                // showBuzz sorts the map itself and shows the no-result message for null or empty
                // input.
                fragment.showBuzz(dictionary);
            }
        });
    }
};
