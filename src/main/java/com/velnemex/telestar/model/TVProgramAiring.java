/*
 * Models one broadcast slot of a program on a channel and answers schedule queries over cached
 * time segments. Times are cut into segments of SEGMENT_SIZE; each query maps its times to segment
 * ids, gets the TVProgramAiringSegment cache entry for the lineup and id, waits on updateIfNeeded,
 * then scans each channel's airing list by start time and hands the answer to a callback. Range
 * queries gather several segments through airingsSegments and merge them, dropping repeated
 * starts. Instances are built from a JSON or msgpack array in a fixed positional order, with
 * string tags mapped onto the enum and flag fields, and can fetch their full program record over
 * HTTP.
 */
package com.velnemex.telestar.model;

import android.util.Log;

import com.android.volley.Request;
import com.velnemex.util.Dict;
import com.velnemex.util.SerialOperationsHelper;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.msgpack.type.ArrayValue;
import org.msgpack.type.Value;

public class TVProgramAiring implements Serializable {

    private static final String TAG = "TVProgramAiring";

    private static final long serialVersionUID = 1L;
    /**
     * Mutable and read on every lookup, so changing it at runtime changes which segment id any
     * given time maps to; with the default, time 90000 falls in segment 1.
     */
    public static int SEGMENT_SIZE = 24 * 60 * 60; // by default, segment size is one day

    public TVChannel channel;
    /**
     * Stored as the incoming value times 60 by init, and toString divides it back by 60 and labels
     * the result minutes.
     */
    public long runtime;
    public String title;
    public String summary;
    public TVProgramCategory type;
    public TVArtwork preview;
    /**
     * Same units as the time arguments of the query methods; ordering by this value is what every
     * scan below relies on.
     */
    public long start;
    public boolean isEditorialPick;
    public boolean isVideoAvailable = false;

    /**
     * Every enum field starts at Unknown and only a matching tag moves it away; an airing without
     * tags keeps all of them Unknown.
     */
    public EditorialRating editorialRating = EditorialRating.Unknown;
    public ParentalRating parentalRating = ParentalRating.Unknown;
    public Dayparting dayparting = Dayparting.Unknown;
    public Type airingType = Type.Unknown;
    public VideoFormat videoFormat = VideoFormat.Unknown;
    public ColorFormat colorFormat = ColorFormat.Unknown;
    public AudioFormat audioFormat = AudioFormat.Unknown;
    public SubtitlesFormat subtitlesFormat = SubtitlesFormat.Unknown;
    public long programId;

    public enum EditorialRating {
        Unknown(0),
        OneStar(1),
        TwoStars(2),
        ThreeStars(3);

        int value;
        EditorialRating(int value) {
            this.value = value;
        }
    }

    /**
     * Each constant carries an int; the five parental tags in the constructor and init map onto
     * the constants other than Unknown.
     */
    public enum ParentalRating {
        Unknown(0),
        General(-1),
        DixPlus(10),
        DouzePlus(12),
        SeizePlus(16),
        DixhuitPlus(18);

        int value;
        ParentalRating(int value) {
            this.value = value;
        }
    }

    public enum Dayparting {
        Unknown(0),
        PrimeTime(1),
        LateNight(2);

        int value;
        Dayparting(int value) {
            this.value = value;
        }
    }

    public enum Type  {
        Unknown(0),
        Live(1),
        Taped(2);

        int value;
        Type(int value) {
            this.value = value;
        }
    }

    public enum VideoFormat {
        Unknown,
        HD
    }

    public enum ColorFormat {
        Unknown,
        BW,
        Color,
        ColorAndBw,
        Colorized
    }

    public enum AudioFormat {
        Unknown,
        Original,
        Dubbed,
        Multi
    }

    public enum SubtitlesFormat {
        Unknown,
        OpenCaptions,
        ClosedCaptions
    }

