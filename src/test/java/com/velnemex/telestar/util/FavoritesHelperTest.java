/*
 * Checks that the favourites count includes only IDs present in the active lineup, and that
 * refreshFavorite toggles one ID in the stored list. It also checks that removing the last
 * favourite turns favourites off.
 */
package com.velnemex.telestar.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.velnemex.telestar.StandIn;
import com.velnemex.telestar.model.TVChannelLineup;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FavoritesHelperTest {

    @Test
    public void favouritesCountOnlyChannelsOfTheActiveLineup() throws Exception {
        StandIn.start();
        final Context context = RuntimeEnvironment.getApplication();
        // The bouquet ID and the activated fallback lineup decide which channel IDs count as part
        // of the actual bouquet.
        SettingsHelper.getInstance().setBouquetID("tnt");
        TVChannelLineup.fallbackInstance().activate();
        FavoritesHelper.enableFavorites(context);
        // 22 is only in the "free" lineup
        FavoritesHelper.setFavoritesIDs(context, Arrays.asList("1", "13", "22"));

        int count = StandIn.onWorker(new Callable<Integer>() {
            public Integer call() {
                return FavoritesHelper.getFavoritesChannelsSizeForActualBouquet(context);
            }
        });
        // Of the stored IDs 1, 13 and 22, only 1 and 13 belong to the active lineup, so the count
        // is 2.
        assertEquals(2, count);
        assertTrue(FavoritesHelper.isChannelFavorite(context, "13"));

        FavoritesHelper.refreshFavorite(context, "13");
        FavoritesHelper.refreshFavorite(context, "3");
        // refreshFavorite removes an ID already in the list (13) and appends a missing one (3) at
        // the end, which leaves 1, 22, 3.
        assertEquals(Arrays.asList("1", "22", "3"), FavoritesHelper.getFavoritesIDs(context));

        // dropping the last favourite turns the filter off
        FavoritesHelper.setFavoritesIDs(context, Arrays.asList("1"));
        FavoritesHelper.refreshFavorite(context, "1");
        assertFalse(FavoritesHelper.isFavoritesEnabled(context));
    }
}
