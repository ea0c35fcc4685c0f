/*
 * A value holder that pairs a series with one season number and its episode list, built by
 * createSeason.
 */
package com.velnemex.telestar.model;

import java.util.List;

public class TVSeason {
    private static final String TAG = "TVSeason";

    public TVSeries serie;
    public int seasonNumber;
    public List<TVProgram> episodes;

    public static TVSeason createSeason(final TVSeries serie, int season_nb, final List<TVProgram> episodes) {
        TVSeason ret = new TVSeason();
        ret.serie = serie;
        ret.seasonNumber = season_nb;
        ret.episodes = episodes;

        return ret;
    }

    @Override
    public String toString() {
        // episodes must not be null here, since its size is part of the text.
        return String.format("<TVSeason #%d serie=%s [%d episodes]>", seasonNumber, serie, episodes.size());
    }
}