    /**
     * Returns the airing on air at time: the last one in the channel's list whose start is not
     * after time. Only the segment containing time is read, so if time is earlier than the
     * channel's first airing in that segment the callback receives null. Example: starts 100, 200,
     * 300 and time 250 give the airing at 200.
     */
    public static void airingForChannel(final TVChannel channel, final long time, final Callbacks.AiringCallback callback) {

        long segmentId = segmentNumberForTime(time);
        TVProgramAiringSegment segment = TVProgramAiringSegment.cacheEntry(channel.lineup, segmentId);

        segment.updateIfNeeded(new TVProgramAiringSegment.Callback() {
            @Override
            public void run(Map<TVChannel, List<TVProgramAiring>> airingsForChannels) {
                // A missing segment map or a channel absent from it both end with a null result
                // rather than an exception.
                if (airingsForChannels == null || airingsForChannels.get(channel) == null) {
                    callback.run(null);
                    return;
                }

                TVProgramAiring prevAiring = null;
                for (TVProgramAiring airing : airingsForChannels.get(channel)) {
                    // The first later start ends the scan, which is only correct because each list
                    // is ordered by start.
                    if (airing.start > time) {
                        callback.run(prevAiring);
                        return;
                    }

                    prevAiring = airing;
                }

                // Reached when no airing starts after time, so the last airing in the segment is
                // taken as still running.
                callback.run(prevAiring);
            }
        });
    }

    /**
     * Collects the airing running at startTime plus each airing that starts after startTime and
     * before endTime, across every segment the range touches. Example with starts 100, 200, 300,
     * 400, startTime 250 and endTime 350: 300 adds 200, 400 adds 300 and then stops the scan,
     * giving [200, 300].
     */
    public static void airingsForChannel(final TVChannel channel, final long startTime, final long endTime, final Callbacks.ProgramAiringsCallback callback) {

        long startSegmentId = segmentNumberForTime(startTime);
        long endSegmentId = segmentNumberForTime(endTime);

        airingsSegments(startSegmentId, endSegmentId, channel.lineup, new AiringsForChannelsArrayCallback() {
            @Override
            public void run(List<Map<TVChannel, List<TVProgramAiring>>> airingsForChannelsArray) {

                List<TVProgramAiring> airings = new ArrayList<TVProgramAiring>();

                if (airingsForChannelsArray != null) {
                    TVProgramAiring programPrevAiring = null;
                    TVProgramAiring lastAddedAiring = null;

                    for (Map<TVChannel, List<TVProgramAiring>> channelAiringsMap : airingsForChannelsArray) {
                        if (channelAiringsMap != null) {
                            List<TVProgramAiring> channelAirings = channelAiringsMap.get(channel);
                            if (channelAirings != null) {
                                for (TVProgramAiring airing : channelAirings) {

                                    // An airing is only added once its successor is seen, so the
                                    // one running at startTime is picked up when the first later
                                    // start appears.
                                    if (airing.start > startTime) {
                                        // Requiring a strictly greater start than the last added
                                        // airing keeps the result ordered and skips a start
                                        // already added, for example one listed again in the next
                                        // segment.
                                        if (programPrevAiring != null && (lastAddedAiring == null || lastAddedAiring.start < programPrevAiring.start)) {
                                            airings.add(programPrevAiring);
                                            lastAddedAiring = programPrevAiring;
                                        }

                                        // Returning here skips the trailing add below, so nothing
                                        // starting at or after endTime is reported.
                                        if (airing.start >= endTime) {
                                            callback.run(airings);
                                            return;
                                        }
                                    }

                                    programPrevAiring = airing;
                                }
                            }
                        }
                    }

                    // Used when the data runs out before endTime: the last airing seen is still in
                    // range and has no successor to trigger its add.
                    if (programPrevAiring != null && (lastAddedAiring == null || lastAddedAiring.start < programPrevAiring.start)) {
                        airings.add(programPrevAiring);
                    }
                }

                callback.run(airings);
            }
        });
    }

