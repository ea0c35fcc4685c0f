/*
 * Groups channels into named lineups keyed by a lineup id and keeps process-wide state: the parsed
 * lineup map, the lineup currently in use and a hard-coded TNT fallback. The static initializer
 * builds the fallback before any use. availableChannelLineups downloads the catalogue once and
 * hands the decoded value to lineups, which passes its "channels" array to lineups_channels to
 * build every lineup plus a web TV lineup, then the result is cached. activeInstance picks the
 * lineup matching the saved bouquet ID or keeps the fallback. A one-permit semaphore serializes
 * access to the cache.
 */
package com.velnemex.telestar.model;

import android.util.Log;

import com.velnemex.telestar.R;
import com.velnemex.telestar.TelestarApplication;
import com.velnemex.telestar.util.SettingsHelper;
import com.velnemex.util.Dict;
import com.velnemex.util.RequestSigner;
import com.velnemex.util.Singleton;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

import org.msgpack.type.ArrayValue;
import org.msgpack.type.MapValue;
import org.msgpack.type.Value;
import org.msgpack.type.ValueType;

/* a list of TVChannels (ie: free, bouygues...)
        */
public class TVChannelLineup implements Serializable, Singleton {
  private static final long serialVersionUID = 1L;
  private static final String TAG = "TVChannelLineup";

  /**
   * Lineup ids; TNT keys the built-in fallback and WEBTV the lineup assembled locally from
   * channels tagged "live".
   */
  public static final String FREE = "free";
  public static final String BOUYGUES = "bouygues";
  public static final String ORANGE = "orange";
  public static final String SFR = "sfr";
  public static final String CANALSAT = "canalsat";
  public static final String TNT = "tnt";
  public static final String NUMERICABLE = "numericable";
  public static final String WEBTV = "webtv";

  /**
   * Lets subclasses such as TVChannelLineupExtended be built without a name or artwork; channels
   * stays null until setChannels.
   */
  protected TVChannelLineup() {
  }

  /**
   * broadcast is true for lineups read from the server and for the TNT fallback, false for the web
   * TV lineup.
   */
  public TVChannelLineup(String lineupId, boolean broadcast) {
    this.name = lineupId;
    this.broadcast = broadcast;
    this.logo = TVArtwork.artwork(this);
  }

  /**
   * Built in the static block and not reassigned afterwards; used whenever no better lineup is
   * known.
   */
  private static TVChannelLineup sFallbackInstance;
  /**
   * Set by activate() or activeInstance(); holding the fallback means a real lineup is still to be
   * chosen.
   */
  private static TVChannelLineup sActiveInstance;
  /**
   * Null until the catalogue has been parsed once, then reused for every request; read and written
   * while holding sSemaphore.
   */
  private static Map<String,TVChannelLineup> sLineups;
  private static Semaphore sSemaphore;

  public long logoID;
  public String name;
  public TVArtwork logo;
  public boolean broadcast;
  /**
   * Sorted by zapCode for parsed lineups; it is the same list object passed to setChannels.
   */
  public List<TVChannel> channels;

  /**
   * Index by channelId for channelForId; LinkedHashMap keeps insertion order.
   */
  private Map<Integer, TVChannel> channelsByIds = new LinkedHashMap<Integer, TVChannel>();
	
