/*
 * Groups the single-method listener interfaces through which asynchronous loaders hand back their
 * results. Each run method receives the loaded value: a single model object, a list, or a map
 * keyed by channel, string or airing. The outer class holds no state and serves only as a
 * namespace, so callers write Callbacks.AppConfigCallback and the like. In the code here,
 * TVAppConfig.config reports through AppConfigCallback and TVArtwork.imagesUpdates through
 * BitmapCallback, and both can pass null, so implementations must check their argument.
 */
package com.velnemex.telestar.model;

import android.graphics.Bitmap;

import com.velnemex.telestar.ui.screens.tvshow.TVShowLoadingData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import twitter4j.Status;

public final class Callbacks {
    public interface SearchCallback {
        void run(TVSearch.Result result);
    }

    /**
     * TVNews Objects Callback
     */
    public interface NewsCallback {
        void run(List<TVNews> news);
    }

    /**
     * TVseries Objects Callback
     */
    public interface SeriesCallback {
        void run(TVShowLoadingData tvShowLoadingData);
    }

    public interface SerieCallback {
        void run(TVSeries tvSeries);
    }

    public interface SeasonCallback {
        void run(TVSeason tvSeason);
    }

    /**
     * TVProgramVideo Objects Callback
     */
    public interface VideosCallback {
        void run(List<TVProgramVideo> programVideos);
    }

    /**
     * TVProgramAiring Objects Callback
     */
    public interface ProgramAiringsCallback {
        void run(List<TVProgramAiring> programAirings);
    }

    /**
     * TVArtwork Objects Callback
     */
    public interface ArtworksCallback {
        void run(List<TVArtwork> artworks);
    }

    /**
     * TVChannel Objects Callback
     */
    public interface ChannelLineupCallback {
        void run(TVChannelLineup channelLineup);
    }

    public interface ChannelsCallback {
        void run(List<TVChannel> channels);
    }


    /**
     * Airings Callback
     */
    public interface AiringMapListCallback {
        void run(List<Map<TVProgramAiring, Integer>> airings);
    }

    public interface AiringMapCallback {
        void run(Map<TVProgramAiring, Integer> airings);
    }

    public interface AiringsForChannelCallback {
        void run(Map<TVChannel, List<TVProgramAiring>> listAiringsForChannel);
    }

    public interface SeriesAiringsCallback {
        void run(List<TVSeriesAiring> airings);
    }

    public interface AiringForChannelCallback {
        void run(Map<TVChannel, TVProgramAiring> airings);
    }

    public interface AiringCallback {
        void run(TVProgramAiring airing);
    }

    /**
     * TVProgram Objects Callback
     */
    public interface ProgramCallback {
        void run(TVProgram program);
    }

    /**
     * Buzz Objects Callback
     */
    public interface BuzzsCallback {
        void run(Map<TVChannel, Integer> buzzs);
    }

    /**
     * ChannelLineup Objects Callback
     */
    public interface ChannelLineupsCallback {
        void run(Map<String, TVChannelLineup> channelLineups);
    }

    /**
     * Bitmap Objects Callback
     */
    public interface BitmapCallback {
        /**
         * TVArtwork.imagesUpdates can call this more than once for one request. It passes the
         * placeholder while the image is still loading, then the decoded bitmap. It passes null
         * when the load fails or the artwork has no URL template.
         */
        void run(Bitmap bitmap);
    }

    /**
     * Twitter Objects Callback
     */
    public interface TwitterAccountCallback {
        void run(boolean isVIP);
    }

    public interface TwitterStatusCallback {
        void run(List<Status> statuses);
    }

    public interface LiveTwitterStatusCallback {
        void run(List<Status> statuses, HashMap<String, List<Long>> liveTwitterWall);
    }

    /**
     * TVAppConfig Objects Callback
     */
    public interface AppConfigCallback {
        /**
         * TVAppConfig.config passes null when the response is not a JSON object. On the other
         * paths it passes the shared instance, which keeps defaults for any section it could not
         * read.
         */
        void run(TVAppConfig appConfig);
    }

    /**
     * Zapping Objects Callback
     */
    public interface ZappingsCallback {
        void run(List<TVZapping> zapping);
    }


}