    /**
     * Builds, per channel in the segment, the airing running at time. Channels whose first airing
     * starts after time are left out of the map, and a null segment map yields an empty map
     * instead of null.
     */
    public static void airingsForChannelLineup(final TVChannelLineup lineup, final long time, final Callbacks.AiringForChannelCallback callback) {

        long segmentId = segmentNumberForTime(time);
        TVProgramAiringSegment segment = TVProgramAiringSegment.cacheEntry(lineup, segmentId);

        // LinkedHashMap keeps the channels in the order the segment map iterates them.
        final Map<TVChannel, TVProgramAiring> airings = new LinkedHashMap<TVChannel, TVProgramAiring>();

        segment.updateIfNeeded(new TVProgramAiringSegment.Callback() {
            @Override
            public void run(Map<TVChannel, List<TVProgramAiring>> airingsForChannels) {
                if (airingsForChannels == null) {
                    callback.run(airings);
                    return;
                }

                for (Map.Entry<TVChannel, List<TVProgramAiring>> entry : airingsForChannels.entrySet()) {
                    TVChannel channel = entry.getKey();
                    List<TVProgramAiring> channelAiringsList = entry.getValue();

                    TVProgramAiring prevAiring = null;
                    // Stops at the first later start; as in airingForChannel, this depends on the
                    // list being ordered.
                    for (TVProgramAiring airing : channelAiringsList) {
                        if (airing.start > time) {
                            break;
                        }

                        prevAiring = airing;
                    }

                    // Only the segment containing time is searched, so a channel with nothing
                    // started by then gets no entry.
                    if (prevAiring != null) {
                        airings.put(channel, prevAiring);
                    }
                }

                callback.run(airings);
            }
        });
    }

    /**
     * Same rule as airingsForChannel, applied to every channel of the lineup, with results per
     * channel kept across segments. The list passed in always exists because airingsSegments
     * builds it, though single entries in it can be null and are skipped.
     */
    public static void airingsForChannelLineup(TVChannelLineup lineup, final long startTime, final long endTime, final Callbacks.AiringsForChannelCallback callback) {

        long startSegmentId = segmentNumberForTime(startTime);
        long endSegmentId = segmentNumberForTime(endTime);

        airingsSegments(startSegmentId, endSegmentId, lineup, new AiringsForChannelsArrayCallback() {
            @Override
            public void run(List<Map<TVChannel, List<TVProgramAiring>>> airingsForChannelsArray) {
                Map<TVChannel, List<TVProgramAiring>> airings = new LinkedHashMap<TVChannel, List<TVProgramAiring>>();

                for (Map<TVChannel, List<TVProgramAiring>> channelsAiringMap : airingsForChannelsArray) {
                    if (channelsAiringMap == null) {
                        continue;
                    }

                    for (TVChannel channel : channelsAiringMap.keySet()) {

                        List<TVProgramAiring> airingsList = channelsAiringMap.get(channel);
                        List<TVProgramAiring> channelAirings = airings.get(channel);

                        TVProgramAiring programPrevAiring = null;
                        TVProgramAiring lastAddedAiring = null;

                        // A channel seen in an earlier segment keeps its list, and its last
                        // element seeds lastAddedAiring so the strict start check also works
                        // across the segment boundary.
                        if (channelAirings == null) {
                            channelAirings = new ArrayList<TVProgramAiring>();
                            airings.put(channel, channelAirings);
                        } else if (!channelAirings.isEmpty()) {
                            lastAddedAiring = channelAirings.get(channelAirings.size() - 1);
                        }

                        for (TVProgramAiring airing : airingsList) {

                            // programPrevAiring restarts as null for each segment and channel, so
                            // the first airing of a later segment never adds anything by itself.
                            if (airing.start > startTime) {
                                if (programPrevAiring != null && (lastAddedAiring == null || lastAddedAiring.start < programPrevAiring.start)) {
                                    channelAirings.add(programPrevAiring);
                                    lastAddedAiring = programPrevAiring;
                                }

                                if (airing.start >= endTime) {
                                    // Clearing it stops the trailing add below, since endTime has
                                    // been reached. In a later segment the first airing then
                                    // already starts past endTime and has no predecessor, so that
                                    // segment adds nothing for this channel either.
                                    programPrevAiring = null;
                                    break;
                                }
                            }

                            programPrevAiring = airing;
                        }

                        // Adds the last airing of this segment when endTime was not reached inside
                        // it; the next segment may still add its successors.
                        if (programPrevAiring != null && (lastAddedAiring == null || lastAddedAiring.start < programPrevAiring.start)) {
                            channelAirings.add(programPrevAiring);
                        }
                    }
                }

                callback.run(airings);
            }
        });
    }

