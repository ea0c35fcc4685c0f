/*
 * Holds one numbered schedule segment of a channel lineup: the list of airings on each channel,
 * downloaded once and kept in memory. cacheEntry hands out shared instances from a small LRU cache
 * keyed by lineup name and segment id. updateIfNeeded loads the data behind a one-permit
 * semaphore, so a concurrent caller waits while the first request runs and then receives the
 * stored map. request downloads the msgpack schedule, and parseValue turns it into per-channel
 * lists whose start times are built by adding up runtimes.
 */
package com.velnemex.telestar.model;

import android.os.Looper;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.android.volley.Cache;
import com.velnemex.util.Dict;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

import org.msgpack.type.ArrayValue;
import org.msgpack.type.MapValue;
import org.msgpack.type.Value;

public class TVProgramAiringSegment {
    private static final String TAG = "TVProgramAiringSegment";
    /**
     * Holds at most 3 segments; it is created lazily in cacheEntry.
     */
    private static LruCache<String, TVProgramAiringSegment> cache;
    
    /**
     * Seconds since the epoch at the last successful store, computed as 0.001 times the current
     * milliseconds.
     */
    public double updated;
    public Map<TVChannel, List<TVProgramAiring>>mAiringsForChannels;
    public long mSegmentId;
    public TVChannelLineup mLineup;
    private Semaphore semaphore = new Semaphore(1);
    
    public interface Callback {
        void run(Map<TVChannel, List<TVProgramAiring>> airingsForChannels);
    }
    
    public TVProgramAiringSegment(TVChannelLineup aLineup, long aSegmentId) {
        this.mSegmentId = aSegmentId;
        this.mLineup = aLineup;
        this.semaphore = new Semaphore(1);
    }


    @Override
    public String toString() {
        return String.format("<%s: %s %d>", "TVProgramAiringSegment", this.mLineup.name, this.mSegmentId);
    }
    
    /**
     * Checks only for null, while updateIfNeeded also refetches when the map is empty.
     */
    public boolean needsUpdate() {
        return this.mAiringsForChannels == null;
    }
    

    
    /**
     * Blocks the calling thread until the permit is free; if interrupted, it waits again without
     * interruption and then restores the thread's interrupt flag.
     */
    public void updateIfNeeded(final Callback callback) {
		long start = System.currentTimeMillis();
		try {
            this.semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
            this.semaphore.acquireUninterruptibly();
            Thread.currentThread().interrupt();
        }
		
    	long duree = System.currentTimeMillis() - start;
    	if (duree >= 50){
    		Log.i(TAG, "::updateIfNeeded:Semaphore waiting time:"+duree);
    	}
		
		// An empty map counts as not loaded, so a failed download, which request turns into an
		// empty map, is retried on the next call.
		if ((this.mAiringsForChannels == null)||(this.mAiringsForChannels.size() == 0)){
			
            request(new Callback() {

                @Override
                public void run(final Map<TVChannel, List<TVProgramAiring>> airingsForChannels) {
                    // store the result, release the semaphore and call back on a separate thread
                    Thread t = new Thread() {
                        @Override
                        public void run() {
                            TVProgramAiringSegment.this.mAiringsForChannels = airingsForChannels;
                            TVProgramAiringSegment.this.updated = 0.001 * System.currentTimeMillis();
                            TVProgramAiringSegment.this.semaphore.release();
                            callback.run(airingsForChannels);
                        }
                    };
                    t.start();

                }
            });
        } else {
            this.semaphore.release();
            callback.run(this.mAiringsForChannels);
        }
    }
    
