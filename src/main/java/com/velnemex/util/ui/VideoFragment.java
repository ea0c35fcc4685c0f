/*
 * Plays one video in a VideoView under a custom overlay of top and bottom bars, play, pause and
 * replay buttons, a seek bar and time labels, and shows an ad before the video. newInstance packs
 * the settings into the argument Bundle, onCreate reads them back, and onCreateView inflates the
 * layout and wires every listener. onStart creates the ad through initAd; its stopped or error
 * events drop the ad and call playVideo, while onResume plays directly when no ad is pending.
 * m_handler drives the once-a-second progress refresh and the bar fade-out, and mHandler polls
 * until playback has begun. The flags onPausedVideo, timepaused and m_currentPosition decide
 * whether playVideo runs, loads the path or seeks.
 */
package com.velnemex.util.ui;

import android.annotation.TargetApi;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.velnemex.telestar.model.TVHttpClient;
import com.velnemex.telestar.ui.core.FontManager;
import com.pelvalia.player.R;
import com.misavo.library.AdView;
import com.misavo.library.events.VPAIDEvent;
import com.misavo.library.events.VPAIDEventListener;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;

/**
 * Implements the MediaPlayer callbacks itself; onCreateView registers this instance on the
 * VideoView for prepared, info, error and completion events.
 */