    /**
     * Loads segments startSegmentId through endSegmentId of the lineup and passes their maps, in
     * ascending id order, as one list. Example: ids 5 to 7 give segmentsCount 3 and a three-entry
     * list; entries can be null where a segment has no data.
     */
    private static void airingsSegments(final long startSegmentId, final long endSegmentId, final TVChannelLineup lineup, final AiringsForChannelsArrayCallback callback) {

        final int segmentsCount = (int) (endSegmentId - startSegmentId + 1);

        // A single segment needs no joining, so its map, null or not, is wrapped in a one-element
        // list straight from its own callback.
        if (segmentsCount == 1) {
            TVProgramAiringSegment segment = TVProgramAiringSegment.cacheEntry(lineup, startSegmentId);

            segment.updateIfNeeded(new TVProgramAiringSegment.Callback() {
                @Override
                public void run(Map<TVChannel, List<TVProgramAiring>> airingsForChannels) {
                    List<Map<TVChannel, List<TVProgramAiring>>> airingsForChannelsArray = new ArrayList<Map<TVChannel, List<TVProgramAiring>>>(1);
                    // The map is added even when null, so callers must skip null entries.
                    airingsForChannelsArray.add(airingsForChannels);
                    callback.run(airingsForChannelsArray);
                }

            });

            return;
        }

        final List<TVProgramAiringSegment> segments = new ArrayList<TVProgramAiringSegment>(segmentsCount);
        int nSegmentsToUpdate = 0;
        // Every cache entry is kept in the list, fresh or stale, since the final result reads each
        // one's map in id order.
        for (long segmentId = startSegmentId; segmentId <= endSegmentId; ++segmentId) {
            TVProgramAiringSegment segment = TVProgramAiringSegment.cacheEntry(lineup, segmentId);
            segments.add(segment);
            if (segment.needsUpdate()) nSegmentsToUpdate++;
        }

        // When everything is already cached the callback runs right away on the calling thread,
        // without going through updateIfNeeded.
        if (nSegmentsToUpdate == 0) {
            List<Map<TVChannel, List<TVProgramAiring>>> airingsForChannelsArray = new ArrayList<Map<TVChannel, List<TVProgramAiring>>>(segments.size());
            for (TVProgramAiringSegment s : segments) {
                airingsForChannelsArray.add(s.mAiringsForChannels);
            }
            callback.run(airingsForChannelsArray);
            return;
        }

        // The helper is given segmentsCount, and its completion runnable reads mAiringsForChannels
        // from each segment only after the updates have rejoined, so every segment's data is in
        // place when the callback runs.
        final SerialOperationsHelper serial = new SerialOperationsHelper("TVProgramAiring-reduce " + startSegmentId + "-" + endSegmentId, segmentsCount, new Runnable() {
            @Override
            public void run() {
                List<Map<TVChannel, List<TVProgramAiring>>> airingsForChannelsArray = new ArrayList<Map<TVChannel, List<TVProgramAiring>>>(segments.size());
                for (TVProgramAiringSegment s : segments) {
                    airingsForChannelsArray.add(s.mAiringsForChannels);
                }
                callback.run(airingsForChannelsArray);
            }
        });

        // Each segment is dispatched, not just the stale ones, so rejoin is called once per
        // segment and the total matches the segmentsCount given to the helper.
        for (final TVProgramAiringSegment segment : segments) {
            serial.dispatch(new Runnable() {
                @Override
                public void run() {
                    segment.updateIfNeeded(new TVProgramAiringSegment.Callback() {
                        @Override
                        public void run(Map<TVChannel, List<TVProgramAiring>> airingsForChannels) {
                            serial.rejoin(null);
                        }
                    });
                }
            });
        }
    }

    /**
     * Returns true only when no segment overlapping startTime..endTime reports needsUpdate; it
     * only checks and never calls updateIfNeeded.
     */
    public static boolean hasCacheForLineup(TVChannelLineup lineup, long startTime, long endTime) {
        long startSegmentId = segmentNumberForTime(startTime);
        long endSegmentId = segmentNumberForTime(endTime);

        for (long segmentId = startSegmentId; segmentId <= endSegmentId; ++segmentId) {
            if (TVProgramAiringSegment.cacheEntry(lineup, segmentId).needsUpdate()) {
                return false;
            }
        }

        return true;
    }

    public interface AiringsForChannelsArrayCallback {
        void run(List<Map<TVChannel, List<TVProgramAiring>>> airings);
    }

    /**
     * Floor division rather than integer division, so negative times go to the segment before
     * zero: with the default size, time -1 gives -0.0000116, whose floor is -1, while integer
     * division would give 0.
     */
    public static long segmentNumberForTime(long time) {
        return (long) Math.floor((double)time / TVProgramAiring.SEGMENT_SIZE);
    }