  /**
   * Runs on the caller's thread and calls the callback before returning, since the download is
   * synchronous. The permit is released before every callback.run, so a callback can call back
   * into this class without waiting on itself.
   */
  public static void availableChannelLineups(final Callbacks.ChannelLineupsCallback callback) {
    Value v_lineups = null;
    try {
      // If the wait is interrupted, the permit is still taken uninterruptibly and the interrupt
      // flag restored, so the cache is never touched without holding it.
      sSemaphore.acquire();
    } catch (InterruptedException e) {
      e.printStackTrace();
      sSemaphore.acquireUninterruptibly();
      Thread.currentThread().interrupt();
    }
    if(sLineups != null){
      Log.i(TAG, "::availableChannelLineups:sLineups:Déjà parsé");
      sSemaphore.release();
      callback.run(sLineups);
    }else {
      // Relative to API_BASE; the cache key below prepends API_HOST to the same string.
      String url = String.format("%s/lineups/all%s", TVHttpClient.API_BASE, TVHttpClient.API_SUFFIX);
      try {
        try {
          v_lineups = (Value) TVHttpClient.getInstance().downloadSync(url);
        } catch (ClassCastException e) {
          e.printStackTrace();
          //remove cache
          TVHttpClient.getInstance().getVolleyRequestQueue().getCache().remove(TVHttpClient.API_HOST + url);
        }
        if (v_lineups != null) {
          lineups(v_lineups);
        }
      } catch (RuntimeException e) {
        sSemaphore.release();
        throw e;
      }

      if (v_lineups != null) {
        sSemaphore.release();
        // sLineups can still be null here when the response was not a map or had no "channels"
        // array.
        callback.run(sLineups);
      } else {
        // On a failed download the callback gets a one-entry map holding only the TNT fallback;
        // nothing is cached, so the next call tries the network again.
        Map<String, TVChannelLineup> fallback = new HashMap<String, TVChannelLineup>();
        fallback.put(TNT, sFallbackInstance);
        sSemaphore.release();
        callback.run(fallback);
      }
    }
  }

  /**
   * Re-resolves while the active lineup is unset or still the fallback, so every call retries
   * until the catalogue has loaded. Because the callback runs synchronously, sActiveInstance is
   * updated before it is returned. Example: bouquet ID "free" with a catalogue containing "free"
   * activates that lineup; an ID missing from the map keeps the fallback.
   */
  public static TVChannelLineup activeInstance() {
    if ((sActiveInstance == null) || (sActiveInstance == sFallbackInstance)) {
      availableChannelLineups(new Callbacks.ChannelLineupsCallback() {
        @Override
        public void run(Map<String, TVChannelLineup> lineups) {
          if (lineups != null) {
            sActiveInstance = lineups.get(SettingsHelper.getInstance().getBouquetID());
            if (sActiveInstance == null) {
              sActiveInstance = sFallbackInstance;
            }
          } else
            sActiveInstance = sFallbackInstance;
        }
      });
    }
    return sActiveInstance;
  }

  public static TVChannelLineup fallbackInstance() {
    return sFallbackInstance;
  }
  static{
    // Runs once at class load, so the fallback and the semaphore exist before any static method
    // runs. The first number is the server channel id and the last the zap code, e.g. id 16 is
    // listed at zap code 4.
    TVChannelLineup tnt = new TVChannelLineup(TNT, true);
    List<TVChannel> tntchannels = new ArrayList<TVChannel>();
    tntchannels.add(TVChannel.createChannel(1, "TF1", tnt, 1));
    tntchannels.add(TVChannel.createChannel(2, "France 2", tnt, 2));
    tntchannels.add(TVChannel.createChannel(3, "France 3", tnt, 3));
    tntchannels.add(TVChannel.createChannel(16, "Canal +", tnt, 4));
    tntchannels.add(TVChannel.createChannel(69, "France 5", tnt, 5));
    tntchannels.add(TVChannel.createChannel(13, "M6", tnt, 6));
    tntchannels.add(TVChannel.createChannel(14, "ARTE", tnt, 7));
    tntchannels.add(TVChannel.createChannel(1032, "D8", tnt, 8));
    tntchannels.add(TVChannel.createChannel(322, "W9", tnt, 9));
    tntchannels.add(TVChannel.createChannel(70, "TMC", tnt, 10));
    tntchannels.add(TVChannel.createChannel(318, "NT1", tnt, 11));
    tntchannels.add(TVChannel.createChannel(320, "NRJ 12", tnt, 12));
    tntchannels.add(TVChannel.createChannel(321, "France 4", tnt, 14));
    tntchannels.add(TVChannel.createChannel(363, "BFM TV", tnt, 15));
    tntchannels.add(TVChannel.createChannel(179, "I-Tele", tnt, 16));
    tntchannels.add(TVChannel.createChannel(1033, "D17", tnt, 17));
    tntchannels.add(TVChannel.createChannel(361, "Gulli", tnt, 18));
    tntchannels.add(TVChannel.createChannel(158, "L'EQUIPE TV", tnt, 21));
    tntchannels.add(TVChannel.createChannel(22, "Paris Premiere", tnt, 31));
    tntchannels.add(TVChannel.createChannel(284, "Canal + Sport", tnt, 32));
    tntchannels.add(TVChannel.createChannel(282, "Canal + Cinéma", tnt, 33));
    tntchannels.add(TVChannel.createChannel(21, "PLANETE +", tnt, 35));
    tntchannels.add(TVChannel.createChannel(213, "TF6", tnt, 36));
    tntchannels.add(TVChannel.createChannel(155, "LCI", tnt, 38));
    tntchannels.add(TVChannel.createChannel(83, "Eurosport", tnt, 39));
    // Also fills the id index, so channelForId works on the fallback.
    tnt.setChannels(tntchannels);

    // the fallback instance is preloaded with a few interesting channels
    sFallbackInstance = tnt;
    sLineups=null;
    // One permit: only one thread at a time reads or builds sLineups through
    // availableChannelLineups.
    sSemaphore = new Semaphore(1);
  }