public class VideoFragment extends Fragment
		implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnInfoListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {
	private final static String TAG = "VideoFragment";

	/** VideoFragment initializer.
	 *
	 * @param title Title.
	 * @param videoPath Video path.
	 * @param seekable Indicates if the feature is available or not.
	 * @param pausable Indicates if the feature is available or not.
	 * @param fullable Indicates if the feature is available or not.
	 * @param startFullScreen If fullScreen mode is intended or not.
	 * @param closeAfterEnd If the completion listener is to be notified when the video ends.
	 * @param retainInstance Notify if the fragment is to be saved during a reconfiguration event or not.
	 * @return The VideoFragment being currently initialized.
	 */
	public static VideoFragment newInstance(String title, String videoPath, boolean seekable, boolean pausable, boolean fullable, boolean startFullScreen, boolean closeAfterEnd, boolean retainInstance) {
		// Settings go into the argument Bundle so they survive the framework recreating the
		// fragment; onCreate reads the same keys back, so a key renamed here must also change
		// there.
		VideoFragment f = new VideoFragment();

		Bundle b = new Bundle();
		b.putString("title", title);
		b.putString("path", videoPath);
		b.putBoolean("seekable", seekable);
		b.putBoolean("pausable", pausable);
		b.putBoolean("fullable", fullable);
		b.putBoolean("startFS", startFullScreen);
	    b.putBoolean("closeAfterEnd", closeAfterEnd);
		b.putBoolean("retainInstance", retainInstance);
		f.setArguments(b);

		return f;
	}

	/** VideoFragment initializer.
	 *
	 * @param title Title.
	 * @param videoPath Video path.
	 * @param seekable Indicates if the feature is available or not.
	 * @param pausable Indicates if the feature is available or not.
	 * @param fullable Indicates if the feature is available or not.
	 * @param startFullScreen If fullScreen mode is intended or not.
	 * @return The VideoFragment being currently initialized.
	 */
	public static VideoFragment newInstance(String title, String videoPath, boolean seekable, boolean pausable, boolean fullable, boolean startFullScreen) {
		// Defaults to closeAfterEnd false and retainInstance true, so the end of the video shows
		// the replay button instead of notifying a listener.
		return newInstance(title, videoPath, seekable, pausable, fullable, startFullScreen, false, true);
	}

	/**
	 * Returns the playback position in milliseconds; it needs the VideoView that onCreateView
	 * sets.
	 */
	public int getCurrentTime() {
		return m_videoView.getCurrentPosition();
	}

	/**
	 * Besides the saved pause position, playVideo loads the path only while this is 0, and the -1
	 * set by stopVideo stops mDisplayVideoRunnable from polling again.
	 */
	private int timepaused; // use during start time of video and resuming the video when it is paused

	/**
	 * The position is consumed once: the next playVideo seeks to it and resets it to 0, so a start
	 * time of 0 means no seek.
	 */
	public void setStartTime(int time) {
		m_currentPosition = time;
	}


	private int m_currentPosition = 0;
	/**
	 * True from onPause until onResume or a play or replay click; while set, playVideo does
	 * nothing and onStart creates no ad.
	 */
	private boolean onPausedVideo = false;

	protected String m_title;
	protected String m_videoPath;

	protected boolean m_seekable;
	protected boolean m_pausable;
	protected boolean m_fullable;

	private boolean m_closeAfterEnd;
	/* Views */
	protected View m_topBar;
	protected View m_bottomBar;
	protected View m_waitView;

	protected Button m_playButton;
	protected Button m_pauseButton;
	protected Button m_replayButton;

	protected TextView m_videoTitleTextView;
	protected TextView m_currentTimeTextView;
	protected TextView m_totalTimeTextView;
	protected TextView m_loadingTextView;

	protected ProgressBar m_videoProgressBar;
	protected Button m_fullScreenButton;

	protected VideoView m_videoView;

	/**
	 * Starts from the startFS argument and is flipped by the full-screen button before the
	 * listener is told the new value.
	 */
	public boolean m_isFullScreen;

	/* FullScreen callbacks */
	public interface OnFullScreenClickListener {
		void onFullScreenClicked(boolean reqFullScreen);
	}

	/* Close video callbacks */
	public interface onCompletionVideoListener {
		void onCompletionVideo();
	}

	/**
	 * Both listeners are optional and are null-checked before each call.
	 */
	private OnFullScreenClickListener m_fsListener = null;
    private onCompletionVideoListener m_cvListener = null;

	private MediaPlayer m_mediaPlayer;
	private boolean m_controlsDisplayed;
	private boolean m_dragging;

	private Timer m_timer;

	/** Constants */
	private static final int DEFAULT_TIME_OUT = 4 * 1000;
	/**
	 * Message codes for m_handler: SHOW_PROGRESS refreshes the seek bar and labels, FADE_OUT hides
	 * the bars after the show timeout.
	 */
	private static final int SHOW_PROGRESS = 1;
	private static final int FADE_OUT = 2;

	/** Button Listeners **/
	private Button.OnClickListener m_onPlayClickListener = new Button.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The flag must be cleared first, because playVideo returns early while it is set.
			onPausedVideo = false;

			playVideo();
		}
	};

	private Button.OnClickListener m_onPauseClickListener = new Button.OnClickListener() {
		@Override
		public void onClick(View v) {
			pauseVideo();
		}
	};

	private Button.OnClickListener m_onReplayClickListener = new Button.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Clears the pause flag so playVideo runs, then forces the buttons to the playing
			// state.
			onPausedVideo = false;
			playVideo();
			m_playButton.setVisibility(View.GONE);
			m_pauseButton.setVisibility(m_pausable ? View.VISIBLE : View.GONE);
			m_replayButton.setVisibility(View.GONE);
		}
	};

	/** Progress refresh and controller fade-out messages. **/
	private Handler m_handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Both message types run on the looper this Handler was created on, so the view
			// updates happen there.
			long pos;
			switch (msg.what) {
				case FADE_OUT:
					hideMediaController();
					break;

				case SHOW_PROGRESS:
					pos = setProgress();
					if (!m_dragging && m_videoView.isPlaying()) {
						msg = obtainMessage(SHOW_PROGRESS);
						// Aligns the next refresh to the next whole second of playback: at 2350 ms
						// the delay is 1000 - 350 = 650 ms. The loop ends while dragging or when
						// playback is not running and is restarted by sendEmptyMessage.
						sendMessageDelayed(msg, 1000 - (pos % 1000));
					}
					break;
			}
		}
	};

	/** Seek bar listener **/
	private SeekBar.OnSeekBarChangeListener m_videoSeekListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStartTrackingTouch(SeekBar bar) {
			// Suspends the refresh loop so setProgress does not move the thumb under the finger.
			m_dragging = true;
			m_handler.removeMessages(SHOW_PROGRESS);
		}

		@Override
		public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
			if (!fromuser) {
				// We're not interested in programmatically generated changes to
				// the progress bar's position.
				return;
			}

			// Maps the 0..1000 bar scale to milliseconds: with a 180000 ms duration, progress 250
			// seeks to 45000 ms. Seeks happen on every user move, not only on release.
			long duration = m_videoView.getDuration();
			long newposition = (duration * progress) / 1000L;
			m_videoView.seekTo((int) newposition);
		}

		@Override
		public void onStopTrackingTouch(SeekBar bar) {
			// Restarts the refresh loop and shows the bars again with a fresh 4-second fade timer.
			m_dragging = false;
			setProgress();
			showMediaController(4000);
			m_handler.sendEmptyMessage(SHOW_PROGRESS);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Retain this fragment across configuration changes
		setRetainInstance(getArguments().getBoolean("retainInstance"));

		// These keys must match the ones newInstance writes.
		m_title = getArguments().getString("title");
		m_videoPath = getArguments().getString("path");
		m_seekable = getArguments().getBoolean("seekable");
		m_pausable = getArguments().getBoolean("pausable");
		m_fullable = getArguments().getBoolean("fullable");
        m_closeAfterEnd = getArguments().getBoolean("closeAfterEnd");
		m_isFullScreen = getArguments().getBoolean("startFS");
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {

		View v = null;

		if (null == container) {
			// We cannot really do anything if this instance of the fragment
            // was created before the container exists :)
			return v;
		}

		// attachToRoot is false because the framework attaches the returned view to the container
		// itself.
		v = inflater.inflate(com.velnemex.telestar.R.layout.layar_activity_video, container, false);

		// Initialize the variables
        timepaused = 0;
		m_videoView = (VideoView) v.findViewById(com.velnemex.telestar.R.id.videoView);

		if(m_videoView != null){
		}
		m_topBar = (ViewGroup) v.findViewById(com.velnemex.telestar.R.id.topBarLayout);
		m_bottomBar = (ViewGroup) v.findViewById(com.velnemex.telestar.R.id.bottomBarLayout);
		m_waitView = (ViewGroup) v.findViewById(com.velnemex.telestar.R.id.waitView);
		// This layout hosts the ad view and stays hidden until the ad makes an impression or the
		// video has actually started playing.
		layout = (RelativeLayout) v.findViewById(com.velnemex.telestar.R.id.layout_video);
		if(layout != null) {
			layout.setVisibility(RelativeLayout.INVISIBLE);
		}
		progressBar = (ProgressBar) v.findViewById(com.velnemex.telestar.R.id.sample2_progress);

		m_playButton = (Button) v.findViewById(com.velnemex.telestar.R.id.playButton);
		m_pauseButton = (Button) v.findViewById(com.velnemex.telestar.R.id.pauseButton);
		m_replayButton = (Button) v.findViewById(com.velnemex.telestar.R.id.replayButton);
		m_videoTitleTextView = (TextView) v.findViewById(com.velnemex.telestar.R.id.videoTitle);
		if (m_videoTitleTextView != null)
			m_videoTitleTextView.setText(m_title);
		m_fullScreenButton = (Button) v.findViewById(com.velnemex.telestar.R.id.fullScreenButton);
		m_videoProgressBar = (SeekBar) v.findViewById(com.velnemex.telestar.R.id.videoSeekBar);
		m_currentTimeTextView = (TextView) v.findViewById(com.velnemex.telestar.R.id.currentTimeText);
		m_totalTimeTextView = (TextView) v.findViewById(com.velnemex.telestar.R.id.totalTimeText);
		m_loadingTextView = (TextView) v.findViewById(com.velnemex.telestar.R.id.loadingText);
		FontManager.getInstance().setFont((ViewGroup) v, com.velnemex.telestar.R.id.currentTimeText, Typeface.NORMAL);
		FontManager.getInstance().setFont((ViewGroup) v, com.velnemex.telestar.R.id.totalTimeText, Typeface.NORMAL);
		FontManager.getInstance().setFont((ViewGroup) v, com.velnemex.telestar.R.id.loadingText, Typeface.NORMAL);

		// Set the listeners for the buttons
		if (m_playButton != null) {
			m_playButton.setOnClickListener(m_onPlayClickListener);
			m_playButton.setVisibility(View.GONE);
		}

		if (m_pauseButton != null) {
			m_pauseButton.setOnClickListener(m_onPauseClickListener);
			m_pauseButton.setVisibility(View.GONE);
		}

		if (m_replayButton != null) {
			m_replayButton.setOnClickListener(m_onReplayClickListener);
			m_replayButton.setVisibility(View.GONE);
		}

		if (m_videoProgressBar != null) {
			if (m_videoProgressBar instanceof SeekBar) {
				SeekBar sb = (SeekBar) m_videoProgressBar;
				sb.setOnSeekBarChangeListener(m_videoSeekListener);
			}

			// A max of 1000 gives the per-mille scale that setProgress and onProgressChanged both
			// assume.
			m_videoProgressBar.setMax(1000);
		}

		if (m_fullable) {
			m_fullScreenButton.setVisibility(View.VISIBLE);
			if (m_isFullScreen) {
				m_fullScreenButton.setBackgroundResource(com.velnemex.telestar.R.drawable.av_return_from_full_screen);
			}
			else {
				m_fullScreenButton.setBackgroundResource(com.velnemex.telestar.R.drawable.av_full_screen);
			}

			m_fullScreenButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The icon shows the action the next tap performs, so it switches together
					// with the flag.
					if (m_isFullScreen) {
						m_fullScreenButton.setBackgroundResource(com.velnemex.telestar.R.drawable.av_full_screen);
						m_isFullScreen = false;
					}
					else {
						m_fullScreenButton.setBackgroundResource(com.velnemex.telestar.R.drawable.av_return_from_full_screen);
						m_isFullScreen = true;
					}
					m_fullScreenButton.invalidate();

					if (null != m_fsListener) {
						m_fsListener.onFullScreenClicked(m_isFullScreen);
					}
				}
			});
		}
		else {
			m_fullScreenButton.setVisibility(View.GONE);
		}

		m_videoView.setOnTouchListener(new View.OnTouchListener() {
			/** {@inheritDoc} */
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Each touch-down toggles the bars. Returning true consumes the gesture start so
				// the rest of the gesture comes here, where it is ignored.
				if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
					if (m_controlsDisplayed) {
						hideMediaController();
					}
					else {
						showMediaController();
					}
					return true;
				}

				return false;
			}
		});

		if (null != m_topBar) {
			m_topBar.setVisibility(View.INVISIBLE);
		}

		if (null != m_bottomBar) {
			m_bottomBar.setVisibility(View.INVISIBLE);
		}

		// Kept in step with the bars set invisible just above, so the first tap shows them.
		m_controlsDisplayed = false;

		// Assign the control callbacks
		m_videoView.setOnPreparedListener(this);
		// VideoView.setOnInfoListener exists only from API 17, hence the runtime check and the
		// TargetApi annotation.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
			m_videoView.setOnInfoListener(this);
		}
		m_videoView.setOnErrorListener(this);
		m_videoView.setOnCompletionListener(this);

		// Cleared here and set again in onPrepared once the new view has prepared its player.
		m_mediaPlayer = null;
		// A retained fragment can build its view more than once, so any earlier timer is cancelled
		// before a new one replaces it.
		if (null != m_timer) {
			m_timer.cancel();
		}
		m_timer = new Timer();

		return v;
	}

	@Override
	public void onStart() {
		super.onStart();

		if (m_videoView != null && !m_videoView.isShown()) {
			m_waitView.setVisibility(View.VISIBLE);
		}
		// With the lifecycle order onPause, onStop, onStart, onResume, onPausedVideo is still true
		// in onStart after backgrounding, so returning to the app requests no new ad.
		if (adView == null && !onPausedVideo) {
			initAd();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (m_videoView.isShown()) {
			showMediaController();
		}

		onPausedVideo = false;

		// While an ad exists, playback waits for its AdStopped or AdError listener, which calls
		// playVideo.
		if (adView == null) {
			playVideo();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@TargetApi(16)
	@Override
	public void onPrepared(MediaPlayer mp) {
		// Preparation is finished, so the wait view hides and the seek bar shows only for seekable
		// videos.
		m_waitView.setVisibility(View.INVISIBLE);

		m_mediaPlayer = mp;

		if (m_pausable) {
			m_playButton.setVisibility(View.GONE);
			m_pauseButton.setVisibility(View.VISIBLE);
		}
		m_videoProgressBar.setVisibility(m_seekable ? View.VISIBLE : View.INVISIBLE);

		showMediaController();
	}

	@Override
	public void onPause() {

		// Set before the ad is stopped, so a playVideo reached from an ad listener at this point
		// returns without starting playback.
		onPausedVideo = true;

		if (adView != null)
			adView.stopAd();

		pauseVideo();

		super.onPause();
	}

	@Override
	public void onStop() {
		// Playback stops here, not in onPause, so a fragment that is only paused keeps its loaded
		// video.
		stopVideo();

		super.onStop();
	}

	@Override
	public void onDestroy() {
		if (null != m_timer) {
			m_timer.cancel();
		}

		super.onDestroy();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		Log.d(TAG, "onInfo(" + mp + ", " + what + ", " + extra + ")");
		if (what == 0x00000322) {
			Log.d(TAG, "MEDIA_INFO_METADATA_UPDATE");
		}

		// Returning true marks every info event as handled.
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.d(TAG, "onError(" + mp + ", " + what + ", " + extra + ")");

		// Returning false leaves the error to VideoView's own handling.
		return false;
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		// With closeAfterEnd and a listener, the host is told the video ended; otherwise the
		// replay button shows and timeout 0 keeps the bars up by cancelling any pending fade.
		if(m_closeAfterEnd && m_cvListener != null){
			m_cvListener.onCompletionVideo();
		}else {
			m_playButton.setVisibility(View.GONE);
			m_pauseButton.setVisibility(View.GONE);
			m_replayButton.setVisibility(View.VISIBLE);
			showMediaController(0);
		}
	}


	private void hideMediaController() {
		if (null != m_topBar) {
			m_topBar.setVisibility(View.INVISIBLE);
		}
		if (null != m_bottomBar) {
			m_bottomBar.setVisibility(View.INVISIBLE);
		}

		m_controlsDisplayed = false;
	}

	/**
	 * Formats minutes and zero-padded seconds with no hour field: 125400 ms gives 2 and 5, so
	 * "2:05"; 3725000 ms gives "62:05".
	 */
	private String timeToString(long ms) {
		// We're interested only in seconds and minutes
		long tmp = ms / 60000L;
		long sec = (ms - (tmp * 60L * 1000L)) / 1000L;

		String result;

		result = tmp + ":";

		if (sec >= 10) {
			result += sec;
		}
		else {
			result += "0" + sec;
		}

		return result;
	}

	/**
	 * Runs only when not already playing and not marked paused. The path is set only while
	 * timepaused is 0, so resuming after a pause continues without reloading. VideoView holds a
	 * seek requested before preparation and applies it once prepared.
	 */
	protected void playVideo() {
		if (!m_videoView.isPlaying() && !onPausedVideo) {
			// sets the URL at first time only
			if (timepaused == 0) {
				m_videoView.setVideoPath(m_videoPath);
			}
            // resume from the requested start position
			if(m_currentPosition != 0) {
				m_videoView.seekTo(m_currentPosition);
				m_currentPosition = 0;
			}

			m_videoView.start();

			// run handler
			if (layout.getVisibility() != View.VISIBLE) {
				mHandler.postDelayed(mDisplayVideoRunnable, 200);
			}

			m_handler.sendEmptyMessage(SHOW_PROGRESS);

			m_playButton.setVisibility(View.GONE);
			m_pauseButton.setVisibility(m_pausable ? View.VISIBLE : View.GONE);
			m_replayButton.setVisibility(View.GONE);
		}
	}

	// used to pause the video
	protected void pauseVideo() {
		// Does nothing unless playing. The saved position also makes timepaused non-zero, so the
		// next playVideo skips setVideoPath.
		if (m_videoView.isPlaying()) {
			// Saves the time of ongoing video
			timepaused = m_videoView.getCurrentPosition();
			m_videoView.pause();

			m_playButton.setVisibility(View.VISIBLE);
			m_pauseButton.setVisibility(View.GONE);
			m_replayButton.setVisibility(View.GONE);

			// A single refresh shows the paused position; the loop then stops because the video is
			// no longer playing.
			m_handler.sendEmptyMessage(SHOW_PROGRESS);
		}
	}

	//used to stop current view
	public void stopVideo() {
		timepaused = -1; // stops the display runnable from rescheduling itself
		if (adView != null)
			adView.stopAd();
		if(m_videoView != null && m_videoView.isPlaying())
			m_videoView.stopPlayback();
	}

	/**
	 * Returns the position so the refresh loop can line up with whole seconds, or 0 while
	 * dragging. A duration of 0 or less, such as an unknown length, hides the bar and both time
	 * labels.
	 */
	private long setProgress() {
		if (m_videoView == null || m_dragging) {
			return 0;
		}

		long position = m_videoView.getCurrentPosition();
		long duration = m_videoView.getDuration();
		if (duration > 0) {
			if (m_videoProgressBar != null) {
				// Visibility is set again on each refresh because the other branch may have hidden
				// the bar.
				m_videoProgressBar.setVisibility(m_seekable ? View.VISIBLE : View.INVISIBLE);
				// Converts to the 0..1000 scale: 30000 ms of 120000 ms gives 250.
				long pos = 1000L * position / duration;
				m_videoProgressBar.setProgress((int) pos);

				int percent = m_videoView.getBufferPercentage();
				// The buffer percentage 0..100 is scaled by 10 to the same 0..1000 range.
				m_videoProgressBar.setSecondaryProgress(percent * 10);
			}

			if (m_currentTimeTextView != null) {
				m_currentTimeTextView.setVisibility(View.VISIBLE);
				m_currentTimeTextView.setText(timeToString(position));
			}

			if (m_totalTimeTextView != null) {
				m_totalTimeTextView.setVisibility(View.VISIBLE);
				m_totalTimeTextView.setText(timeToString(duration));
			}
		}
		else {
			if (m_videoProgressBar != null) {
				m_videoProgressBar.setVisibility(View.INVISIBLE);
			}

			if (m_currentTimeTextView != null) {
				m_currentTimeTextView.setVisibility(View.GONE);
			}

			if (m_totalTimeTextView != null) {
				m_totalTimeTextView.setVisibility(View.GONE);
			}
		}

		return position;
	}

	private void showMediaController() {
		showMediaController(DEFAULT_TIME_OUT);
	}

	/**
	 * Each call removes any pending FADE_OUT before queuing a new one, so only one fade is pending
	 * and the timeout restarts; timeout 0 leaves the bars up until a tap hides them.
	 */
	private void showMediaController(int timeout) {
		if (null != m_topBar) {
			m_topBar.setVisibility(View.VISIBLE);
		}
		if (null != m_bottomBar) {
			m_bottomBar.setVisibility(View.VISIBLE);
		}

		m_controlsDisplayed = true;

		m_handler.sendEmptyMessage(SHOW_PROGRESS);

		if (timeout != 0) {
			Message msg = m_handler.obtainMessage(FADE_OUT);
			m_handler.removeMessages(FADE_OUT);
			m_handler.sendMessageDelayed(msg, timeout);
		}
		else {
			m_handler.removeMessages(FADE_OUT);
		}
	}

	public void setOnFullScreenClickedListener(OnFullScreenClickListener listener) {
		m_fsListener = listener;
	}

    public void setOnCompletionVideoListener(onCompletionVideoListener listener) {
        m_cvListener = listener;
    }


    /**
     * Non-null while an ad is loading or showing; onStart and onResume use it to decide whether
     * playback must wait.
     */
    private AdView adView;

    /**
     * Separate from m_handler and used only to schedule mDisplayVideoRunnable.
     */
    private Handler mHandler = new Handler();

    /**
     * Fetches a playlist over HTTP GET, with the client's User-Agent when one is set. On status
     * 200 it logs the UTF-8 body and starts a new task for every nested playlist URL in it.
     * Results are only logged. Being static, it holds no reference to the fragment.
     */
    private static class M3U8ParserTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... strings) {
            HttpClient httpclient = new DefaultHttpClient();

            if (TVHttpClient.USER_AGENT != null)
                httpclient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, TVHttpClient.USER_AGENT);

            HttpGet httpget = new HttpGet(strings[0]);

            try {
                HttpResponse response = httpclient.execute(httpget);
                StatusLine statusLine = response.getStatusLine();
                HttpEntity entity = response.getEntity();

                // Other status codes are ignored, and network exceptions are only printed.
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    String s = EntityUtils.toString(entity, "UTF-8");
                    Log.d("EZE", "=> " + strings[0]);
                    Log.d("EZE", s);
                    parse(s);
                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        private void parse(String data) {
            StringReader reader = new StringReader(data);

            try {
                StringBuffer buf = new StringBuffer();
                while (true) {
                    int c = reader.read();
                    if (c == -1)
                        break;

                    // Lines are cut at each newline; a finished line that is not a # tag and
                    // contains ".m3u8" starts its own task, so nested playlists are fetched
                    // recursively.
                    if (c == '\n') {
                        String str = buf.toString();
                        if (!str.startsWith("#") && str.indexOf(".m3u8") != -1) {
                            M3U8ParserTask task = new M3U8ParserTask();
                            task.execute(str);
                        }

                        buf = new StringBuffer();
                    } else {
                        buf.append((char) c);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void initAd() {
        Log.i(TAG, "----- Ad init start -----");

        // Creates the ad view and lays it over the whole video layout before building the ad
        // parameters.
        adView = new AdView(getActivity());
        adView.setDebug(false);

        RelativeLayout.LayoutParams adViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layout.addView(adView, adViewLayoutParams);

        Map<String, String> parameters = new HashMap<String, String>();

        parameters.put("LR_PUBLISHER_ID", "YOUR_PUBLISHER_ID");
        parameters.put("LR_VERTICALS", "telestar_fr_mobile_app_android");
        // The messages join localized resource text with a literal {COUNTDOWN} token; the map
        // reaches AdView unchanged.
        parameters.put("LR_LAYOUT_SKIN_MESSAGE", getResources().getString(com.velnemex.telestar.R.string.ads_text_time) + " (0:{COUNTDOWN})");
        parameters.put("LR_LAYOUT_CLICK_MESSAGE", getResources().getString(com.velnemex.telestar.R.string.ads_text_more));
        parameters.put("LR_SKIP_MESSAGE", getResources().getString(com.velnemex.telestar.R.string.ads_text_skip));
        parameters.put("LR_SKIP_COUNTDOWN", getResources().getString(com.velnemex.telestar.R.string.ads_text_skip) + " (0:{COUNTDOWN})");

        // The listeners are registered before initAd so that events raised by loading reach them.
        adView.addEventListener("AdLoaded", onAdLoaded);
        adView.addEventListener("AdImpression", onAdImpression);
        adView.addEventListener("AdStopped", onAdStopped);
        adView.addEventListener("AdError", onAdError);

        adView.initAd(parameters);
    }

	private RelativeLayout layout;

	private ProgressBar progressBar;

	private Runnable mDisplayVideoRunnable = new Runnable() {
		@Override
        public void run() {
			// Polls every 200 ms: the layout shows once playback runs with a position above 0. If
			// playing at position 0 it polls again, and a negative timepaused from stopVideo ends
			// the polling.
			if (m_videoView.isPlaying() && m_videoView.getCurrentPosition() > 0) {
				// We display the layout once the video has started
				layout.setVisibility(RelativeLayout.VISIBLE);
			}
			else if (timepaused >= 0) {
				// The video has not started yet, we check again
				mHandler.postDelayed(this, 200);
			}
		}
	};

	private final VPAIDEventListener onAdLoaded = new VPAIDEventListener() {
		@Override
		public void onEvent(VPAIDEvent arg0) {
			Log.d(TAG, "VPAID Event AdLoaded");

			// Brings the ad above the video inside the shared layout before starting it.
			if (adView != null) {
				adView.bringToFront();
				adView.startAd();
			}
		}
	};

	private final VPAIDEventListener onAdImpression = new VPAIDEventListener() {
		@Override
		public void onEvent(VPAIDEvent arg0) {
			Log.d(TAG, "VPAID Event AdImpression");

			// Reveals the layout holding the ad and hides the loading spinner.
			layout.setVisibility(RelativeLayout.VISIBLE);
			progressBar.setVisibility(ProgressBar.INVISIBLE);
		}
	};

	private final VPAIDEventListener onAdStopped = new VPAIDEventListener() {
		@Override
		public void onEvent(VPAIDEvent arg0) {
			Log.d(TAG, "VPAID Event AdStopped");

			// Removes the ad and clears adView so later onStart and onResume calls go straight to
			// the video. The layout is hidden again so playVideo starts the display polling that
			// reveals it once the video runs.
			layout.removeView(adView);
			layout.setVisibility(RelativeLayout.INVISIBLE);
			adView = null;
			playVideo();
		}
	};

	private final VPAIDEventListener onAdError = new VPAIDEventListener() {
		@Override
        public void onEvent(VPAIDEvent event) {
			Log.d(TAG, "VPAID Event AdError");

			// A failed ad takes the same path as a finished one, so the video still plays.
			layout.removeView(adView);
			layout.setVisibility(RelativeLayout.INVISIBLE);
			adView = null;
			playVideo();
		}
	};
}