    /**
     * The int size times a long id is computed in long, so large ids do not wrap; segment 2 starts
     * at 172800 with the default size.
     */
    public static long timeForSegmentNumber(long segmentId) {
        return SEGMENT_SIZE * segmentId;
    }

    /**
     * Finds the first airing that starts strictly after time, looking in the segment containing
     * time and, if needed, the next one. If neither holds such an airing, the callback receives
     * null; no segment beyond segmentId + 1 is read.
     */
    public static void nextAiringForChannel(final TVChannel channel, final long time, final Callbacks.AiringCallback callback) {

        final long segmentId = segmentNumberForTime(time);
        final TVProgramAiringSegment segment = TVProgramAiringSegment.cacheEntry(channel.lineup, segmentId);

        segment.updateIfNeeded(new TVProgramAiringSegment.Callback() {
            @Override
            public void run(Map<TVChannel, List<TVProgramAiring>> airingsForChannels) {

                boolean run = false;
                List<TVProgramAiring> airings = airingsForChannels == null ? null : airingsForChannels.get(channel);
                // An empty list stands in for missing data so that the fallback to the next
                // segment still runs.
                if (airings == null) airings = new ArrayList<TVProgramAiring>();
                for (TVProgramAiring airing : airings) {
                    if (airing.start > time) {
                        run = true;
                        callback.run(airing);
                        break;
                    }
                }

                // A channel whose last airing in this segment starts at or before time gets its
                // next airing from the following segment.
                if (!run) { // load from next segment
                    TVProgramAiringSegment nextSegment = TVProgramAiringSegment.cacheEntry(channel.lineup, segmentId + 1);
                    nextSegment.updateIfNeeded(new TVProgramAiringSegment.Callback() {
                        @Override
                        public void run(Map<TVChannel, List<TVProgramAiring>> airingsForChannels) {
                            List<TVProgramAiring> airings = airingsForChannels == null ? null : airingsForChannels.get(channel);
                            if (airings == null) airings = new ArrayList<TVProgramAiring>();
                            for (TVProgramAiring airing : airings) {
                                if (airing.start > time) {
                                    callback.run(airing);
                                    return;
                                }
                            }
                            callback.run(null);
                        }
                    });
                }
            }
        });
    }

    /**
     * Builds, per channel, the first airing that starts after time. Channels still missing one
     * after the current segment are looked for in the next segment; channels with no later airing
     * in either are left out of the map.
     */
    public static void nextAiringForChannelLineup(final TVChannelLineup lineup, final long time, final Callbacks.AiringForChannelCallback callback) {

        final long segmentId = segmentNumberForTime(time);
        final TVProgramAiringSegment segment = TVProgramAiringSegment.cacheEntry(lineup, segmentId);

        segment.updateIfNeeded(new TVProgramAiringSegment.Callback() {
            @Override
            public void run(final Map<TVChannel, List<TVProgramAiring>> segmentAirings) {

                // This exception is thrown inside the segment callback, so it reaches whatever
                // code invokes that callback, not the caller of this method.
                if (segmentAirings == null) {
                    throw new IllegalArgumentException("segmentAirings is null");
                }

                final Map<TVChannel, TVProgramAiring> airings = new LinkedHashMap<TVChannel, TVProgramAiring>(segmentAirings.size());

                for (Map.Entry<TVChannel, List<TVProgramAiring>> entry : segmentAirings.entrySet()) {
                    TVChannel channel = entry.getKey();
                    List<TVProgramAiring> channelAirings = entry.getValue();

                    for (TVProgramAiring airing : channelAirings) {
                        if (airing.start > time) {
                            airings.put(channel, airing);
                            break;
                        }
                    }
                }

                // Fewer entries than channels means some channel had no later start in this
                // segment. Channels found only in the next segment can also be added there.
                if (airings.size() < segmentAirings.size()) {
                    // load from next segment
                    TVProgramAiringSegment nextSegment = TVProgramAiringSegment.cacheEntry(lineup, segmentId + 1);
                    nextSegment.updateIfNeeded(new TVProgramAiringSegment.Callback() {
                        @Override
                        public void run(Map<TVChannel, List<TVProgramAiring>> subsequentAiringsForChannels) {

                            // Channels already answered from the current segment are skipped, so
                            // an airing from the earlier segment is never replaced by a later one.
                            for (Map.Entry<TVChannel, List<TVProgramAiring>> entry : subsequentAiringsForChannels.entrySet()) {
                                TVChannel channel = entry.getKey();
                                if (airings.containsKey(channel)) {
                                    continue;
                                }

                                List<TVProgramAiring> channelAirings = entry.getValue();
                                for (TVProgramAiring airing : channelAirings) {
                                    if (airing.start > time) {
                                        airings.put(channel, airing);
                                        break;
                                    }
                                }
                            }

                            callback.run(airings);
                        }
                    });
                } else {
                    callback.run(airings);
                }
            }
        });
    }

