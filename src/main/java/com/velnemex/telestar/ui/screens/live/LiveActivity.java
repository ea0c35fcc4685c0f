/*
 * Plays the live stream of a channel chosen from the "webtv" lineup, in a VideoView or in a
 * DailyMotionWebView, under a channel grid that hides itself in landscape. Choosing a channel
 * calls selectVideo. Its worker thread fetches the stream URL as an m3u8 playlist or as a msgpack
 * description, which fills mLiveDataChannel, mCurrentVariant and mAdsTypeList. playVideo then
 * either starts a preroll through initAd or plays the current entry, and the ad listeners call
 * playVideo again once the ad stops or fails. The player's error and completion callbacks go
 * through nextVideo, which moves to the next entry; once the entries run out, reselectChannel
 * fetches the channel again or displayErrorChannel posts a one-minute retry on mHandler.
 */
package com.velnemex.telestar.ui.screens.live;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.velnemex.telestar.R;
import com.velnemex.telestar.model.Callbacks;
import com.velnemex.telestar.model.TVAppConfig;
import com.velnemex.telestar.model.TVChannel;
import com.velnemex.telestar.model.TVChannelLineup;
import com.velnemex.telestar.model.TVHttpClient;
import com.velnemex.telestar.ui.core.PopupActivity;
import com.velnemex.util.Dict;
import com.jess.ui.TwoWayAdapterView;
import com.jess.ui.TwoWayGridView;
import com.misavo.library.AdView;
import com.misavo.library.events.VPAIDEvent;
import com.misavo.library.events.VPAIDEventListener;
import com.ubikod.capptain.android.sdk.CapptainAgent;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import net.chilicat.m3u8.Element;
import net.chilicat.m3u8.PlayList;

import org.msgpack.type.ArrayValue;
import org.msgpack.type.MapValue;
import org.msgpack.type.Value;

/**
 * Plays the live stream of the selected web TV channel, either in a VideoView or in the
 * DailyMotion web player. It can show a MisaVo preroll first, steps through a variant's playlist
 * entries when one fails or ends, and retries the whole channel a minute after nothing could be
 * played.
 */
