/*
 * Looks up the airing on channel 13 of the active lineup around 21:00 today, then asks that airing
 * for its full program. The second request is made on the object the first callback delivered. The
 * program is checked for duration, year, review, credits grouped by role, artwork and video
 * counts, and airings.
 */
package com.velnemex.telestar.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.velnemex.telestar.StandIn;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A program's details, from one of its airings. */
@RunWith(RobolectricTestRunner.class)
public class TVProgramTest {

    @Test
    public void detailsCarryCreditsArtworksVideosAndAirings() throws Exception {
        StandIn.start();
        TVChannelLineup tnt = StandIn.onWorker(new Callable<TVChannelLineup>() {
            public TVChannelLineup call() {
                return TVChannelLineup.activeInstance();
            }
        });
        // Only the hour is set: the date, minutes and seconds stay those of now. The milliseconds
        // are divided by 1000 because airingForChannel takes seconds.
        Calendar evening = Calendar.getInstance();
        evening.set(Calendar.HOUR_OF_DAY, 21);
        final StandIn.Answer<TVProgramAiring> airing = new StandIn.Answer<TVProgramAiring>();
        // The channel comes from the lineup returned by StandIn.onWorker, so this request needs
        // that call to have finished.
        TVProgramAiring.airingForChannel(tnt.channelForId(13), evening.getTimeInMillis() / 1000, new Callbacks.AiringCallback() {
            public void run(TVProgramAiring a) {
                airing.set(a);
            }
        });
        assertEquals("Les Aventuriers du lac", airing.get().title);

        final StandIn.Answer<TVProgram> answer = new StandIn.Answer<TVProgram>();
        // program() is asked of the delivered airing, so this step depends on the first answer.
        airing.get().program(new Callbacks.ProgramCallback() {
            public void run(TVProgram program) {
                answer.set(program);
            }
        });
        TVProgram program = answer.get();
        assertEquals(110, program.durationInMinutes);
        assertEquals(1998, program.year);
        assertEquals("Un film d'aventure enlevé.", program.review);
        // Credits are a map from a role constant to an ordered list. The first actor's name and
        // the second actor's role are checked.
        List<TVCredit> actors = program.credits.get(TVCredit.ACTORS);
        assertEquals("Julie Marceau", actors.get(0).name);
        assertEquals("Marc", actors.get(1).role);
        assertEquals("Claire Dumont", program.credits.get(TVCredit.DIRECTORS).get(0).name);
        // A composer's role is the empty string, not null.
        assertEquals("", program.credits.get(TVCredit.COMPOSERS).get(0).role);
        assertEquals(2, program.artworks.size());
        assertEquals(1, program.videos.size());
        assertFalse(program.broadcasts.isEmpty());
    }
}
