/*
 * Asks the DataRetriever singleton for its sections 0, 1, 2, 3 and 5 on the "tnt" lineup. Each
 * answer comes back through a listener that keeps only the section asked for. Section 0 must hold
 * airings running now, and section 1 the airings that start where those end. The evening sections
 * must hold given titles at given local times.
 */
package com.velnemex.telestar.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velnemex.telestar.StandIn;
import com.velnemex.telestar.model.TVChannel;
import com.velnemex.telestar.model.TVChannelLineup;
import com.velnemex.telestar.model.TVProgramAiring;
import com.velnemex.telestar.util.SettingsHelper;
import com.velnemex.telestar.util.TimeHelper;

import java.util.Calendar;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The home screen's sections: now, next, tonight, late night and a future evening. */
@RunWith(RobolectricTestRunner.class)
public class DataRetrieverTest {

    /**
     * The listener ignores deliveries for any other section number, so a late answer for an
     * earlier section cannot fill this one.
     */
    private static Map<TVChannel, TVProgramAiring> section(final int section) throws Exception {
        final StandIn.Answer<Map<TVChannel, TVProgramAiring>> answer = new StandIn.Answer<Map<TVChannel, TVProgramAiring>>();
        DataRetriever retriever = DataRetriever.getDtInstance();
        retriever.setMyListener(new DataRetriever.dataRetrieverListener() {
            public void dataRetieved(int s, Map<TVChannel, TVProgramAiring> airings) {
                if (s == section)
                    answer.set(airings);
            }
        });
        retriever.loadAiringForPredefinedHours(section);
        return answer.get();
    }

    /**
     * Matches on channel id, because the test has ids rather than the TVChannel keys. It returns
     * null when the channel is absent.
     */
    private static TVProgramAiring on(Map<TVChannel, TVProgramAiring> airings, int channelId) {
        for (Map.Entry<TVChannel, TVProgramAiring> e : airings.entrySet())
            if (e.getKey().channelId == channelId)
                return e.getValue();
        return null;
    }

    /** Local time days after today, in seconds. */
    private static long at(int days, int hour, int minute) {
        // For example, at(2, 20, 55) is 20:55:00 local time two days from today. Seconds and
        // milliseconds are zeroed so the result can equal an airing start exactly.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, days);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis() / 1000;
    }

    @Test
    public void sectionsHoldTheAiringsOfTheirWindows() throws Exception {
        StandIn.start();
        // The "tnt" lineup holds six channels, hence six entries in each of the first two
        // sections.
        SettingsHelper.getInstance().setBouquetID("tnt");
        TVChannelLineup.fallbackInstance().activate();

        Map<TVChannel, TVProgramAiring> now = section(0);
        assertEquals(6, now.size());
        // Time is read after section 0 has arrived. Each airing must cover it: start ≤ time <
        // start + runtime, all in seconds.
        long time = TimeHelper.now();
        for (TVProgramAiring airing : now.values())
            assertTrue(airing.toString(), airing.start <= time && time < airing.start + airing.runtime);

        Map<TVChannel, TVProgramAiring> next = section(1);
        assertEquals(6, next.size());
        for (Map.Entry<TVChannel, TVProgramAiring> e : next.entrySet()) {
            // Next is matched to now by the TVChannel key, so both maps must use keys that look
            // each other up. Each next airing starts exactly where the current one ends.
            TVProgramAiring current = now.get(e.getKey());
            assertEquals(current.start + current.runtime, e.getValue().start);
        }

        Map<TVChannel, TVProgramAiring> tonight = section(2);
        assertEquals("Le Grand Défi", on(tonight, 1).title);
        // Channel 1's airing tonight starts at 20:55 today.
        assertEquals(at(0, 20, 55), on(tonight, 1).start);
        // Channel 13's airing in this section is tagged prime time.
        assertEquals(TVProgramAiring.Dayparting.PrimeTime, on(tonight, 13).dayparting);

        Map<TVChannel, TVProgramAiring> late = section(3);
        assertEquals("Minuit Magazine", on(late, 1).title);
        // The late-night section starts channel 1 at 22:55 today.
        assertEquals(at(0, 22, 55), on(late, 1).start);

        // Section 5 gives channel 1 the same title at the same 20:55, two days ahead.
        Map<TVChannel, TVProgramAiring> inTwoDays = section(5);
        assertEquals("Le Grand Défi", on(inTwoDays, 1).title);
        assertEquals(at(2, 20, 55), on(inTwoDays, 1).start);
    }
}
