/*
 * Fetches the zapping videos and checks how many arrive and the first one's date, video path and
 * thumbnail count.
 */
package com.velnemex.telestar.model;

import static org.junit.Assert.assertEquals;

import com.velnemex.telestar.StandIn;
import com.velnemex.telestar.util.TimeHelper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TVZappingTest {

    @Test
    public void zappingVideosOfTheLastDays() throws Exception {
        StandIn.start();
        final StandIn.Answer<List<TVZapping>> answer = new StandIn.Answer<List<TVZapping>>();
        TVZapping.zappings(new Callbacks.ZappingsCallback() {
            public void run(List<TVZapping> zappings) {
                answer.set(zappings);
            }
        });
        List<TVZapping> zappings = answer.get();
        assertEquals(3, zappings.size());
        // the day as local midnight, in milliseconds
        assertEquals(TimeHelper.startOfDay(TimeHelper.now() - 86400) * 1000, zappings.get(0).date);
        // Only the path is compared, so the host the URL points at does not matter.
        assertEquals("/media/zapping/1.mp4", zappings.get(0).videoURL.getPath());
        assertEquals(2, zappings.get(0).thumbnails.size());
    }
}
