/*
 * Loads the list of series, then asks its first series for season 1 and for its artworks, each
 * through its own callback. Each later request is made on the TVSeries object the list delivered,
 * so the list must arrive first.
 */
package com.velnemex.telestar.model;

import static org.junit.Assert.assertEquals;

import com.velnemex.telestar.StandIn;
import com.velnemex.telestar.ui.screens.tvshow.TVShowLoadingData;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TVSeriesTest {

    @Test
    public void seriesListThenOneSeason() throws Exception {
        StandIn.start();
        final StandIn.Answer<TVShowLoadingData> list = new StandIn.Answer<TVShowLoadingData>();
        TVSeries.availableTVSeries(new Callbacks.SeriesCallback() {
            public void run(TVShowLoadingData data) {
                list.set(data);
            }
        });
        // The delivered TVShowLoadingData carries both the series and a genre list, and the genre
        // list has two entries.
        List<TVSeries> series = list.get().getSeriesList();
        assertEquals(2, series.size());
        assertEquals(2, list.get().sizeGenreList());
        TVSeries lyon = series.get(0);
        assertEquals("Les Enquêtes de Lyon", lyon.title);
        // seasonIDs holds the ids that season() is later asked with: here 1, the first of them.
        assertEquals(Arrays.asList(1, 2), lyon.seasonIDs);
        assertEquals(Arrays.asList("policier"), lyon.tag);
        // artworksCount is the count announced by the list. The artworks themselves come from
        // lyon.artworks below, where the second caption is read.
        assertEquals(2, lyon.artworksCount);
        assertEquals("fra", series.get(1).countries.get(0));

        final StandIn.Answer<TVSeason> season = new StandIn.Answer<TVSeason>();
        lyon.season(1, new Callbacks.SeasonCallback() {
            public void run(TVSeason s) {
                season.set(s);
            }
        });
        List<TVProgram> episodes = season.get().episodes;
        assertEquals(2, episodes.size());
        // Index 1 is the second episode, and its episode number is 2.
        assertEquals("La traboule", episodes.get(1).subtitle);
        assertEquals(2, episodes.get(1).episode);
        assertEquals("Sarah Vidal", episodes.get(0).credits.get(TVCredit.ACTORS).get(0).name);

        final StandIn.Answer<List<TVArtwork>> artworks = new StandIn.Answer<List<TVArtwork>>();
        lyon.artworks(new Callbacks.ArtworksCallback() {
            public void run(List<TVArtwork> a) {
                artworks.set(a);
            }
        });
        assertEquals("Le Vieux Lyon", artworks.get().get(1).caption);
    }
}