@SuppressLint("NewApi")
public class LiveActivity extends PopupActivity implements DailyMotionWebView.DailyMotionWebViewListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener,
        MediaPlayer.OnPreparedListener {
    private static final String TAG = "LiveActivity";
    /**
     * Read from the msgpack "title" key and reset by each selectVideo worker.
     */
    private String title;
    /**
     * Read from the msgpack "version" key and reset to 0 by each selectVideo worker.
     */
    private int version;
    /**
     * Variants parsed for the current channel, in parse order; selectVideo plays only when this is
     * non-empty.
     */
    private ArrayList<liveDataChannel> mLiveDataChannel;
    /**
     * Variant being played, which is the first one accepted during parsing; null when nothing
     * could be parsed, and nextVideo then fetches the channel again.
     */
    private liveDataChannel mCurrentVariant;
    private TwoWayGridView mChannelsLiveGridView;
    private ChannelsLiveAdapter adapter;
    private VideoView videoView;
    private RelativeLayout layoutDMReady;
    /**
     * Hides the channel grid 7 seconds after the latest setGalerieTimmer call; replaced on each
     * call.
     */
    private Timer timer;
    /**
     * Intent extra "channelID", matched against each channel's name or its numeric channelId.
     */
    private String deeplinkChannel;
    private TextView noLiveText;
    private ProgressBar progressBar;
    /**
     * Set true once playback starts or fails; playVideo checks it after one second to decide
     * whether to show the progress bar.
     */
    private boolean videoLoaded;
    private DailyMotionWebView webplayer;
    /**
     * True between onResume and onStop; displayErrorChannel does nothing while it is false.
     */
    private boolean activityStarted;
    private FrameLayout layout_video_ads;
    private AdView adView;
    /**
     * Filled on the worker thread and iterated in playVideo on the UI thread; being a
     * CopyOnWriteArrayList, each iteration runs over a snapshot.
     */
    private List<Map<String, String>> mAdsTypeList;
    private TextView adPaused;
    /**
     * Taken from the preroll "uninterrupted_count" key: completed videos needed before another ad,
     * with 0 meaning ads only at channel start.
     */
    private int adsDelay;
    /**
     * -1 right after a channel is chosen, which makes the next play request an ad; initAd sets it
     * to 0 and onCompletion adds one.
     */
    private int videoPlayed;
    private TVChannel currentChanel;
    private List<TVChannel> channels;
    /**
     * Lets only one selectVideo worker clear and parse the shared state at a time.
     */
    private final Object parseLock = new Object();
    /**
     * Incremented by each selectVideo call; a worker whose number is no longer current returns
     * without touching or playing anything.
     */
    private final AtomicInteger selectGeneration = new AtomicInteger();
    /** When reselectChannel last reselected; the first reselection goes at once. */
    private long lastReselect = -60000;

    /**
     * Variant name given to a channel whose URL is a direct .m3u8, so nextVideo can tell it apart
     * from msgpack variants.
     */
    private final String oldHLS = "oldhls";

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // -1 makes the first playVideo of this channel request a preroll.
        videoPlayed = -1;
        mLiveDataChannel = new ArrayList<LiveActivity.liveDataChannel>();
        mAdsTypeList = new CopyOnWriteArrayList<Map<String, String>>();
        setContentView(R.layout.activity_live);
        RelativeLayout layout_video_live = (RelativeLayout) findViewById(R.id.layout_video_live);
        videoView = (VideoView) findViewById(R.id.videoViewMedia);
        videoView.setVisibility(View.VISIBLE);

        // On API 17 and later, onInfo clears the loading state when rendering starts, because
        // MEDIA_INFO_VIDEO_RENDERING_START exists only from that level; earlier versions rely on
        // onPrepared instead.
        videoView.setOnCompletionListener(this);
        videoView.setOnErrorListener(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            videoView.setOnInfoListener(this);
        } else {
            videoView.setOnPreparedListener(this);
        }
        videoView.setMediaController(null);
        webplayer = (DailyMotionWebView) findViewById(R.id.webplayer);
        webplayer.setDailyMotionWebViewListener(this);
        // Stays hidden until playVideo meets a variant named with "dailymotion".
        webplayer.setVisibility(View.INVISIBLE);
        adPaused = (TextView) findViewById(R.id.adPaused);
        adPaused.setVisibility(View.INVISIBLE);
        noLiveText = (TextView) findViewById(R.id.textNoLive);
        noLiveText.setVisibility(View.INVISIBLE);
        layoutDMReady = (RelativeLayout) findViewById(R.id.layoutDMReady);
        layoutDMReady.setVisibility(View.GONE);

        ImageButton close = (ImageButton) findViewById(R.id.buttonClose);
        close.setVisibility(View.VISIBLE);
        // Reports the close together with the current channel name when one is known, then
        // finishes.
        close.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Bundle map = new Bundle();
                if (currentChanel != null) {
                    map.putString("chanelname", currentChanel.name);
                }
                CapptainAgent.getInstance(LiveActivity.this).sendEvent(getResources().getString(R.string.event_live_close), map);
                finish();
            }
        });

        layout_video_ads = (FrameLayout) findViewById(R.id.layout_video_ads);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);

        mChannelsLiveGridView = (TwoWayGridView) findViewById(R.id.channelLiveGridView);
        mChannelsLiveGridView.setOnItemClickListener(new TwoWayAdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(TwoWayAdapterView<?> a, View v, int position, long id) {
                Bundle map = new Bundle();
                map.putString("chanelname", channels.get(position).name);
                CapptainAgent.getInstance(LiveActivity.this).sendEvent(getResources().getString(R.string.event_live_clic), map);
                adapter.setCurrentChannel(channels.get(position));
                noLiveText.setVisibility(View.INVISIBLE);
                layoutDMReady.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                videoView.suspend();
                webplayer.onStop();
                videoPlayed = -1;
                currentChanel = channels.get(position);
                selectVideo(currentChanel.liveStream.toString());
            }
        });

        Intent i = getIntent();
        deeplinkChannel = i.getStringExtra("channelID");

        // Uses the "webtv" lineup; its first channel is the default unless the deeplink matches
        // another one.
        TVChannelLineup.availableChannelLineups(new Callbacks.ChannelLineupsCallback() {
            @Override
            public void run(Map<String, TVChannelLineup> lineups) {
                if (lineups != null && lineups.get("webtv") != null && lineups.get("webtv").channels != null) {
                    channels = lineups.get("webtv").channels;
                    currentChanel = channels.get(0);

                    int channelIDDeepink = -1;
                    // A null or non-numeric extra makes parseInt throw, so the id stays -1 and
                    // only a name match applies.
                    try {
                        channelIDDeepink = Integer.parseInt(deeplinkChannel);
                    } catch (NumberFormatException e) {
                    }
                    if (deeplinkChannel != null) {
                        // A name match does not stop the loop, so a later name match wins; an id
                        // match stops it. For example, extra "12" selects the channel whose
                        // channelId is 12, even when an earlier channel matched by name.
                        for (TVChannel tempChannel : channels) {
                            if (tempChannel.name.equalsIgnoreCase(deeplinkChannel)) {
                                currentChanel = tempChannel;
                            }
                            if (tempChannel.channelId == channelIDDeepink) {
                                currentChanel = tempChannel;
                                break;
                            }
                        }
                    }

                    adapter = new ChannelsLiveAdapter(LiveActivity.this, 0, channels);
                    adapter.setCurrentChannel(currentChanel);
                    mChannelsLiveGridView.setAdapter(adapter);
                    selectVideo(currentChanel.liveStream.toString());
                } else {
                    channels = new ArrayList<TVChannel>();
                    adapter = new ChannelsLiveAdapter(LiveActivity.this, 0, channels);
                    mChannelsLiveGridView.setAdapter(adapter);
                }
            }
        });

        // Phones follow the user's rotation, running fullscreen with the auto-hiding grid in
        // landscape and showing the grid in portrait; tablets are locked to sensor landscape and
        // always start the countdown.
        if (!mIsTablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                setGalerieTimmer();
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                mChannelsLiveGridView.setVisibility(View.VISIBLE);
            }
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setGalerieTimmer();
        }

        // In landscape a touch toggles the grid, and showing it restarts the 7-second countdown.
        // Returning false lets the web player still receive the touch.
        webplayer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        if (mChannelsLiveGridView.getVisibility() == View.VISIBLE) {
                            mChannelsLiveGridView.setVisibility(View.INVISIBLE);
                        } else {
                            mChannelsLiveGridView.setVisibility(View.VISIBLE);
                            setGalerieTimmer();
                        }
                    }
                }
                return false;
            }
        });

        // Same landscape toggle for taps on the video area outside the players.
        layout_video_live.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

                    if (mChannelsLiveGridView.getVisibility() == View.VISIBLE) {
                        mChannelsLiveGridView.setVisibility(View.INVISIBLE);
                    } else {
                        mChannelsLiveGridView.setVisibility(View.VISIBLE);
                        setGalerieTimmer();
                    }
                }
            }
        });

        videoView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

                    if (mChannelsLiveGridView.getVisibility() == View.VISIBLE) {
                        mChannelsLiveGridView.setVisibility(View.INVISIBLE);
                    } else {
                        mChannelsLiveGridView.setVisibility(View.VISIBLE);
                        setGalerieTimmer();
                    }
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Allows displayErrorChannel to show the error and schedule retries again.
        activityStarted = true;
        CapptainAgent.getInstance(this).startActivity(this, getResources().getString(R.string.popup_live), null);
    }

    @Override
    public void onStop() {
        super.onStop();
        activityStarted = false;
        // Drops pending one-minute retries posted by displayErrorChannel, so no reselection runs
        // while stopped.
        mHandler.removeCallbacksAndMessages(null);
        webplayer.onStop();
    }

    // ---------- Videos display -----------
    private void selectVideo(final String url) {
        // Each call supersedes the earlier ones. The worker thread below resets the state and
        // runs the blocking network reads and parsing under parseLock, one worker at a time; a
        // superseded worker leaves the state alone or stops before playing. The UI work is
        // posted back through runOnUiThread.
        final int generation = selectGeneration.incrementAndGet();

        Thread t = new Thread() {
            @Override
            public void run() {
                synchronized (parseLock) {
                    if (generation != selectGeneration.get()) {
                        return;
                    }
                    mLiveDataChannel.clear();
                    mAdsTypeList.clear();
                    LiveActivity.this.title = null;
                    LiveActivity.this.version = 0;
                    mCurrentVariant = null;

                    // A direct .m3u8 URL becomes a single oldHLS variant with one fixed misavo ad
                    // entry. Any other URL is parsed only when msgpack handling is enabled; if it is
                    // not, the list stays empty and the error and retry path runs.
                    if (url.endsWith(".m3u8")) {
                        // parseM3U8 fills this variant's list with one entry per stream, highest
                        // bandwidth first; the variant is kept only when at least one entry was
                        // found.
                        liveDataChannel mLDC = new liveDataChannel(oldHLS, new ArrayList<playlist>());
                        parseM3U8(url, mLDC.mPlaylist);
                        if (mLDC.mPlaylist.size() > 0) {
                            mLiveDataChannel.add(mLDC);
                            mCurrentVariant = mLDC;
                        }
                        // The fixed misavo ad entry is added even when the playlist gave no
                        // entries.
                        Map<String, String> m = new HashMap<String, String>();
                        m.put("type", "misavo");
                        m.put("publisher_id", "YOUR_MISAVO_PUBLISHER_ID");
                        mAdsTypeList.add(m);
                    } else {
                        if (TVAppConfig.getInstance().hasLiveMSGPackHandling()) {
                            parseMSGPack(url);
                        }
                    }
                    // Parsing involves network reads and can take long, so a newer selection made
                    // meanwhile wins here.
                    if (generation != selectGeneration.get()) {
                        return;
                    }
                    if (mLiveDataChannel.size() > 0) {
                        // Cancels a pending retry, since playback is about to start.
                        mHandler.removeCallbacksAndMessages(null);
                        playVideo();
                    } else {
                        displayErrorChannel();
                    }
                }
            }
        };
        t.start();
    }

    private void playVideo() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Snapshot of mCurrentVariant for this run; a null value means no parsed variant,
                // and nothing is played.
                final liveDataChannel variant = mCurrentVariant;
                if (variant == null) {
                    return;
                }

                // currentPlaylist is 0 after a new parse and advanced by nextVideo, which only
                // calls this method while the index is not -1.
                playlist mPlaylistCurrent = variant.mPlaylist.get(variant.currentPlaylist);
                if (mPlaylistCurrent == null) return;

                Iterator<Map<String, String>> i = mAdsTypeList.iterator();
                // A preroll is requested on the first play of a channel, or when adsDelay is
                // non-zero and that many videos have completed since the last ad. For example,
                // with adsDelay 3 the ad sets videoPlayed to 0, and three completions bring it to
                // 3, so the next play shows an ad. With adsDelay 0 only the channel-start ad is
                // shown. Only the first "misavo" entry is used.
                if (mAdsTypeList.size() > 0
                        && (videoPlayed == -1 || (adsDelay != 0 && videoPlayed >= adsDelay))) {
                    while (i.hasNext()) {
                        Map<String, String> adsTypes = i.next();
                        if (adsTypes != null) {
                            if (adsTypes.get("type") != null && adsTypes.get("type").equals("misavo")) {
                                // The stream is not started here: onAdStopped or onAdError calls
                                // playVideo again. By then initAd has set videoPlayed to 0, so
                                // with adsDelay 0 or 3 the condition fails and the entry plays.
                                initAd(adsTypes);
                                Log.d(TAG, "start Ads: " + mPlaylistCurrent.p_url);
                                return;
                            }
                        }
                    }
                }
                Log.d(TAG, "start video: " + mPlaylistCurrent.p_url);
                videoLoaded = false;
                // This new Handler is separate from the field, so the removeCallbacksAndMessages
                // calls on mHandler do not cancel this one-second check.
                Handler mHandler = new Handler();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (videoLoaded == false) {
                            progressBar.setVisibility(View.VISIBLE);
                        }
                    }
                }, 1000);

                // For DailyMotion variants p_url holds the video id taken from the playlist entry;
                // below Honeycomb the error screen is shown instead.
                if (variant.mVariant.contains("dailymotion")) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        videoView.setVisibility(View.INVISIBLE);
                        webplayer.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        webplayer.setmDMId(mPlaylistCurrent.p_url);
                        webplayer.playDM();
                    } else {
                        displayErrorChannel();
                    }
                } else {
                    // Every other variant plays p_url directly in the VideoView, with the web
                    // player hidden.
                    videoView.setVisibility(View.VISIBLE);
                    webplayer.setVisibility(View.INVISIBLE);
                    videoView.setVideoURI(Uri.parse(mPlaylistCurrent.p_url));
                    videoView.start();
                }
            }
        });
    }

    // ---------- Video Parsing -----------
    private void parseMSGPack(String url) {
        Value v = null;
        try {
            // A response that is not a msgpack Value drops its cached entry for this URL and
            // leaves v null, which takes the log branch below.
            v = (Value) TVHttpClient.getInstance().downloadSync(url);
        } catch (ClassCastException e) {
            e.printStackTrace();
            TVHttpClient.getInstance().getVolleyRequestQueue().getCache().remove(url);
        }

        // Reads the top-level keys "version", "title", "video" and "preroll", in any order;
        // "video" holds an array of variant maps that are parsed one by one.
        if (v != null && v.isMapValue()) {
            MapValue m_livedata = v.asMapValue();
            Log.i(TAG, String.format("Map [%s]", m_livedata.size()));
            for (Map.Entry<Value, Value> entry : m_livedata.entrySet()) {
                Value key = entry.getKey();
                Value value = entry.getValue();

                if (TVHttpClient.valueEqualsToString(key, "version")) {
                    version = value.asIntegerValue().getInt();
                    Log.i(TAG, "Version: " + version);
                } else if (TVHttpClient.valueEqualsToString(key, "title")) {
                    title = value.asRawValue().getString();
                    Log.i(TAG, "title: " + title);
                } else if (TVHttpClient.valueEqualsToString(key, "video")) {
                    ArrayValue videoValues = value.asArrayValue();
                    for (Iterator<Value> i1 = videoValues.iterator(); i1.hasNext(); ) {
                        parseVideoMSGPack(i1.next());
                    }
                } else if (TVHttpClient.valueEqualsToString(key, "preroll")) {
                    parseAdsMSGPack(value);
                }
            }
        } else {
            // Nothing is added here, so selectVideo finds no variant and shows the error screen.
            Log.e(TAG, "::parseMSGPack:ceci n'est pas une MapValue");
        }
    }

    private void parseAdsMSGPack(Value v) {
        MapValue map_channel_value = v.asMapValue();
        Dict channel_object = new Dict(map_channel_value);
        // Sets adsDelay, then turns each "adservers" map into a String map, such as one whose
        // "type" is "misavo" with a "publisher_id", which playVideo and initAd read.
        adsDelay = channel_object.optInt("uninterrupted_count");
        Value playListAds = channel_object.optArray("adservers");
        if (playListAds != null) {
            for (Iterator<Value> j = playListAds.asArrayValue().iterator();
                 j.hasNext(); ) {
                String mValue;
                String mKey;
                HashMap<String, String> mHM = new HashMap<String, String>();
                Map p = j.next().asMapValue();
                Iterator<Map.Entry<Value, Value>> h = p.entrySet().iterator();
                while (h.hasNext()) {
                    Map.Entry<Value, Value> m = h.next();
                    // Entries with a null key or value are skipped, and maps left empty are not
                    // stored.
                    if (m != null && m.getValue() != null && m.getKey() != null) {
                        mValue = m.getValue().asRawValue().getString();
                        mKey = m.getKey().asRawValue().getString();
                        mHM.put(mKey, mValue);
                    }
                }
                if (mHM.size() > 0) {
                    mAdsTypeList.add(mHM);
                }
            }
        }
    }

    private void parseVideoMSGPack(Value v) {
        liveDataChannel mLVD = new liveDataChannel();

        MapValue map_channel_value = v.asMapValue();
        Dict channel_object = new Dict(map_channel_value);

        try {
            // An IOException anywhere in this block drops the whole variant.
            mLVD.mVariant = channel_object.getString("variant");

            // Only variants named in availableLiveFormat are parsed; any other name is logged and
            // ignored.
            if (mLVD.mVariant != null && TVAppConfig.getInstance().availableLiveFormat().contains(mLVD.mVariant)) {
                mLVD.mPlaylist = new ArrayList<playlist>();
                Value playListLive = channel_object.optArray("playlist");
                if (playListLive != null) {
                    for (Iterator<Value> j = playListLive.asArrayValue().iterator();
                         j.hasNext(); ) {
                        Dict playlistLinks = new Dict(j.next().asMapValue());

                        // Each entry needs a non-empty title and source, and "id" serves as the
                        // source when "src" is missing or empty; entries lacking either are
                        // skipped.
                        String playlistLinkTitle = playlistLinks.optString("title");
                        String playlistLinkSrc = playlistLinks.optString("src");
                        if (playlistLinkSrc == null || playlistLinkSrc.equals("")) {
                            playlistLinkSrc = playlistLinks.optString("id");
                        }

                        if (playlistLinkTitle != null && !playlistLinkTitle.equals("") &&
                                playlistLinkSrc != null && !playlistLinkSrc.equals("")) {
                            mLVD.mPlaylist.add(new playlist(playlistLinkTitle, playlistLinkSrc));
                        }
                    }
                }
                // A non-empty "src" is added after the explicit entries: an "hls" variant expands
                // it into one entry per stream through parseM3U8, and any other variant adds it as
                // a single entry with an empty title.
                String srcLive = channel_object.optString("src");

                if (srcLive != null && !srcLive.equals("")) {
                    if (mLVD.mVariant.equals("hls")) {
                        parseM3U8(srcLive, mLVD.mPlaylist);
                    } else {
                        mLVD.mPlaylist.add(new playlist("", srcLive));
                    }
                }
                // Variants with no entries are dropped; the first accepted one becomes current,
                // and later ones are stored only in mLiveDataChannel.
                if (mLVD.mPlaylist.size() > 0) {
                    if (this.mCurrentVariant == null) {
                        mCurrentVariant = mLVD;
                    }
                    this.mLiveDataChannel.add(mLVD);
                }
            } else {
                Log.i(TAG, "Variant rejected");
            }
        } catch (IOException e) {
            Log.e(TAG, "Bad URL structure");
        }
    }

    private void parseM3U8(String urlStr, final ArrayList<playlist> urllist) {
        HttpURLConnection urlConnection = null;
        try {
            // Keeps everything up to and including the last slash, so "a/b/index.m3u8" gives
            // "a/b/" as the prefix for relative stream paths.
            String base = urlStr.substring(0, urlStr.lastIndexOf("/")) + "/";
            URL url = new URL(urlStr);
            urlConnection = (HttpURLConnection) url.openConnection();
            InputStream in = urlConnection.getInputStream();
            PlayList playList = PlayList.parse(in);
            // Copied into a new list so it can be sorted.
            List<Element> elements = new java.util.ArrayList<Element>(playList.getElements());
            // highest bandwidth first
            Collections.sort(elements, new Comparator<Element>() {
                @Override
                public int compare(Element e1, Element e2) {
                    // A positive result puts e2 first; for example, bandwidths 800000 and 1200000
                    // give 400000, so the 1200000 stream comes first.
                    return e2.getPlayListInfo().getBandWitdh() - e1.getPlayListInfo().getBandWitdh();
                }
            });
            for (Element e : elements) {
                // Any URI without "http" in its text is treated as relative and prefixed with
                // base.
                if (!e.getURI().toString().contains("http")) {
                    //URI is a path relative to base URL
                    urllist.add(new playlist("", base + e.getURI().toString()));
                } else {
                    //URI is an absolute URL
                    urllist.add(new playlist("", e.getURI().toString()));
                }
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Error in http connection", e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    public void setGalerieTimmer() {
        // Cancelling the old timer leaves only the latest 7-second countdown, so a fresh toggle is
        // not hidden early by an earlier one.
        if (timer != null) {
            timer.cancel();
        }

        timer = new Timer();

        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the timer's own thread, so the view change is posted to the UI
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mChannelsLiveGridView.setVisibility(View.INVISIBLE);
                    }

                });
            }
        }, 7000);

    }

    private void displayErrorChannel() {
        // While stopped nothing is shown and no retry is scheduled.
        if (this.activityStarted) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);

                    // retry the current channel after a minute
                    mHandler.removeCallbacksAndMessages(null);
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            selectVideo(currentChanel.liveStream.toString());
                        }
                    }, 60000);

                    // The no-live text stays hidden while an ad view exists.
                    if (adView != null) {
                        noLiveText.setVisibility(View.INVISIBLE);
                    } else {
                        noLiveText.setVisibility(View.VISIBLE);
                    }
                    webplayer.setVisibility(View.INVISIBLE);
                    videoView.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Landscape restarts the auto-hide countdown. Portrait cancels it and shows the grid
        // unless an ad is on screen.
        if (timer != null) {
            timer.cancel();
        }
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setGalerieTimmer();
        } else {
            if (adView == null) {
                mChannelsLiveGridView.setVisibility(View.VISIBLE);
            }
        }

        // Only phones switch fullscreen with the orientation; tablets stay fullscreen in
        // landscape.
        if (!mIsTablet) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
    }

    /**
     * Failover through the current variant's entries. When they are used up (index -1), or no
     * variant was parsed, the whole channel is fetched and parsed again. For example, with 3
     * entries at index 2, the index becomes 3, 3 >= 3 gives -1, and the channel is reselected
     * through reselectChannel.
     */
    public void nextVideo() {
        liveDataChannel variant = mCurrentVariant;
        if (variant == null) {
            // No variant was parsed, so the channel is fetched again right away.
            selectVideo(currentChanel.liveStream.toString());
            return;
        }

        // Advances the index, or sets it to -1 once the list is used up.
        variant.increaseCurrent();
        // Both kinds of variant play the next entry or reselect the channel; an oldHLS variant
        // also logs that it has no alternates left.
        if (variant.mVariant.equals(oldHLS)) {
            if (variant.currentPlaylist != -1) {
                playVideo();
            } else {
                Log.i(TAG, "No more alternates available");
                reselectChannel();
            }
        } else {
            if (variant.currentPlaylist == -1) {
                reselectChannel();
            } else {
                playVideo();
            }
        }
    }

    /**
     * Reselects the channel whose entries are used up, at once at most once a minute; sooner, the
     * error screen's one-minute retry reselects it.
     */
    private void reselectChannel() {
        long now = SystemClock.elapsedRealtime();
        // The initial lastReselect of -60000 lets the first call through. For example, after a
        // reselection at 100000 ms, a call at 130000 ms gives 30000 < 60000 and shows the error
        // screen, whose retry reselects at about 190000 ms.
        if (now - lastReselect < 60000) {
            displayErrorChannel();
        } else {
            lastReselect = now;
            selectVideo(currentChanel.liveStream.toString());
        }
    }

    /**
     * One playable entry: p_url is a stream URL, or a DailyMotion video id for DailyMotion
     * variants.
     */
    private class playlist {
        public String p_title;
        public String p_url;

        public playlist(String t, String u) {
            this.p_title = t;
            this.p_url = u;
        }
    }

    /**
     * One stream variant: its format name, its entries, and the index of the entry being played,
     * or -1 once all have been tried.
     */
    private class liveDataChannel {
        public String mVariant;
        public ArrayList<playlist> mPlaylist;
        public int currentPlaylist;

        public liveDataChannel() {
            mVariant = null;
            mPlaylist = null;
            currentPlaylist = 0;
        }

        public liveDataChannel(String v, ArrayList<playlist> pl) {
            mVariant = v;
            mPlaylist = pl;
            currentPlaylist = 0;
        }

        /**
         * For example, with 1 entry at index 0 the index becomes 1, and 1 >= 1 gives -1.
         */
        public int increaseCurrent() {
            this.currentPlaylist++;
            if (this.currentPlaylist >= mPlaylist.size()) {
                this.currentPlaylist = -1;
            }
            return this.currentPlaylist;
        }
    }

    /**
     * Hides the paused label when the ad resumes.
     */
    private final VPAIDEventListener onAdPlaying = new VPAIDEventListener() {
        @Override
        public void onEvent(VPAIDEvent vpaidEvent) {
            Log.d(TAG, "VPAID Event onAdPlaying");
            adPaused.setVisibility(View.INVISIBLE);
        }
    };

    /**
     * Shows the paused label while the ad is paused.
     */
    private final VPAIDEventListener onAdPaused = new VPAIDEventListener() {
        @Override
        public void onEvent(VPAIDEvent vpaidEvent) {
            Log.d(TAG, "VPAID Event onAdPaused");
            adPaused.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Brings the loaded ad above the player views and starts it.
     */
    private final VPAIDEventListener onAdLoaded = new VPAIDEventListener() {
        @Override
        public void onEvent(VPAIDEvent event) {
            Log.d(TAG, "VPAID Event AdLoaded");
            if (adView != null) {
                adView.bringToFront();
                adView.startAd();
            }
        }
    };

    // ------ Layer DailyMotion ------
    @Override
    public void onDMError(String error) {
        Log.d(TAG, "onDMError");
        // Setting videoLoaded keeps the one-second check from showing the progress bar before the
        // next entry is tried.
        videoLoaded = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.INVISIBLE);
                layoutDMReady.setVisibility(View.GONE);
            }
        });
        nextVideo();

    }

    @Override
    public void onDMComplete() {
        Log.d(TAG, "onDMComplete ");
        // Unlike onCompletion this does not count toward videoPlayed, so web player completions
        // never bring the next ad closer.
        nextVideo();

    }

    @Override
    public void onDMPlay() {
        Log.d(TAG, "onDMPlay");
        // Playback began, so the loading indicators and the ready layout are hidden.
        videoLoaded = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                noLiveText.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
                layoutDMReady.setVisibility(View.GONE);
            }
        });

    }

    @Override
    public void onAPIReady() {
        Log.d(TAG, "onAPIReady");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                noLiveText.setVisibility(View.INVISIBLE);
                // The ready layout shows while the web player API is up but playback has not
                // started.
                layoutDMReady.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    // ------ MediaListener ------
    // -- OnPreparedListener
    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.d(TAG, "onPrepared(" + mp + ")");
        videoLoaded = true;
        noLiveText.setVisibility(View.INVISIBLE);
        videoView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        // Starts playback when prepared, which is how the loading state clears below API 17.
        mp.start();
    }

    // -- OnInfoListener
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        Log.d(TAG, "onInfo(" + mp + ", " + what + ", " + extra + ")");
        switch (what) {
            // Only rendering start clears the loading state; returning false leaves the event
            // unhandled.
            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                videoLoaded = true;
                noLiveText.setVisibility(View.INVISIBLE);
                videoView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
                break;
        }
        return false;
    }

    // -- OnErrorListener
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.d(TAG, "onError(" + mp + ", " + what + ", " + extra + ")");
        // Stops the failed stream, reports the error, and tries the next entry. Returning true
        // marks the error handled, so the MediaPlayer does not also call onCompletion.
        videoView.stopPlayback();
        videoLoaded = true;
        progressBar.setVisibility(View.INVISIBLE);
        CapptainAgent.getInstance(this).sendError(getResources().getString(R.string.error_video), null);
        nextVideo();
        return true;
    }

    // -- OnCompletionListener
    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.d(TAG, "onCompletion(" + mp + ")");
        videoView.stopPlayback();
        // Each completed VideoView entry counts toward adsDelay before the next entry plays.
        videoPlayed++;
        nextVideo();
    }

    // ------ Layer ads ------
    private final VPAIDEventListener onAdImpression = new VPAIDEventListener() {
        @Override
        public void onEvent(VPAIDEvent event) {
            Log.d(TAG, "VPAID Event AdImpression");
            if (noLiveText.getVisibility() == View.VISIBLE) {
                noLiveText.setVisibility(View.GONE);
            }
            // Hides the grid, spinner and video while the ad is on screen.
            mChannelsLiveGridView.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            videoView.setVisibility(View.INVISIBLE);
        }
    };

    private final VPAIDEventListener onAdStopped = new VPAIDEventListener() {
        @Override
        public void onEvent(VPAIDEvent event) {
            Log.d(TAG, "VPAID Event AdStopped");
            // Removing the view and nulling adView lets the next initAd build a new one; playVideo
            // then starts the stream, which now skips the ad because videoPlayed is 0.
            layout_video_ads.removeView(adView);
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                mChannelsLiveGridView.setVisibility(View.VISIBLE);
            }

            // The impression set the text to GONE, so only that state is restored.
            if (noLiveText.getVisibility() == View.GONE) {
                noLiveText.setVisibility(View.VISIBLE);
            }
            adView = null;
            playVideo();
        }
    };

    private final VPAIDEventListener onAdError = new VPAIDEventListener() {
        @Override
        public void onEvent(VPAIDEvent event) {
            Log.d(TAG, "VPAID Event AdError");
            // Handled like a stopped ad: the view is removed and the stream starts.
            layout_video_ads.removeView(adView);
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                mChannelsLiveGridView.setVisibility(View.VISIBLE);
            }
            if (noLiveText.getVisibility() == View.GONE) {
                noLiveText.setVisibility(View.VISIBLE);
            }
            adView = null;
            playVideo();
        }
    };

    private void initAd(Map<String, String> params) {
        Log.i(TAG, "----- Ad init start -----");

        // Starts the count of completed videos that adsDelay is compared against.
        videoPlayed = 0;
        // While an ad view still exists the call only resets the count, and playback waits for
        // that ad's stopped or error event.
        if (adView == null) {
            adView = new AdView(this);
            adView.setDebug(false);
            RelativeLayout.LayoutParams adViewLayoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            layout_video_ads.addView(adView, adViewLayoutParams);

            Map<String, String> parameters = new HashMap<String, String>();
            // Takes publisher_id from the ad entry, with a fixed value as the fallback.
            if (params != null && params.get("publisher_id") != null) {
                parameters.put("LR_PUBLISHER_ID", params.get("publisher_id"));
            } else {
                parameters.put("LR_PUBLISHER_ID", "YOUR_MISAVO_PUBLISHER_ID");
            }

            parameters.put("LR_VERTICALS", "telestar_fr_mobile_app_android");
            // The "{COUNTDOWN}" token is passed as written inside the message text.
            parameters.put("LR_LAYOUT_SKIN_MESSAGE",
                    getResources().getString(R.string.ads_text_time) + " (0:{COUNTDOWN})");
            parameters.put("LR_LAYOUT_CLICK_MESSAGE", getResources().getString(R.string.ads_text_more));
            parameters.put("LR_SKIP_MESSAGE",
                    getResources().getString(R.string.ads_text_skip));
            parameters.put("LR_SKIP_COUNTDOWN",
                    getResources().getString(R.string.ads_text_skip) + " (0:{COUNTDOWN})");

            // Listeners are registered before initAd so that no event from loading is missed.
            adView.addEventListener("AdLoaded", onAdLoaded);
            adView.addEventListener("AdImpression", onAdImpression);
            adView.addEventListener("AdStopped", onAdStopped);
            adView.addEventListener("AdError", onAdError);
            adView.addEventListener("AdPaused", onAdPaused);
            adView.addEventListener("AdPlaying", onAdPlaying);
            adView.initAd(parameters);
        }
    }
}
