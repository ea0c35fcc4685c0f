/*
 * Runs keyword searches against the active lineup and checks the three lists of a Result: matching
 * channels, airings and series. The same series search runs twice, and both runs must give the
 * same series and airings sorted by start.
 */
package com.velnemex.telestar.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velnemex.telestar.StandIn;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TVSearchTest {

    /**
     * Wraps the callback in a StandIn.Answer and returns the delivered Result.
     */
    private static TVSearch.Result search(String keywords, TVChannelLineup lineup) throws Exception {
        final StandIn.Answer<TVSearch.Result> answer = new StandIn.Answer<TVSearch.Result>();
        TVSearch.results(keywords, lineup, new Callbacks.SearchCallback() {
            public void run(TVSearch.Result result) {
                answer.set(result);
            }
        });
        return answer.get();
    }

    @Test
    public void resultsHoldChannelsAiringsAndSeries() throws Exception {
        StandIn.start();
        TVChannelLineup lineup = StandIn.onWorker(new Callable<TVChannelLineup>() {
            public TVChannelLineup call() {
                return TVChannelLineup.activeInstance();
            }
        });

        // "france" matches two channel names, France 2 first, and every matching airing is titled
        // "Bonjour la France". It matches no series.
        TVSearch.Result france = search("france", lineup);
        assertEquals(2, france.channels.size());
        assertEquals("France 2", france.channels.get(0).name);
        assertTrue(france.airings.size() > 0);
        for (TVProgramAiring airing : france.airings)
            assertEquals("Bonjour la France", airing.title);
        assertTrue(france.series.isEmpty());

        // the second search finds the series already known from the first
        for (int i = 0; i < 2; i++) {
            // The keywords hold two spaces in a row and an accented letter, and must still find
            // exactly series 1.
            TVSearch.Result series = search("enquêtes  de", lineup);
            assertEquals(1, series.series.size());
            assertEquals(1, series.series.get(0).id);
            assertTrue(series.airings.size() > 0);
            // Airings must come sorted by start, non-decreasing: each start is at most the next
            // one.
            for (int a = 1; a < series.airings.size(); a++)
                assertTrue(series.airings.get(a - 1).start <= series.airings.get(a).start);
        }
        // the reloaded list answers again later
        Thread.sleep(300);
        StandIn.idle();
    }
}