    private TVProgramAiring() {}

    /**
     * Reads the array by position: runtime, program id, two category ids, artwork id, title,
     * summary, then an array of tag strings. Tags are collected into a list and mapped onto fields
     * by init.
     */
    public TVProgramAiring(TVChannel channel, long start, JSONArray json) {
        int idx = 0;
        try {
            long runtimeSeconds = json.getLong(idx++);
            long programId = json.getLong(idx++);

            int mmID = json.getInt(idx++);
            int rubricID = json.getInt(idx++);
            long artworkID = json.getLong(idx++);
            String title = json.getString(idx++);
            String summary = json.getString(idx++);

            JSONArray jsonTags = json.getJSONArray(idx++);
            List<String> tags = new ArrayList<String>();
            for (int i = 0; i < jsonTags.length(); i++) {
                String tag = jsonTags.getString(i);
                tags.add(tag);
            }

            init(channel, start, runtimeSeconds, programId, mmID, rubricID, artworkID, title, summary, tags);

        } catch (JSONException e) {
            // On a JSON error init is never reached, so every field, channel and start included,
            // keeps its default.
            Log.e(TAG, "::TVProgramAiring:JSON", e);
        }
    }

    /**
     * Reads the same positional layout from a msgpack array, but maps tags onto fields directly
     * and gives init a null list. A slot of the wrong type leaves that value at its default (0, or
     * an empty string for text) instead of failing.
     */
    public TVProgramAiring(TVChannel channel, long start, ArrayValue objects) {
        Iterator<Value> i = objects.iterator();

        // An empty array still yields an airing bound to the channel and start, with every other
        // field at its default.
        if (!i.hasNext()) { // no enough parameters to build attributes
            this.channel = channel;
            this.start = start;
            return;
        }

        Value v = i.next();
        long runtimeSeconds = 0;
        if (v.isIntegerValue()) {
            runtimeSeconds = v.asIntegerValue().getLong();
        }

        long programId = 0;
        v = i.next();
        if (v.isIntegerValue()) {
            programId = v.asIntegerValue().getLong();
        }

        int mmID = 0;
        v = i.next();
        if (v.isIntegerValue()) {
            mmID = v.asIntegerValue().getInt();
        }

        int rubricID = 0;
        v = i.next();
        if (v.isIntegerValue()) {
            rubricID = v.asIntegerValue().getInt();
        }

        long artworkID = 0;
        v = i.next();
        if (v.isIntegerValue()) {
            artworkID = v.asIntegerValue().getLong();
        }

        String title = new String();
        v = i.next();
        if (v.isRawValue()) {
            title = v.asRawValue().getString();
        }

        String summary = new String();
        v = i.next();
        if (v.isRawValue()) {
            summary = v.asRawValue().getString();
        }

        v = i.next();
        if (v.isArrayValue()) {
            ArrayValue tagsArray = v.asArrayValue();
            Iterator<Value> itTags = tagsArray.iterator();
            while (itTags.hasNext()) {
                v = itTags.next();
                if (v.isRawValue()) {
                    String tag = v.asRawValue().getString();

                    // Tags within a group override one another in order, so "original" followed by
                    // "dubbed" leaves audioFormat at Dubbed. Unrecognised tags are ignored.
                    if (tag.equals("CC")) {
                        subtitlesFormat = SubtitlesFormat.ClosedCaptions;
                    } else if (tag.equals("live")) {
                        airingType = Type.Live;
                    } else if (tag.equals("taped")) {
                        airingType = Type.Taped;
                    } else if (tag.equals("prime")) {
                        dayparting = Dayparting.PrimeTime;
                    } else if (tag.equals("late")) {
                        dayparting = Dayparting.LateNight;
                    } else if (tag.equals("pick")) {
                        isEditorialPick = true;
                    } else if (tag.equals("trailer")) {
                        isVideoAvailable = true;
                    } else if (tag.equals("***")) {
                        editorialRating = EditorialRating.ThreeStars;
                    } else if (tag.equals("**")) {
                        editorialRating = EditorialRating.TwoStars;
                    } else if (tag.equals("*")) {
                        editorialRating = EditorialRating.OneStar;
                    } else if (tag.equals("multi")) {
                        audioFormat = AudioFormat.Multi;
                    } else if (tag.equals("dubbed")) {
                        audioFormat = AudioFormat.Dubbed;
                    } else if (tag.equals("original")) {
                        audioFormat = AudioFormat.Original;
                    } else if (tag.equals("subtitles")) {
                        // One tag sets two fields; a later "CC" would still turn subtitlesFormat
                        // into ClosedCaptions.
                        audioFormat = AudioFormat.Original;
                        subtitlesFormat = SubtitlesFormat.OpenCaptions;
                    } else if (tag.equals("B&W")) {
                        colorFormat = ColorFormat.BW;
                    } else if (tag.equals("color")) {
                        colorFormat = ColorFormat.Color;
                    } else if (tag.equals("color+B&W")) {
                        colorFormat = ColorFormat.ColorAndBw;
                    } else if (tag.equals("colorized")) {
                        colorFormat = ColorFormat.Colorized;
                    } else if (tag.equals("CSA:C1")) {
                        parentalRating = ParentalRating.General;
                    } else if (tag.equals("CSA:C2")) {
                        parentalRating = ParentalRating.DixPlus;
                    } else if (tag.equals("CSA:C3")) {
                        parentalRating = ParentalRating.DouzePlus;
                    } else if (tag.equals("CSA:C4")) {
                        parentalRating = ParentalRating.SeizePlus;
                    } else if (tag.equals("CSA:C5")) {
                        parentalRating = ParentalRating.DixhuitPlus;
                    } else if (tag.equals("HD")) {
                        videoFormat = VideoFormat.HD;
                    }
                }
            }
        }

        // Tags are passed as null because they were already applied above; init does not write the
        // tag-driven fields, so those values survive.
        init(channel, start, runtimeSeconds, programId, mmID, rubricID, artworkID, title, summary, null);
    }

