/*
 * Renders one gallery item from the media object stored in its arguments: an artwork loads into a
 * custom image view behind a spinner, while a video shows a play button. Playing goes through
 * initAd, which overlays an ad view; when the ad stops or fails, the ad view is removed and
 * startVideo plays the stream in the VideoView, seeking to startTime when it is non-zero. The
 * fragment is its own MediaPlayer listener and uses the callbacks to hide the spinner, report
 * errors, end the analytics job, and either restore the play button or close the activity. The
 * host activity may call setStartTime, startVideo or initAd directly once the view exists.
 */
package com.velnemex.telestar.ui.popups;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.velnemex.telestar.R;
import com.velnemex.telestar.model.TVArtwork;
import com.velnemex.telestar.model.TVProgramVideo;
import com.velnemex.telestar.ui.components.TVArtworkImageView;
import com.velnemex.telestar.ui.core.FontManager;
import com.misavo.library.AdView;
import com.misavo.library.events.VPAIDEvent;
import com.misavo.library.events.VPAIDEventListener;
import com.ubikod.capptain.android.sdk.CapptainAgent;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class MediaGalerieItemFragment extends Fragment 
								   	  implements MediaPlayer.OnCompletionListener,
								   	  			 MediaPlayer.OnErrorListener,
								   	  			 MediaPlayer.OnInfoListener,
								   	  			 MediaPlayer.OnPreparedListener {

	private static final String TAG = "MediaGalerieItemFragment";
	private ImageButton buttonPlay;
	private VideoView videoView;
	private ProgressBar progressBar;
	/**
	 * Read from a boolean resource in onCreate.
	 */
	private boolean mIsTablet;
	/**
	 * Seek offset in milliseconds, as VideoView.seekTo expects; 0 means play from the start. A
	 * non-zero value also makes onCompletion close the host activity.
	 */
	private int startTime =0;
	public void setStartTime(int startTime){
		this.startTime = startTime;
	}
	private TVProgramVideo mVideo;
	private TVArtwork mArtwork;

	/**
	 * Keeps the media in the arguments rather than in a field, so it is restored when the
	 * framework recreates the fragment, for example after the pager adapter restores its saved
	 * state.
	 */
	public static MediaGalerieItemFragment createInstance(Serializable media) {
		MediaGalerieItemFragment f = new MediaGalerieItemFragment();
		Bundle args = new Bundle();
		args.putSerializable("media", media);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			Serializable media = args.getSerializable("media");
			// At most one of mArtwork and mVideo is set; any other media type leaves both null,
			// and the view then shows neither an image nor a play button.
			if (media instanceof TVArtwork) {
				mArtwork = (TVArtwork) media;
			} else if (media instanceof TVProgramVideo) {
				mVideo = (TVProgramVideo) media;
			}
		}
		mIsTablet = getResources().getBoolean(R.bool.is_tablet);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {		
		ViewGroup vg = (ViewGroup) inflater.inflate(R.layout.fragment_media_galerie_item, container, false);
		final TVArtworkImageView imageView = (TVArtworkImageView) vg.findViewById(R.id.imageViewMedia);
		final TextView textViewCaption = (TextView) vg.findViewById(R.id.textViewCaption);
		progressBar = (ProgressBar) vg.findViewById(R.id.progressBar);
		buttonPlay = (ImageButton) vg.findViewById(R.id.buttonPlay);
		videoView= (VideoView) vg.findViewById(R.id.videoViewMedia);
		layout = (RelativeLayout) vg.findViewById(R.id.layout_media_galerie);
		FontManager.getInstance().setFont(textViewCaption, 1);
		if (mArtwork != null) {
			// Loading waits for the first layout pass so the image view has its final size; the
			// listener removes itself, so the artwork is loaded once and not on every layout.
			imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				public void onGlobalLayout() {
					textViewCaption.setText(mArtwork.caption);		
					progressBar.setVisibility(View.VISIBLE);
					// Hides the spinner, which was just made visible, once the image view reports
					// the loaded image.
					imageView.setOnUpdateListener(new TVArtworkImageView.OnUpdateListener() {

						@Override
						public void onImageUpdated(Bitmap image) {
							progressBar.setVisibility(View.GONE);

						}
					});
					imageView.setArtwork(mArtwork);					
					imageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			});						
		} else if (mVideo != null) {
			textViewCaption.setText(mVideo.title);		
			
			progressBar.setVisibility(View.GONE);
			buttonPlay.setVisibility(View.VISIBLE);
			// Tapping play always goes through the ad first; the video is started from the ad's
			// stop or error callbacks.
			buttonPlay.setOnClickListener(new View.OnClickListener() {	
				@Override
				@SuppressLint("NewApi")
				public void onClick(View v) {	
					initAd();
				}
			});
		}

		return vg;
	}
	
	
	public void startVideo(){
		// Does nothing for artwork items. Callers must wait until onCreateView has run, because
		// videoView, progressBar and buttonPlay are assigned there.
		if (mVideo != null) {
			Log.d(TAG, "Loading video: " + mVideo.getSource().toString());
			videoView.setVisibility(View.VISIBLE);
			videoView.setOnCompletionListener(this);
			videoView.setOnErrorListener(this);		
			
			if (Build.VERSION.SDK_INT >= 17) { // onInfo(MEDIA_INFO_VIDEO_RENDERING_START) needs API >= 17
				progressBar.setVisibility(View.VISIBLE);
				videoView.setOnInfoListener(this);
			}
			videoView.setOnPreparedListener(this);			
			videoView.setVideoURI(mVideo.getSource());
			videoView.setMediaController(new MediaController(getActivity()));
			// An offset of 0 is skipped, so an ordinary play starts at the beginning; for example,
			// startTime 90000 begins 90 seconds in.
			if(startTime != 0){
				videoView.seekTo(startTime);
			}
			videoView.start();
			Bundle bundle = new Bundle();
			bundle.putString("nom_programme_serie", mVideo.title);
			// Begins the analytics job that onError, onCompletion and the host's close and back
			// actions end.
			CapptainAgent.getInstance(getActivity()).startJob(getResources().getString(R.string.job_bandeannonce), bundle);
			buttonPlay.setVisibility(View.GONE);
		}
	}
	
	
	/**
	 * Container that the ad view is added to and removed from; assigned in onCreateView.
	 */
	private RelativeLayout layout;
	/**
	 * Non-null only while an ad is in place; the AdStopped and AdError handlers reset it, and
	 * onPause stops it.
	 */
	private AdView adView;
	public void initAd(){
		if (mVideo != null) {
					Log.i(TAG, "----- Ad init start -----");
					adView = new AdView(getActivity());
					adView.setDebug(false);
					RelativeLayout.LayoutParams adViewLayoutParams = 
							new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
					// The ad fills the whole container on top of the media.
					layout.addView(adView, adViewLayoutParams);
					
					// Keeps the spinner above the newly added ad view until the ad reports its
					// first impression.
					layout.bringChildToFront(progressBar);
					Map<String,String> parameters = new HashMap<String,String>();
					parameters.put("LR_PUBLISHER_ID", "MISAVO_PUBLISHER_ID");
					parameters.put("LR_VERTICALS", "telestar_fr_mobile_app_android");
					parameters.put("LR_LAYOUT_SKIN_MESSAGE", getResources().getString(R.string.ads_text_time)+ " (0:{COUNTDOWN})");
					parameters.put("LR_LAYOUT_CLICK_MESSAGE", getResources().getString(R.string.ads_text_more));
					parameters.put("LR_SKIP_MESSAGE", getResources().getString(R.string.ads_text_skip));
					parameters.put("LR_SKIP_COUNTDOWN", getResources().getString(R.string.ads_text_skip)+ " (0:{COUNTDOWN})");
					adView.addEventListener("AdLoaded", new VPAIDEventListener() {
						public void onEvent(VPAIDEvent event) {
							Log.d(TAG, "VPAID Event AdLoaded");
							// Lifts the ad above the spinner and the other children before
							// starting it.
							adView.bringToFront();
							
							adView.startAd();
						}
					});
					adView.addEventListener("AdImpression", new VPAIDEventListener() {
						public void onEvent(VPAIDEvent event) {
							Log.d(TAG, "VPAID Event AdImpression");

							progressBar.setVisibility(View.INVISIBLE);		
						}
					});
					// Stop and error events clean up the same way, so a failing ad still leads to
					// the video playing.
					adView.addEventListener("AdStopped", new VPAIDEventListener() {
						public void onEvent(VPAIDEvent event) {
							Log.d(TAG, "VPAID Event AdStopped");
							layout.removeView(adView);
							adView = null;	
							startVideo();
						}
					});
					adView.addEventListener("AdError", new VPAIDEventListener() {
						public void onEvent(VPAIDEvent event) {
							Log.d(TAG, "VPAID Event AdError");
							layout.removeView(adView);
							adView = null;
							startVideo();
						}
					});
					adView.initAd(parameters);
		}
	
	}
	
	@Override
	public void onPause() {
		// Stops an ad that is still running when the page pauses, for example when the gallery
		// closes; the video itself is not paused here.
		if (adView != null) {
			adView.stopAd();
		}
		super.onPause();
	}
	@Override
	public void onPrepared(MediaPlayer mp) {
		Log.d(TAG, "onPrepared(" + mp + ")");
	}		

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		Log.d(TAG, "onInfo(" + mp + ", " + what + ", " + extra + ")");
		// Looks the spinner up again through the fragment's view; this listener is only set on API
		// 17 and above, where startVideo also made the spinner visible.
		ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progressBar);
		switch (what) {
		case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START: // WARNING : needs API >= 17
			progressBar.setVisibility(View.GONE);
			break;
		default:
			break;
		}
		// Returning false reports the info event as not handled.
		return false;
	}
	
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.d(TAG, "onError(" + mp + ", " + what + ", " + extra + ")");
		Bundle bundle = new Bundle();
		// Sends the failing video's title with the error; this listener is registered only by
		// startVideo, which runs only when mVideo is set.
		bundle.putString("nomprogramme", mVideo.title);
		CapptainAgent.getInstance(getActivity()).endJob(getResources().getString(R.string.job_bandeannonce));
		CapptainAgent.getInstance(getActivity()).sendError(getResources().getString(R.string.error_bandeannonce) , bundle);
		return false; // make sure onCompletion is called
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.d(TAG, "onCompletion(" + mp + ")");		
		ImageButton buttonPlay = (ImageButton) getView().findViewById(R.id.buttonPlay);
		VideoView videoView= (VideoView) getView().findViewById(R.id.videoViewMedia);
		CapptainAgent.getInstance(getActivity()).endJob(getResources().getString(R.string.job_bandeannonce));
		// A non-zero start offset closes the whole gallery when the video ends; with offset 0 the
		// item goes back to showing its play button.
		if(startTime != 0) {
			getActivity().finish();
		}
		buttonPlay.setVisibility(View.VISIBLE);
		videoView.setVisibility(View.GONE);
	}
	
	@Override
		public void onConfigurationChanged(Configuration newConfig) {		
			
			// The 200 ms delay lets the view take its new size first; the null check covers a
			// fragment whose view was destroyed in the meantime.
			getView().postDelayed(new Runnable() {		
				@Override
				public void run() {
					if (getView() == null) {
						return;
					}
					TVArtworkImageView imageView = (TVArtworkImageView)getView().findViewById(R.id.imageViewMedia);
					int w = getView().getWidth(), h = getView().getHeight();
					double ratio = (double) w / h;
					int imageW = 0, imageH = 0;
					// Fit the image in a 16:9 box
					if (ratio <= (16d/9d)) {
						// For example, a 1280x800 view has a ratio of 1.6, below 16:9 (about
						// 1.78), so the image becomes 1280x720; a 1920x800 view has a ratio of
						// 2.4, so it becomes 1422x800 after integer division.
						imageW = w;
						imageH = w * 9 / 16;
					} else if (ratio > (16d/9d)) {
						imageW = h * 16 / 9;
						imageH = h;
					}
					
					ViewGroup.LayoutParams lp = imageView.getLayoutParams();
					lp.width = imageW;
					lp.height = imageH;
					imageView.setLayoutParams(lp);
				}
			}, 200);			
			
			super.onConfigurationChanged(newConfig);
		}
}