  /**
   * Expects a map; only the "channels" entry is parsed, "version" is logged and other keys are
   * ignored. A non-map value leaves sLineups untouched.
   */
  private static void lineups(Value v_lineups) {
    if(v_lineups.isMapValue()){
      MapValue m_lineups = v_lineups.asMapValue();
      Log.i(TAG,String.format("Map [%s]",m_lineups.size()));
      for(Map.Entry<Value, Value> entry : m_lineups.entrySet()) {
        Value key = entry.getKey();
        Value value = entry.getValue();
        Log.i(TAG, "Key: "+key);
        if(TVHttpClient.valueEqualsToString(key,"version")){
          Log.i(TAG, "Version: "+value);
        }else if(TVHttpClient.valueEqualsToString(key,"channels")){
          lineups_channels(value);
        }
      }
    }else{
      Log.e(TAG,"::lineups:ceci n'est pas une MapValue");
    }
  }

  /**
   * Rebuilds the whole catalogue. Each array element is a channel record whose "lineups" map pairs
   * a lineup id with the channel's zap code in that lineup, and the channel gets a separate
   * TVChannel per lineup. Lineups are created the first time their id appears, so map order
   * follows first appearance. Example: a record with "lineups" {"free":2,"sfr":5} yields two
   * TVChannel objects, zap code 2 in "free" and 5 in "sfr".
   */
  private static void lineups_channels(Value v_channels) {
    if(v_channels.isArrayValue()){
      // A new map replaces any previous catalogue.
      sLineups = new LinkedHashMap<String, TVChannelLineup>();
      Map<String, List<TVChannel>> lineupsChannels = new LinkedHashMap<String, List<TVChannel>>();
      List<TVChannel> webtvChannels= new ArrayList<TVChannel>();
      TVChannelLineup webTVLineup = new TVChannelLineup(WEBTV, false);
      ArrayValue a_channels = v_channels.asArrayValue();
      int index=0;
      for(Value channel_value : a_channels){
        index++;
        // Each element must be a msgpack map; asMapValue throws for anything else, which ends the
        // parse.
        MapValue map_channel_value = channel_value.asMapValue();
        Dict channel_object = new Dict(map_channel_value);
        boolean hasTVHttpClient = false;
        String hlsCustom=null;
        MapValue msgpack_lineupsIds = channel_object.optObject("lineups");
        if(msgpack_lineupsIds!=null) {
          for (Map.Entry<Value, Value> entry : msgpack_lineupsIds.entrySet()) {
            Value key = entry.getKey();
            Value value = entry.getValue();
            String lineupId = key.asRawValue().getString();
            // Only integer values are taken as zap codes; entries of other types are skipped, so
            // the channel is absent from that lineup.
            if(value.getType() == ValueType.INTEGER) {
              TVChannelLineup lineup = sLineups.get(lineupId);
              if (lineup == null) {
                lineup = new TVChannelLineup(lineupId, true);
                sLineups.put(lineupId, lineup);
                lineupsChannels.put(lineupId, new ArrayList<TVChannel>());
              }
              List<TVChannel> channels = lineupsChannels.get(lineupId);
              // Each lineup gets its own instance with its own zap code, though equals still
              // treats them as the same channel.
              TVChannel newChannel = new TVChannel(channel_object, lineup, value.asIntegerValue().getInt());
              if(hasTVHttpClient){
                try {
                  newChannel.liveStream = new URL(hlsCustom);
                } catch (MalformedURLException e) {
                  e.printStackTrace();
                }
              }
              channels.add(newChannel);
            }
          }
        }
        // A channel tagged "live" also gets an extra instance in the web TV lineup with zap code
        // 0.
        List<String> channelTags =  channel_object.valueAsListOfStrings("tags");
        if(channelTags.contains("live") || hasTVHttpClient) {
          TVChannel newChannel = new TVChannel(channel_object, webTVLineup, 0);
          if (hasTVHttpClient) {
            try {
              newChannel.liveStream = new URL(hlsCustom);
            } catch (MalformedURLException e) {
              e.printStackTrace();
            }
          }
          // Without an "hls" key the live URL is built from the API and signed; expire is the date
          // 86,400,000 ms (one day) from now in yyyyMMdd form, and screen is tablet or phone from
          // the is_tablet resource, both also fed into the signature.
          if (!channel_object.has("hls")) {
            try {
              SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
              String expire = formatter.format(System.currentTimeMillis() + 1000 * 60 * 60 * 24);
              boolean mIsTablet = TelestarApplication.getAppContext()
                      .getResources()
                      .getBoolean(R.bool.is_tablet);
              String signature = new RequestSigner("YOUR_REQUEST_SIGNING_SECRET")
                      .expires(expire)
                      .forLiveRequest(newChannel.channelId)
                      .onDevice(mIsTablet)
                      .onAndroid()
                      .sign();
              newChannel.liveStream = new URL(TVHttpClient.API_HOST + TVHttpClient.API_BASE +
                      "/channels/" + newChannel.channelId + "/live" +
                      "?screen=" + (mIsTablet ? "tablet" : "phone") +
                      "&system=android" +
                      "&expire=" + expire +
                      "&signature=" + signature);
            } catch (MalformedURLException e) {
              e.printStackTrace();
            }
          }

          // Kept in the web TV lineup only if the record has its own "hls" stream or the app
          // config enables live msgpack handling; otherwise the channel and its built URL are
          // dropped.
          if (!TVAppConfig.getInstance().hasLiveMSGPackHandling() && !channel_object.has("hls")) {
            // not added to live
          } else {
            webtvChannels.add(newChannel);
            Log.i(TAG,"::testAvailableChannels:"+index+":"+channel_object.optString("name")+" -> added to live");
          }
        }//end testing for webTV

      } //end for channels

      // Sorting waits until every record is read, because a lineup's channels arrive in record
      // order rather than zap order.
      for (Map.Entry<String, List<TVChannel>> entry : lineupsChannels.entrySet()) {
        String key = entry.getKey();
        List<TVChannel> channels = entry.getValue();
        TVChannelLineup lineup = sLineups.get(key);
        Collections.sort(channels,new Comparator<TVChannel>() {
          @Override
          public int compare(TVChannel lhs, TVChannel rhs) {
            // Ascending zap code, e.g. 4 before 11; equal codes keep their relative order since
            // Collections.sort is stable.
            return lhs.zapCode - rhs.zapCode;
          }
        });
        lineup.setChannels(channels);
      }
      webTVLineup.setChannels(webtvChannels);
      // Added last, so web TV follows the server lineups in iteration order; a server lineup with
      // the id "webtv" is replaced here.
      sLineups.put(webTVLineup.name,webTVLineup);
    }else{
      Log.e(TAG,"::lineups_channels: ceci n'est pas un ArrayValue");
    }
  }

  /**
   * Sets the process-wide active lineup; activeInstance returns it as long as it is not the
   * fallback.
   */
  public void activate() {
    sActiveInstance = this;
  }

  /**
   * Null when the id is not in this lineup or setChannels has not been called.
   */
  public TVChannel channelForId(int id) {
    return channelsByIds.get(id);
  }

  public String toString() {
    return String.format("<TVChannelLineup '%s'>", this.name);
  }

  /**
   * Keeps the caller's list as channels and adds each entry to the id index; a later channel with
   * a repeated id replaces the earlier one in the index, while both stay in the list.
   */
  public void setChannels(List<TVChannel> channels) {
    this.channels = channels;
    for(TVChannel channel: channels) {
      channelsByIds.put(channel.channelId, channel);
    }
  }
}