    /**
     * Copies field by field: channel, type and preview are object references and are shared with
     * the source, not duplicated.
     */
    public TVProgramAiring(TVProgramAiring airing) {
        channel = airing.channel;
        start = airing.start;
        runtime = airing.runtime;
        title = airing.title;
        summary = airing.summary;
        type = airing.type;
        preview = airing.preview;
        isEditorialPick = airing.isEditorialPick;
        isVideoAvailable = airing.isVideoAvailable;
        editorialRating  = airing.editorialRating;
        parentalRating  = airing.parentalRating;
        dayparting  = airing.dayparting;
        airingType  = airing.airingType;
        videoFormat = airing.videoFormat;
        colorFormat  = airing.colorFormat;
        audioFormat  = airing.audioFormat;
        subtitlesFormat = airing.subtitlesFormat;
        programId = airing.programId;
    }

    /**
     * Shared by both parsing constructors. It sets the identity fields, resolves the category from
     * the two ids and the preview from the artwork id, and applies tags in list order when a list
     * is given.
     */
    private void init(TVChannel channel,
                      long start,
                      long runtimeSeconds,
                      long programId,
                      int mmID,
                      int rubricID,
                      long artworkID,
                      String title,
                      String summary,
                      List<String> tags) {
        this.channel = channel;
        this.start = start;
        // Example: an input of 90 gives runtime 5400, which toString prints as 90min.
        this.runtime = runtimeSeconds * 60;
        this.programId = programId;

        this.type = TVProgramCategory.mondadoriCategory(mmID, rubricID);
        this.preview = TVArtwork.artwork(artworkID, null);

        this.title = title;
        this.summary = summary;

        if (tags != null) {
            for (String tag : tags) {
                if (tag.equals("CC")) {
                    subtitlesFormat = SubtitlesFormat.ClosedCaptions;
                } else if (tag.equals("live")) {
                    airingType = Type.Live;
                } else if (tag.equals("taped")) {
                    airingType = Type.Taped;
                } else if (tag.equals("prime")) {
                    dayparting = Dayparting.PrimeTime;
                } else if (tag.equals("late")) {
                    dayparting = Dayparting.LateNight;
                } else if (tag.equals("pick")) {
                    isEditorialPick = true;
                } else if (tag.equals("trailer")) {
                    isVideoAvailable = true;
                } else if (tag.equals("***")) {
                    editorialRating = EditorialRating.ThreeStars;
                } else if (tag.equals("**")) {
                    editorialRating = EditorialRating.TwoStars;
                } else if (tag.equals("*")) {
                    editorialRating = EditorialRating.OneStar;
                } else if (tag.equals("multi")) {
                    audioFormat = AudioFormat.Multi;
                } else if (tag.equals("dubbed")) {
                    audioFormat = AudioFormat.Dubbed;
                } else if (tag.equals("original")) {
                    audioFormat = AudioFormat.Original;
                } else if (tag.equals("subtitles")) {
                    audioFormat = AudioFormat.Original;
                    subtitlesFormat = SubtitlesFormat.OpenCaptions;
                } else if (tag.equals("B&W")) {
                    colorFormat = ColorFormat.BW;
                } else if (tag.equals("color")) {
                    colorFormat = ColorFormat.Color;
                } else if (tag.equals("color+B&W")) {
                    colorFormat = ColorFormat.ColorAndBw;
                } else if (tag.equals("colorized")) {
                    colorFormat = ColorFormat.Colorized;
                } else if (tag.equals("CSA:C1")) {
                    parentalRating = ParentalRating.General;
                } else if (tag.equals("CSA:C2")) {
                    parentalRating = ParentalRating.DixPlus;
                } else if (tag.equals("CSA:C3")) {
                    parentalRating = ParentalRating.DouzePlus;
                } else if (tag.equals("CSA:C4")) {
                    parentalRating = ParentalRating.SeizePlus;
                } else if (tag.equals("CSA:C5")) {
                    parentalRating = ParentalRating.DixhuitPlus;
                } else if (tag.equals("HD")) {
                    videoFormat = VideoFormat.HD;
                }
            }
        }
    }

