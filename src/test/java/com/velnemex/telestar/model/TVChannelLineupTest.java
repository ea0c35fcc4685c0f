/*
 * Loads every channel lineup and checks which channels each holds, in order, and that the active
 * lineup follows the bouquet id saved in the settings. The bouquet is set to "free" and the
 * fallback lineup activated first. The lineups are then fetched through a callback inside
 * StandIn.onWorker, and the instance returned by activeInstance must be the very object the map
 * holds under "free".
 */
package com.velnemex.telestar.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.velnemex.telestar.StandIn;
import com.velnemex.telestar.util.SettingsHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TVChannelLineupTest {

    /**
     * Keeps the lineup's own channel order, so the list asserts check order as well as membership.
     */
    private static List<Integer> ids(TVChannelLineup lineup) {
        List<Integer> ids = new ArrayList<Integer>();
        for (TVChannel channel : lineup.channels)
            ids.add(channel.channelId);
        return ids;
    }

    @Test
    public void lineupsLoadAndTheActiveOneFollowsTheSettings() throws Exception {
        StandIn.start();
        SettingsHelper.getInstance().setBouquetID("free");
        TVChannelLineup.fallbackInstance().activate();

        Map<String, TVChannelLineup> lineups = StandIn.onWorker(new Callable<Map<String, TVChannelLineup>>() {
            public Map<String, TVChannelLineup> call() {
                // A one-element array lets the anonymous callback hand its map to the enclosing
                // call. The array is read as soon as availableChannelLineups returns, so the
                // callback must have run by then; otherwise lineups is null and the first
                // lineups.get throws NullPointerException.
                final Map<String, TVChannelLineup>[] result = new Map[1];
                TVChannelLineup.availableChannelLineups(new Callbacks.ChannelLineupsCallback() {
                    public void run(Map<String, TVChannelLineup> channelLineups) {
                        result[0] = channelLineups;
                    }
                });
                return result[0];
            }
        });
        // channels in zap order; live-tagged ones also make the web TV lineup
        assertEquals(Arrays.asList(1, 2, 3, 16, 13, 14), ids(lineups.get("tnt")));
        // "free" is the "tnt" list with channel 22 appended.
        assertEquals(Arrays.asList(1, 2, 3, 16, 13, 14, 22), ids(lineups.get("free")));
        assertEquals(Arrays.asList(1, 2, 13), ids(lineups.get("webtv")));
        // Lookup is by id, not position: id 13 is the fifth entry of "tnt".
        assertEquals("M6", lineups.get("tnt").channelForId(13).name);

        TVChannelLineup active = StandIn.onWorker(new Callable<TVChannelLineup>() {
            public TVChannelLineup call() {
                return TVChannelLineup.activeInstance();
            }
        });
        // The check is on identity, not equality, so activeInstance must hand back the object
        // already in the map.
        assertSame(lineups.get("free"), active);
    }
}