    public void request(final Callback callback) {
        try
        {
            // Looper.prepare throws on a thread that already has a looper, and that error is
            // ignored so request works from either kind of thread.
            Looper.prepare();
        }
        catch( Throwable e1 )
        {/* nothing to do */}
    	
        final String url = String.format("%s/lineups/%s/schedules/%d%s",TVHttpClient.API_BASE, this.mLineup.name, this.mSegmentId, TVHttpClient.API_SUFFIX);
        
        TVHttpClient.getInstance().download(url, new TVHttpClient.ResponseListener() {
			
			@Override
			public void onResponse(Object result) {
				if (result != null) {
	        		 Map<TVChannel, List<TVProgramAiring>> r = null;
	 				try {
	 					Value value = (Value)result;
	 					r = parseValue(value);
	 					} catch (ClassCastException e){
	 						e.printStackTrace();
	 						Cache cache =  TVHttpClient.getInstance().getVolleyRequestQueue().getCache(); 
	 						cache.remove(TVHttpClient.API_HOST+url);
	 					}

	 				// The callback always receives a non-null map, which is empty when the
	 				// response is missing or cannot be parsed.
	 				if (r == null) { r = new HashMap<TVChannel, List<TVProgramAiring>>(); }
	 				callback.run(r);
	        		 
	        	 } else {
	        		 callback.run(new HashMap<TVChannel, List<TVProgramAiring>>());
	        	 }
			}
		});
    }
    
    private Map<TVChannel, List<TVProgramAiring>> parseValue(Value root) {
        Map<TVChannel, List<TVProgramAiring>> result;
        try {
        	result = new LinkedHashMap<TVChannel, List<TVProgramAiring>>();
            TVChannelLineup lineup = mLineup;
        	Dict d_root= new Dict(root.asMapValue());
        	// The version value is read only so that a missing version raises IOException and the
        	// whole result is replaced by an empty map.
        	d_root.getInt("version");
        	MapValue schedule = d_root.getObject("schedule");

        	for (Map.Entry<Value, Value> entry : schedule.entrySet()){
        		Value key = entry.getKey();
        		Value value =  entry.getValue();

        		int channelId = key.asIntegerValue().getInt();
        		TVChannel channel = lineup.channelForId(channelId);
        		Dict d_value = new Dict(value.asMapValue());
        		Long start = d_value.getLong("start");
        		ArrayValue airings = d_value.getArray("airings");
        		List<TVProgramAiring> all = new ArrayList<TVProgramAiring>(airings.size());
        		Iterator<Value> iterator= airings.iterator();

        		while (iterator.hasNext()) {
        			Value v_airing = iterator.next();
        			if (v_airing.isArrayValue()) {


        				ArrayValue packed= v_airing.asArrayValue();
                    
        				// Start times chain from the channel's start value: with start 1000 and
        				// runtimes 30 and 45, the airings start at 1000, 1030 and 1075; non-array
        				// entries are skipped and do not move the start.
        				TVProgramAiring airing = new TVProgramAiring(channel, start, packed);
        				start += airing.runtime;
        				all.add(airing);
        			}else {
        				Log.e(TAG, "::parseRawBytes:Not an ArrayValue"+v_airing);
        			}
        		}
        		result.put(channel, all);
            }

        } catch (IOException e) {
            Log.e(TAG, "::parseRawBytes:ERROR msgpack:", e);
            // On a msgpack error, channels already parsed are dropped and an empty map is
            // returned.
            result = new LinkedHashMap<TVChannel, List<TVProgramAiring>>();
        }
        return result;
    }

    /**
     * Key is "name-segmentId", so two lineup objects with the same name share an entry; both the
     * method and the cache are locked while the lookup and any insert run.
     */
    public static synchronized TVProgramAiringSegment cacheEntry(TVChannelLineup aChannelLineup, long aSegmentId) {
        if (cache == null) { cache = new LruCache<String, TVProgramAiringSegment>(3); }

        synchronized (cache) {
            String cacheKey = String.format("%s-%d", aChannelLineup.name, aSegmentId);
            TVProgramAiringSegment entry = cache.get(cacheKey);

            if (entry == null) {
                entry = new TVProgramAiringSegment(aChannelLineup, aSegmentId);
                cache.put(cacheKey, entry);
            }

            return entry;
        }
    }

}