    public Request<?> program(final Callbacks.ProgramCallback callback) {
        // The program id is inserted into the path between the API base and suffix, so the request
        // targets this airing's program record.
        final String url = String.format("%s/programs/%d%s", TVHttpClient.API_BASE, programId, TVHttpClient.API_SUFFIX);

        return TVHttpClient.getInstance().download(url, new TVHttpClient.ResponseListener() {
            @Override
            public void onResponse(Object response) {
                // Each branch ends with exactly one callback.run, with null standing for every
                // failure this listener handles.
                if (response != null) {
                    try {
                        Value value = (Value) response;
                        Dict d_root = new Dict(value.asMapValue());

                        d_root.getInt("version");

                        // The root map must hold a "program" entry; its contents become the
                        // TVProgram built with this airing's program id.
                        Dict dict = new Dict(d_root.getObject("program"));

                        callback.run(new TVProgram(programId, dict));

                    } catch (IOException ioe) {
                        Log.e(TAG, "::testPrograms:" + programId + ":ERROR msgpack:", ioe);
                        callback.run(null);
                    } catch (ClassCastException cce) {
                        // A response of the wrong shape has its cache entry, keyed by host plus
                        // URL, removed so the next request does not read it from the cache again.
                        Log.e(TAG, "::testPrograms:" + programId + ":ERROR cast:", cce);

                        // drop the cached response so the next request fetches it again
                        TVHttpClient.getInstance().getVolleyRequestQueue().getCache().remove(TVHttpClient.API_HOST + url);
                        callback.run(null);
                    }
                } else {
                    callback.run(null);
                }
            }
        });
    }

    @Override
    public String toString() {
        // Runtime is shown divided by 60, matching the multiplication in init.
        return String.format("<TVProgramAiring channel=%s start=%d runtime=%smin '%s'>", channel, start, runtime / 60, title);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal airings hash alike; the cast keeps only the
        // low 32 bits of start.
        return channel.hashCode() ^ (int) start;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TVProgramAiring)) {
            return false;
        }

        TVProgramAiring airing = (TVProgramAiring) o;
        // Two airings are equal when channel and start match; title, runtime and tags are not
        // compared, and an airing with a null channel equals nothing.
        return channel != null && airing != null && channel.equals(airing.channel) && start == airing.start;
    }
}
