/*
 * Shows the details of one TV airing in a popup screen, together with the actions the user can
 * take on it. The airing comes in through the fragment arguments and fills the header right away:
 * artwork placeholder, times, date, duration, logo and rating. The full program is then fetched by
 * loadDetails, which fills the rest of the screen and sets further bits in the bottom bar's
 * button-visibility mask held by BottomButtonBarHelper. mProgram stays null until that load
 * succeeds, and the click handlers that read it are reached through buttons whose bits are set
 * only after that point. A trailer plays in a child VideoFragment through playVideo and stopVideo,
 * and enableFullScreen hands the trailer over to a gallery activity. The lifecycle callbacks stop
 * the video, cancel the pending requests in onStop and restart a cancelled load in onStart.
 */
package com.velnemex.telestar.ui.popups;

import android.app.Activity;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.velnemex.telestar.R;
import com.velnemex.telestar.model.Callbacks;
import com.velnemex.telestar.model.TVAppConfig;
import com.velnemex.telestar.model.TVChannelLineup;
import com.velnemex.telestar.model.TVCredit;
import com.velnemex.telestar.model.TVProgram;
import com.velnemex.telestar.model.TVProgramAiring;
import com.velnemex.telestar.model.TVProgramVideo;
import com.velnemex.telestar.ui.components.LogoView;
import com.velnemex.telestar.ui.components.TVArtworkImageView;
import com.velnemex.telestar.ui.core.BottomButtonBarHelper;
import com.velnemex.telestar.ui.core.FontManager;
import com.velnemex.telestar.ui.core.PopupActivity;
import com.velnemex.telestar.ui.core.ScreenFragment;
import com.velnemex.telestar.util.AlertsHelper;
import com.velnemex.telestar.util.MailHelper;
import com.velnemex.telestar.util.SettingsHelper;
import com.velnemex.telestar.util.TimeHelper;
import com.velnemex.telestar.util.TwitterHelper;
import com.velnemex.telestar.util.zapping.ZappingDevice;
import com.velnemex.telestar.util.zapping.ZappingHelper;
import com.velnemex.util.ui.VideoFragment;
import com.facebook.Session;
import com.ubikod.capptain.android.sdk.CapptainAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class ProgramDetailsFragment extends ScreenFragment implements BottomButtonBarHelper.OnBottomButtonClickedListener {

	private static final String TAG = "ProgramDetailsFragment";
	/**
	 * Request code for the login popup; onActivityResult matches on it before it retries sharing.
	 */
	private static final int REQUEST_FACEBOOK_LOGIN = 1;
	
	/**
	 * Handle of the pending program-details request; onStop cancels it and sets it back to null.
	 */
	private Request mProgramTask;
	/**
	 * Handle of the pending recommendations request, started only after the program has loaded and
	 * cancelled in onStop.
	 */
	private Request mSpideoTask = null;
	
	private TVProgramAiring mAiring;
	private TVProgram mProgram;
	/**
	 * Taken once in onCreateView, in the same seconds unit as mAiring.start, which is multiplied
	 * by 1000 whenever a Date is built. recordProgramAiring and shareWithFacebook decide past, now
	 * or future against this snapshot, not against the current time.
	 */
	private long mNow;
	private BottomButtonBarHelper mBottomButtonBarHelper;
	/**
	 * Non-null only while a trailer is attached as a child fragment; stopVideo, onPause, onStart
	 * and onConfigurationChanged all branch on this.
	 */
	private VideoFragment videoFragment;
	/**
	 * Fallback artwork picked from the airing's category; its bitmap is also handed to the preview
	 * view together with the real artwork.
	 */
	private BitmapDrawable NoDataImage;
	/**
	 * Set to true in onCreateView; stopVideo clears it when no video is attached, which stops a
	 * later program load from starting the trailer on its own.
	 */
	private boolean autoplay;
	private ImageView playStart;
	private ProgressBar progressBar;
	/**
	 * Becomes non-null on the first loadDetails call and stays set, so later calls do nothing
	 * until onStart clears it.
	 */
	private Thread thread;
	/**
	 * First entry of program.videos, set only when the video bit is set after loading; playVideo
	 * reads its source.
	 */
	private TVProgramVideo programVideo;
	/**
	 * Airings delivered by the recommendations request, passed to the recommendations popup.
	 */
	List<TVProgramAiring> listProgramSpideo;
	private ProgressBar mProgressBarProgrammDetails;
	/**
	 * Actor names followed by the first director's name, filled after loading; the cast button and
	 * the cast popup use it.
	 */
	private List<String> mActors;
	/**
	 * Later broadcasts kept after filtering and sorting by start, passed to the rediffusions
	 * popup.
	 */
	private List<TVProgram.TVBroadcast> listRediffusions;
	
	/**
	 * The airing goes in as a Serializable under the key "airing", which onCreate reads back, so a
	 * fragment rebuilt from its arguments shows the same airing.
	 */
	public static ProgramDetailsFragment newInstance(TVProgramAiring airing) {
		ProgramDetailsFragment f = new ProgramDetailsFragment();
		Bundle b = new Bundle();
		b.putSerializable("airing", airing);
		f.setArguments(b);
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Everything after this point expects mAiring to be non-null.
		mAiring = (TVProgramAiring) getArguments().getSerializable("airing");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// attachToRoot is false because the framework adds the returned view to the container
		// itself.
		final ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_program_details, container, false);
		mBottomButtonBarHelper= new BottomButtonBarHelper(view);
		mBottomButtonBarHelper.setOnBottomButtonClickedListener(this);
		
		// The generic placeholder is set first. The switch replaces it only for the listed
		// category ids, so a null type or any other id keeps the generic image.
		this.NoDataImage = (BitmapDrawable)(getResources().getDrawable(R.drawable.no_data_img));
		if (mAiring.type != null) {
			switch(mAiring.type.categoryId) {
				case 21 :
					NoDataImage = (BitmapDrawable)(getResources().getDrawable(R.drawable.no_data_img_information));
					break;
				case 5 :
					NoDataImage = (BitmapDrawable)(getResources().getDrawable(R.drawable.no_data_img_culture));
					break;
				case 10 :
					NoDataImage = (BitmapDrawable)(getResources().getDrawable(R.drawable.no_data_img_magazine));
					break;
				case 1 :
					NoDataImage = (BitmapDrawable)(getResources().getDrawable(R.drawable.no_data_img_film));
					break;
				case 3 :
					NoDataImage = (BitmapDrawable)(getResources().getDrawable(R.drawable.no_data_img_serie));
					break;
				case 19 :
					NoDataImage = (BitmapDrawable)(getResources().getDrawable(R.drawable.no_data_img_sport));
					break;
				case 13 :
					NoDataImage = (BitmapDrawable)(getResources().getDrawable(R.drawable.no_data_img_musique));
					break;
				case 12 :
					NoDataImage = (BitmapDrawable)(getResources().getDrawable(R.drawable.no_data_img_jeu));
					break;
				case 14 :
					NoDataImage = (BitmapDrawable)(getResources().getDrawable(R.drawable.no_data_img_divertissement));
					break;
				case 11 :
					NoDataImage = (BitmapDrawable)(getResources().getDrawable(R.drawable.no_data_img_jeunesse));
					break;
				default :
					break;
			}
		}
		
		thread = null ;
		programVideo = null ;
		this.autoplay = true;
		
		//Pour affichage median video/Image
	    final TVArtworkImageView previewImageView = (TVArtworkImageView) view.findViewById(R.id.imageViewPreview);
	    // The placeholder shows until the real artwork is set after the first layout pass.
	    previewImageView.setImageDrawable(NoDataImage);
	   
	    ViewTreeObserver vto = previewImageView.getViewTreeObserver(); 
	    // The width is only known once layout has run, so the height is derived here as 16:9. For
	    // example, a width of 1080 gives 1080 * 9 / 16 = 607.5, which integer division truncates
	    // to 607.
	    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
		    @Override 
		    public void onGlobalLayout() { 
		    	int width = previewImageView.getWidth();
			    int height = ((width * 9) / 16);
		        ViewGroup.LayoutParams lp = previewImageView.getLayoutParams();
		        lp.height = height;
		        previewImageView.setLayoutParams(lp);
		        
		        ViewTreeObserver vto = previewImageView.getViewTreeObserver(); 
		        // The listener is removed after its first run, so the height is fixed once;
		        // setLayoutParams starts another layout pass, which would otherwise call back into
		        // this listener.
		        vto.removeGlobalOnLayoutListener(this);
		        // Posted so that the artwork is applied after the new height has taken effect.
		        previewImageView.post(new Runnable() {
                    public void run() {
                    	previewImageView.setArtwork(mAiring.preview, NoDataImage.getBitmap());
                    }
                });
		    } 
		}); 
		
		
	    //affichage
		FontManager.getInstance().setFont(view, R.id.textViewDate, 3);
		FontManager.getInstance().setFont(view, R.id.textViewStartTime, 3);
		FontManager.getInstance().setFont(view, R.id.textViewEndTime, 3);
		FontManager.getInstance().setFont(view, R.id.textViewTitle, 3);
		FontManager.getInstance().setFont(view, R.id.textViewGenreTitle, 3);
		FontManager.getInstance().setFont(view, R.id.textViewGenre, 2);
		FontManager.getInstance().setFont(view, R.id.textViewDurationTitle, 3);
		FontManager.getInstance().setFont(view, R.id.textViewDuration, 2);
		FontManager.getInstance().setFont(view, R.id.textViewYearTitle, 3);
		FontManager.getInstance().setFont(view, R.id.textViewYear, 2);
		FontManager.getInstance().setFont(view, R.id.textViewSummaryTitle, 3);
		FontManager.getInstance().setFont(view, R.id.textViewSummary, 2);
		FontManager.getInstance().setFont(view, R.id.textViewReviewTitle, 3);
		FontManager.getInstance().setFont(view, R.id.textViewReview, 2);
		FontManager.getInstance().setFont(view, R.id.textViewSubTitle, 2);
		FontManager.getInstance().setFont(view, R.id.textViewDirectors, 2);
		FontManager.getInstance().setFont(view, R.id.textViewActorsTitle, 2);
		FontManager.getInstance().setFont(view, R.id.textViewActors, 2);

		// The snapshot taken here is the reference time for the button mask below, for recording
		// and for the Facebook message.
		mNow = TimeHelper.now();
		// masque des boutons visibles dans la barre du bas
		int buttonVisibility = 0;

		// The three tests are checked in order. A finished airing counts as past only when its
		// channel has a catchup link; without one it fails all three tests and lands in UNKNOWN.
		// For example, start 1000, runtime 3600 and now 5000 give an end of 4600, so the airing is
		// past. Neither past case adds any bit, so the mask stays 0.
		if (mAiring.start + mAiring.runtime < mNow && mAiring.channel.catchupLink != null) {
			Log.v(TAG, "CASE: PAST");
		} else if (mAiring.start <= mNow && mNow < mAiring.start + mAiring.runtime) {
			// A live airing can get bits 1, 8 and 0x10, each under its own condition: live
			// recording allowed, a live stream on the channel, and at least one zapping device.
			Log.v(TAG, "CASE: NOW");
			if (ZappingHelper.getInstance() != null && ZappingHelper.getInstance().allowsLiveRecording())
				buttonVisibility |= 1;
			if (mAiring.channel.liveStream != null)
				buttonVisibility |= 8;
			if (ZappingHelper.getInstance() != null && ZappingHelper.getInstance().getDevices().size() > 0)
				buttonVisibility |= 0x10;
		} else if (mAiring.start > mNow) {
			// A future airing always gets bit 2. It gets bit 1 only on the bouquet "free", which
			// is also the only case where recordProgramAiring opens the recording popup for a
			// non-live airing.
			Log.v(TAG, "CASE: FUTURE");
			Log.v(TAG,"BouquetID = " + SettingsHelper.getInstance().getBouquetID());
			Log.v(TAG,"TVChannelLineup.FREE = " + "free");
			//allows pvr only for free bouquet
			if (SettingsHelper.getInstance().getBouquetID().equals("free"))
				buttonVisibility |= 1;
			buttonVisibility |= 2;
		} else {
			Log.v(TAG, "CASE: UNKNOWN");
		}
		//Affichage des reviews
		ImageView iv = (ImageView) view.findViewById(R.id.programReviewImage);
		// Any other rating leaves the image view with whatever visibility and drawable the layout
		// gives it.
		if (mAiring.editorialRating == TVProgramAiring.EditorialRating.ThreeStars) {
			iv.setVisibility(View.VISIBLE);
			iv.setImageDrawable(getResources().getDrawable(R.drawable.pg_box_ttt));
		} else if (mAiring.editorialRating == TVProgramAiring.EditorialRating.TwoStars) {
			iv.setVisibility(View.VISIBLE);
			iv.setImageDrawable(getResources().getDrawable(R.drawable.pg_box_tt));
		} else if (mAiring.editorialRating == TVProgramAiring.EditorialRating.OneStar) {
			iv.setVisibility(View.VISIBLE);
			iv.setImageDrawable(getResources().getDrawable(R.drawable.pg_box_t));
		}
		
		//Visibility du spinner de chargement
		mProgressBarProgrammDetails = (ProgressBar) view.findViewById(R.id.progressBarProgrammDetails);
		// The spinner and the bar's progress stay visible until a runnable posted from loadDetails
		// hides them after the program has loaded.
		if (mProgressBarProgrammDetails != null)
			mProgressBarProgrammDetails.setVisibility(View.VISIBLE);
		mBottomButtonBarHelper.setButtonBarProgressVisible(true);
		
		
		// loadDetails reads this mask back and ORs further bits into it, so the bits set here are
		// kept.
		mBottomButtonBarHelper.setButtonBarButtonsVisibility(buttonVisibility);

		//Affichage des logo
		final LogoView logo = (LogoView) view.findViewById(R.id.logoViewDetail);
		// The logo view is optional in the layout. Its title text is forced to black.
		if (logo != null) {
			logo.setChannel(mAiring.channel);
			TextView tv = (TextView) logo.findViewById(R.id.logo_title);
			if (tv != null) {
				tv.setTextColor(Color.BLACK);
			}
		}
		
		//Affichage du titre
		TextView tv = (TextView) view.findViewById(R.id.textViewTitle); 
		tv.setText(mAiring.title.toUpperCase());
		
		//Affichage du genre
		TextView tv1 = (TextView) view.findViewById(R.id.textViewGenre); 
		if (mAiring.type != null)
			tv1.setText(mAiring.type.getFullName());
		
		//Affichage de la duration
		TextView tv2 = (TextView) view.findViewById(R.id.textViewDuration); 
		// runtime is in seconds, and integer division truncates to whole minutes: 5400 gives "90
		// min", and 5430 also gives "90 min".
		tv2.setText(String.valueOf(mAiring.runtime / 60) +" min");
		
		//Affichage de la start
		TextView tv3 = (TextView) view.findViewById(R.id.textViewStartTime); 
		// start is multiplied by 1000 because Date takes milliseconds.
		tv3.setText(DateFormat.format(getResources().getString(R.string.program_time_format),new Date(mAiring.start * 1000)).toString());
		
		// Two times fall on the same day when their end-of-day values are equal. In that case a
		// fixed "today" string is shown; otherwise the formatted date is shown in upper case.
		if (TimeHelper.endOfDay(TimeHelper.now()) == TimeHelper.endOfDay(mAiring.start)) {
			//Affichage =Today	if == today 
			TextView tv4 = (TextView)view.findViewById(R.id.textViewDate); 
			tv4.setText(getResources().getString(R.string.program_today));
		}else {
			//Affichage de la de la date	else
			TextView tv4 = (TextView)view.findViewById(R.id.textViewDate); 
			tv4.setText(DateFormat.format(getResources().getString(R.string.program_date_format),new Date(mAiring.start * 1000)).toString().toUpperCase());
		}
		
		
		//Affichage de la end
		final TextView tv4 = (TextView)view.findViewById(R.id.textViewEndTime); 
		// The end time is start plus runtime, both in seconds; for example, start 72000 and
		// runtime 5400 give 77400.
		long timeEnd  =  mAiring.start + mAiring.runtime ;
		tv4.setText(DateFormat.format(getResources().getString(R.string.program_time_format),new Date(timeEnd * 1000)).toString());

		//Affichage du summary
		final TextView tv5 =(TextView)view.findViewById(R.id.textViewSummary); 
		// Stays "..." until the program load replaces it with program.summary.
		tv5.setText("...");
		
		//Affichage du programme vidéo
		playStart = (ImageView)view.findViewById(R.id.imageVideoStart);
		// Hidden until the loaded program has at least one video that the parental rating allows.
		playStart.setVisibility(View.GONE); 
		
		// Shown by playVideo while the trailer starts and hidden by stopVideo.
		progressBar =(ProgressBar)view.findViewById(R.id.sample_mini_progress);
		return view;
	}

	/**
	 * Fetches the full program off the UI thread and applies it to the screen. The thread only
	 * issues the request; the callback posts all view work to the fragment's view. Calling it
	 * again has no effect while thread is set.
	 */
	public void loadDetails(){
		
		Log.w("ProgramDetailsFragment", "loadDetails: " + String.valueOf(mAiring));
		
		if (thread == null)  
		{
			thread = new Thread() 
			{
			    @Override
			    public void run() 
			    {
			    	// The returned Request is kept so that onStop can cancel it.
			    	mProgramTask = mAiring.program(new Callbacks.ProgramCallback() {
						public void run(final TVProgram program) {
							// A null program or a detached fragment ends the callback without any
							// change, so mProgram stays null and none of the loaded-only bits get
							// set.
							if (program != null && getActivity() != null && getView() != null) {
								mProgram = program;
								final ViewGroup view = (ViewGroup) getView();
								view.post(new Runnable() {
								    @Override
								    public void run() {
									// The view can be destroyed between the post and the run, so
									// this check is repeated here.
									if (getView() == null)
									    return;
									Log.w("ProgramDetailsFragment", "mAiring.program.run: " + String.valueOf(mProgram));
									// Starts from the helper's current mask, which keeps the
									// time-based bits set in onCreateView.
									int buttonVisibility = mBottomButtonBarHelper.getButtonBarButtonsVisibility();
									// These three bits are set whenever a program arrives. The
									// next test adds 0x100 only when artworks exist and the
									// parental rating's ordinal is below SeizePlus, so it depends
									// on the declaration order of the enum.
									buttonVisibility |= 0x20 | 0x40 | 0x80;
									//Test presence PICTURE
									if ((program.artworks != null) && (program.artworks.size() > 0) && (mAiring.parentalRating.ordinal() < TVProgramAiring.ParentalRating.SeizePlus.ordinal()))
										buttonVisibility |= 0x100;
									
									//Test presence VIDEO
									if ((program.videos != null) && (program.videos.size() > 0) && (mAiring.parentalRating.ordinal() < TVProgramAiring.ParentalRating.SeizePlus.ordinal())) {
										// The video bit uses the same parental-rating test as the
										// artwork bit above.
										buttonVisibility |= 0x200;
										// Only the first video is played inline; the gallery
										// receives the whole list.
										programVideo = program.videos.get(0);
										
										playStart.setVisibility(View.VISIBLE);
										playStart.setOnClickListener(new View.OnClickListener() {
										    public void onClick(View v) {
										    	playVideo();
										    }
										});
										
										// The trailer starts as soon as the details arrive, unless
										// stopVideo cleared autoplay before any video was
										// attached.
										if ((programVideo != null) && (autoplay)) {
											playVideo();
										}
									}
									
									//Ajout de review
									TextView tv = (TextView)getView().findViewById(R.id.textViewReview); 
									// A null or empty review leaves both review views as the
									// layout defines them.
									if ((program.review != null) && (!program.review.equals(""))) {
										tv.setVisibility(View.VISIBLE);
										tv.setText(program.review);
										((TextView)getView().findViewById(R.id.textViewReviewTitle)).setVisibility(View.VISIBLE); 
									}
										
								
									//Ajout de resume
									TextView tv1 =(TextView)getView().findViewById(R.id.textViewSummary); 
									// Replaces the "..." placeholder set in onCreateView.
									tv1.setText(program.summary);
										
									//Affichage Subtitle & season
									TextView tv2 = (TextView)getView().findViewById(R.id.textViewSubTitle); 
									if (tv2 != null) {
										// The line appears only when both season and episode are
										// non-zero; for example, season 2, episode 5 and subtitle
										// "Pilot" give "S2E5 : Pilot".
										if (program.season != 0 && program.episode != 0) {
											tv2.setVisibility(View.VISIBLE);
											tv2.setText("S" + String.valueOf(program.season) + "E" + String.valueOf(program.episode) + " : " + program.subtitle);	
										} else {
											tv2.setVisibility(View.GONE);
										}
									}
									
									//Ajout de l'annee
									if (program.year > 0) {
										((TextView)getView().findViewById(R.id.textViewYearTitle)).setVisibility(View.VISIBLE);
										// The year row is shown only for a positive year and
										// hidden otherwise.
										TextView tv3 = (TextView)getView().findViewById(R.id.textViewYear);
										tv3.setText(String.valueOf(program.year));
										tv3.setVisibility(View.VISIBLE);
									} else {
										((TextView)getView().findViewById(R.id.textViewYearTitle)).setVisibility(View.GONE);
										((TextView)getView().findViewById(R.id.textViewYear)).setVisibility(View.GONE);
									}
									
									//Recuperation des tableaux
									mActors = new ArrayList<String>();
									//Recuperation des acteurs
									if (program.credits.containsKey(TVCredit.ACTORS)) {
										((TextView)getView().findViewById(R.id.textViewActorsTitle)).setVisibility(View.VISIBLE); 
										// tv2 is reused here for the actors view. Each credit
										// becomes one line, "- name (role)" or "- name" when the
										// role is null, and each name is also added to mActors.
										tv2 =(TextView)getView().findViewById(R.id.textViewActors);
										tv2.setVisibility(View.VISIBLE);
										List<TVCredit> list = program.credits.get(TVCredit.ACTORS);
										String acteurs = "";
										for (TVCredit tvCr : list) {
											String role = tvCr.role;
											String name = tvCr.name;
											
											if (role != null)
												acteurs += "- "+ name + " (" + role + ")\n";
											else
												acteurs += "- "+ name + "\n";
											mActors.add(name);
										}
										tv2.setText(acteurs);
									}
									
									//Recuperation le nom du réalisateur
									if (program.credits.containsKey(TVCredit.DIRECTORS)) {
										TVCredit tvCr;
										final TextView tv3 = 	(TextView)getView().findViewById(R.id.textViewDirectors);
										tv3.setVisibility(View.VISIBLE);
										// Only the first director is shown and added to mActors;
										// the e-mail body lists all of them.
										tvCr = program.credits.get(TVCredit.DIRECTORS).get(0);
										String name = tvCr.name;		
										tv3.setText(getResources().getString(R.string.program_details_director) + name);
										mActors.add(name);
									}
										
									//Lancement de l'offre cast		
									if (TVAppConfig.getInstance().isCastActive() && mActors.size() > 0 ) {
										// The cast bit needs the cast offer enabled in the app
										// config and at least one actor or director collected.
										buttonVisibility |= 0x2000;	
									}
									
									//Check Spideo configuration
									if (TVAppConfig.getInstance().isSpideoActive()) {
										// The recommendations result is applied in its own posted
										// runnable. It ORs 0x800 into whatever mask the helper
										// holds at that moment instead of into the local
										// buttonVisibility.
										mSpideoTask = program.spideoRecommendations(TVChannelLineup.activeInstance(), new Callbacks.ProgramAiringsCallback() {
											public void run(final List<TVProgramAiring> airings) {
												// The result is dropped when the fragment has no
												// activity or view.
												if (getActivity() != null && getView() != null)
												getView().post(new Runnable() {
													@Override
													public void run() {
														listProgramSpideo = airings;
														mBottomButtonBarHelper.setButtonBarButtonsVisibility(mBottomButtonBarHelper.getButtonBarButtonsVisibility() | 0x800) ;
													}
												});
											}
										});
										
									}

									//ajout rediffusions
									if ((program.broadcasts != null) && (program.broadcasts.size() != 0)) {
										// A broadcast is kept only when it starts after the end of
										// the airing's day and its channel exists in the active
										// lineup, so any broadcast later on the same day is left
										// out.
										listRediffusions = new ArrayList<TVProgram.TVBroadcast>() ;
										for (TVProgram.TVBroadcast br : program.broadcasts) {
								    		if (br.start > TimeHelper.endOfDay(mAiring.start) && TVChannelLineup.activeInstance().channelForId(br.channelId) != null ) {
								    			listRediffusions.add(br);
								    		}
								    	}
									
										if (listRediffusions.size() > 0) {
											// Sorted by start time in ascending order; the
											// comparator casts the difference of two start values
											// to int.
											Collections.sort(listRediffusions, new Comparator<TVProgram.TVBroadcast>(){
										        public int compare(final TVProgram.TVBroadcast w1, final TVProgram.TVBroadcast w2) {
										            return (int) (w1.start - w2.start);
										        }
											});
											// The bit is set only when at least one broadcast
											// survives the filter.
											buttonVisibility |= 0x4000 ;
										}
									}
									
									
									
									// Hiding the spinners is posted once more, so it runs after
									// this runnable has applied the final mask.
									if (getView() != null) {
										final ViewGroup view = (ViewGroup) getView();
										view.post(new Runnable() {
										    @Override
										    public void run() {
										    	mProgressBarProgrammDetails.setVisibility(View.GONE);
												mBottomButtonBarHelper.setButtonBarProgressVisible(false);
										    }
										});
									}
									// set visibilities
									mBottomButtonBarHelper.setButtonBarButtonsVisibility(buttonVisibility);
									
								    }
								});
								Log.v(TAG, "-> program = " + program);
							}
						}
	    			});
			    }
			};
			// The thread ends as soon as the request has been issued; the results arrive in the
			// callback.
			thread.start();
		}
	}

	/**
	 * Needs both mProgram and programVideo, which are set together in the load callback. It logs
	 * an analytics job, swaps the play icon for the progress bar and attaches a new VideoFragment
	 * to the media frame.
	 */
	public void playVideo() {
		CapptainAgent.getInstance(getActivity()).startJob(getResources().getString(R.string.job_bandeannonce), null);
		playStart.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);

		FragmentManager fm = getChildFragmentManager();
		// Any fragment that is already attached is removed first, so at most one trailer is
		// playing.
		if (videoFragment != null) {
			FragmentTransaction ft = fm.beginTransaction();
			ft.remove(videoFragment);
			ft.setTransitionStyle(FragmentTransaction.TRANSIT_NONE);
			ft.commit();
		}
		
		// mIsTablet is inherited. The title and the video's source as a string go to the player
		// together with the fixed flags.
		videoFragment = VideoFragment.newInstance(mProgram.title, programVideo.getSource().toString(), true, true, mIsTablet, false, true, false);
		// Only a request to enter fullscreen is acted on; the exit case does nothing.
		videoFragment.setOnFullScreenClickedListener(new VideoFragment.OnFullScreenClickListener() {

		    @Override
		    public void onFullScreenClicked(boolean goFS) {
			if (goFS) {
			    enableFullScreen();
			}
		    }

		});

		// When the trailer ends, the same teardown runs as for a manual stop, which brings the
		// play icon back.
		videoFragment.setOnCompletionVideoListener(new VideoFragment.onCompletionVideoListener() {

		    @Override
		    public void onCompletionVideo() {
			stopVideo();
		    }

		});
		
		FragmentTransaction ft = fm.beginTransaction();
		ft.add(R.id.frameMediaZapping, videoFragment);
		ft.setTransitionStyle(FragmentTransaction.TRANSIT_NONE);
		ft.commit();
		
		// On phones, sensor rotation is allowed while a trailer plays, so turning the device to
		// landscape can reach onConfigurationChanged and open fullscreen.
		if (!mIsTablet) {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
	}

	/**
	 * With a fragment attached, it stops playback, removes the fragment, restores the play icon
	 * and locks phones back to portrait. With no fragment, it only turns off autoplay.
	 */
	public void stopVideo() {
		if (videoFragment != null) {
			
			videoFragment.stopVideo();
			
			FragmentManager fm = getChildFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.remove(videoFragment);
			ft.setTransitionStyle(FragmentTransaction.TRANSIT_NONE);
			ft.commit();
			
			// Cleared so that the lifecycle callbacks and playVideo treat the trailer as gone.
			videoFragment = null;
			if (playStart != null)
				playStart.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			if (!mIsTablet) {
				getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			}
		} else {
			this.autoplay = false;
		}
			
		
	}
	
	public void enableFullScreen() {
		
		// The playback position is read before stopVideo because stopVideo sets videoFragment to
		// null. The gallery receives the program's full video list, the airing and that position.
		Intent intent = new Intent(getActivity(), MediaGalerieActivity.class);
		intent.putExtra("extraMediaList",(Serializable)(mProgram.videos));
		intent.putExtra("extraProgramAiring", mAiring);
		intent.putExtra("extraProgramPosition", videoFragment.getCurrentTime());
		stopVideo() ;
    	startActivity(intent);
		
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		//Passe la video en plein ecran lors de la rotation en paysage sur telephone
		if (!mIsTablet && mProgram != null && videoFragment != null) {
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
				enableFullScreen();
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// A trailer left over from before the fragment was stopped is torn down when the fragment
		// becomes visible again.
		if (videoFragment != null)
			stopVideo();
		// A details request cancelled in onStop before it delivered is started again.
		if (thread != null && mProgramTask == null && mProgram == null) {
			// The guard in loadDetails only runs when thread is null, so it is cleared here before
			// the reload.
			thread = null;
			loadDetails();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Pausing always ends inline playback.
		if (videoFragment != null) {
			stopVideo();
			videoFragment = null;
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Both requests are cancelled when the fragment stops. On the reload in onStart, the
		// recommendations request is issued again from the program callback.
		if (mProgramTask != null) {
			mProgramTask.cancel();
			mProgramTask = null;
		}
		if (mSpideoTask != null) {
			mSpideoTask.cancel();
			mSpideoTask = null;
		}
	}

	@Override
	public void onBottomButtonClicked(View v) {
		Bundle bundle = new Bundle();
		switch (v.getId()) {
		case R.id.buttonRecord:	
			if (mAiring.type != null)
				bundle.putString("nom_genre",mAiring.type.getFullName());
			bundle.putString("nom_programme",mAiring.title);
			bundle.putString("nom_chaine",mAiring.channel.name);
			CapptainAgent.getInstance(getActivity()).sendEvent(getResources().getString(R.string.event_record),bundle);
			recordProgramAiring();
			break;
		case R.id.buttonAlert:	
			if (mAiring.type != null)
				bundle.putString("nom_genre",mAiring.type.getFullName());
			bundle.putString("nom_programme",mAiring.title);
			bundle.putString("nom_chaine",mAiring.channel.name);
			CapptainAgent.getInstance(getActivity()).sendEvent(getResources().getString(R.string.event_alerte),bundle);
			setAlert();
			break;
		case R.id.buttonSpideo:
			// The recommendations popup opens only while the app config has the feature enabled.
			if (TVAppConfig.getInstance().isSpideoActive()) {
				CapptainAgent.getInstance(getActivity()).sendEvent(getResources().getString(R.string.event_spideo),null);
				Intent intent = new Intent(getActivity(), SpideoListPopupActivity.class);
				intent.putExtra("extraListSpideo",(Serializable) listProgramSpideo);	
				intent.putExtra("extraTitle", mProgram.title);
				startActivity(intent);
			}
			break;		
		case R.id.buttonViewOnTV:
			if (mAiring.type != null)
				bundle.putString("nom_genre", mAiring.type.getFullName());
			bundle.putString("nom_programme", mAiring.title);
			CapptainAgent.getInstance(getActivity()).sendEvent(getResources().getString(R.string.event_voir_alatele), bundle);
			mAiring.channel.zap();
			break;
		case R.id.buttonFacebook:
			if (mAiring.type != null)
				bundle.putString("nom_genre", mAiring.type.getFullName());
			bundle.putString("nom_programme", mAiring.title);
			CapptainAgent.getInstance(getActivity()).sendEvent(getResources().getString(R.string.event_facebook), bundle);
			shareWithFacebook();
			break;
		case R.id.buttonTwitter:
			// Decided against the current time rather than mNow. An airing that has started opens
			// the live tweet popup with the program's tags; otherwise the message popup opens once
			// the account lookup calls back, whatever isConnected reports.
			if (mAiring.start <= TimeHelper.now()) {
				
				// The cast needs the tags list to be an ArrayList at runtime.
				ArrayList<String> tagsTwitter = (ArrayList<String>) mProgram.twitterTags;
				
				final Intent intent = new Intent(getActivity(), LiveTweetPopupActivity.class);
				intent.putExtra("extraProgramAiring", mAiring);
				intent.putStringArrayListExtra("twitterTags", tagsTwitter);
				startActivity(intent);
				
			} else {
				TwitterHelper.getInstance().getTwitterAccount(new Callbacks.TwitterAccountCallback() {
					public void run(boolean isConnected) {
						Intent intent = new Intent(getActivity(), TwitterPopupMessage.class);
						intent.putExtra("extraProgramAiring", mAiring);
						startActivity(intent);
					}
				});
			}
			break;
		case R.id.buttonMail:
			bundle.putString("nom_programme",mAiring.title);
			CapptainAgent.getInstance(getActivity()).sendEvent(getResources().getString(R.string.event_couriel),bundle);
			sendEmail();
			break;
		case R.id.buttonPhotos:
			Intent intent = new Intent(getActivity(), MediaGalerieActivity.class);
			intent.putExtra("extraMediaList",(Serializable)(mProgram.artworks));
			intent.putExtra("extraProgramAiring", mAiring);
			startActivity(intent);
			break;
		case R.id.buttonVideos:
			Intent intent2 = new Intent(getActivity(), MediaGalerieActivity.class);
			intent2.putExtra("extraMediaList",(Serializable)(mProgram.videos));
			intent2.putExtra("extraProgramAiring", mAiring);
			startActivity(intent2);
			break;
		case R.id.buttonCasting:
			// The list's toString gives one string in the form "[name1, name2]" for the event.
			bundle.putString("acteur_realisateur", mActors.toString());
			CapptainAgent.getInstance(getActivity()).sendEvent(getResources().getString(R.string.event_clic_castings),bundle);

			Intent intent3 = new Intent(getActivity(), ActorsDirectorsPopupActivity.class);
			intent3.putStringArrayListExtra("extraActors",(ArrayList<String>)mActors);	
			intent3.putExtra("extraTitle", mProgram.title);
			startActivity(intent3);
			break;
		case R.id.buttonNextAirings:
			Intent intent4 = new Intent(getActivity(), RediffusionsPopupActivity.class);
			// The runtime is passed along with the broadcasts, which carry only their start times.
			intent4.putExtra("extraListRuntime", mAiring.runtime);
			intent4.putExtra("extraListRediffusion",(Serializable)(listRediffusions));	
			intent4.putExtra("extraTitle", mProgram.title);
			startActivity(intent4);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Uses the mNow snapshot. A live airing is recorded on the active device when one is set.
	 * Otherwise a single known device is activated first, and several devices bring up a selection
	 * screen. With no devices nothing happens. A device is used only when it allows live
	 * recording, and it is zapped to the channel before recording starts.
	 */
	private void recordProgramAiring() {
		if (mAiring.start <= mNow && mNow < mAiring.start + mAiring.runtime) {
			ZappingHelper zappingHelper = ZappingHelper.getInstance(); 
			if (zappingHelper != null && zappingHelper.allowsLiveRecording()) {
				if (zappingHelper.getActiveDevice() != null) {
					if (zappingHelper.getActiveDevice().allowsLiveRecording()) {
						zappingHelper.getActiveDevice().zapToChannel(mAiring.channel);
						zappingHelper.getActiveDevice().putInLiveRecordingMode();
					}
				} else if (zappingHelper.getDevices().size() == 1) {
					ZappingDevice device = zappingHelper.getDevices().get(0);
					zappingHelper.setActiveDevice(device, new ZappingHelper.OnDeviceActivationListener() {
						
						@Override
						public void onDeviceActivationSuccess(ZappingDevice device) {
							if (device.allowsLiveRecording()) {
								device.zapToChannel(mAiring.channel);
								device.putInLiveRecordingMode();
							}
						}

						@Override
						public void onDeviceActivationFailure(ZappingDevice device) {
						}
					});
				} else if (zappingHelper.getDevices().size() > 1) {
					zappingHelper.showZappingDeviceListScreen(null, new ZappingHelper.OnDeviceSelectionListener() {
						@Override
						public void onDeviceSelected(ZappingDevice device) {
							if (device != null && device.allowsLiveRecording()) {
								device.zapToChannel(mAiring.channel);
								device.putInLiveRecordingMode();
							}
						}
					});
				}
			}
		} else {
			if (SettingsHelper.getInstance().getBouquetID().equals("free")) {
				final Intent intent = new Intent(getActivity(), PVRRecordPopupActivity.class);
				intent.putExtra("extraProgramAiring", mAiring);
				startActivity(intent);
			}
		}
	}
	
	private void setAlert() {
		// The toast reports whatever addAlert returns.
		if (AlertsHelper.getInstance().addAlert(mAiring))
			Toast.makeText(getActivity(), R.string.alert_set_done, Toast.LENGTH_LONG).show();
		else
			Toast.makeText(getActivity(), R.string.alert_set_failed, Toast.LENGTH_LONG).show();
	}
	
	@SuppressLint("SimpleDateFormat")
	private void sendEmail() {
		
		// The subject is built from the channel name and the program title. A bitmap is attached
		// only when the program has artworks, and it is taken from whatever drawable the preview
		// currently shows, which has to be a BitmapDrawable.
		Intent email = new Intent(Intent.ACTION_SEND);
		email.setType("text/html");
		
		String subject = String.format(getString(R.string.mail_airing_subject), mAiring.channel.name, mProgram.title);		
	    Spanned body = getHtmlBody();
	    Bitmap bitmap = null;
	    if (mProgram.artworks != null && mProgram.artworks.size() > 0) {
	    	TVArtworkImageView previewImageView = (TVArtworkImageView) getView().findViewById(R.id.imageViewPreview);
	        bitmap = ((BitmapDrawable)previewImageView.getDrawable()).getBitmap();  
	    }
	    MailHelper.sendMail(getActivity(), subject, body, bitmap);
		
	}
	
	@SuppressWarnings("deprecation")
	@SuppressLint("SimpleDateFormat")
	private Spanned getHtmlBody() {
		
		// The "\n" separators are whitespace to HTML, so the layout comes from the <p> tags in
		// each part.
		return Html.fromHtml(getHtmlAiring() + "\n" + getHtmlTitle() + "\n" +
				getHtmlSummary() + "\n" + getHtmlDirectors() + "\n" + getHtmlActors() + "\n" + getHtmlTelestarLink());
	}
	
	private String getHtmlAiring() {
		// "kk" is the 1–24 hour, so 20:45 gives "20h45" and 00:30 gives "24h30".
		return String.format("<p><b>%s -</b> %s - %s</p>", mAiring.channel.name,
			DateFormat.format("EEEE d MMMM", new Date(mAiring.start * 1000)),
			DateFormat.format("kk'h'mm", new Date(mAiring.start * 1000)));
	}
	
	private String getHtmlTitle() {
		// The first span holds the upper-cased title and the season or subtitle line; the second
		// holds the genre, or an empty string when type is null, followed by duration and year.
		return String.format("<p><span><b style=\"font-size: larger\">%s</b><br>%s</span>" +
				"<span style=\"color: #505050; font-size: smaller\">%s<br>%s</span></p>",
			mProgram.title.toUpperCase(),
			getHtmlFormattedSeasonEpisodeAndSubtitle(), mAiring.type != null ? mAiring.type.getFullName() : "",
			getHtmlFormattedDurationAndYear());
	}
	
	private String getHtmlFormattedSeasonEpisodeAndSubtitle() {
		// Covers the four combinations. Both parts give "S2E5 - SUBTITLE<br>", the subtitle alone
		// gives "SUBTITLE<br>", season and episode alone give "S2E5<br>", and neither gives "".
		// subtitle must be non-null.
		String seasonAndEpisode = getHtmlFormattedSeasonAndEpisode();
		if (seasonAndEpisode.length() > 0 && mProgram.subtitle.length() > 0)
			return String.format("%s - %s<br>", seasonAndEpisode, mProgram.subtitle.toUpperCase());
		if (seasonAndEpisode.length() == 0 && mProgram.subtitle.length() > 0)
			return String.format("%s<br>", mProgram.subtitle.toUpperCase());
		if (seasonAndEpisode.length() > 0 && mProgram.subtitle.length() == 0)
			return String.format("%s<br>", seasonAndEpisode);
		return "";
	}
	
	private String getHtmlFormattedSeasonAndEpisode() {
		// Both numbers must be positive; otherwise the result is empty.
		if (mProgram.season > 0 && mProgram.episode > 0)
			return String.format("S%dE%d", mProgram.season, mProgram.episode);
		return "";
	}
	
	private String getHtmlFormattedDurationAndYear() {
		// For example, 95 and 2010 give "95min - 2010", 0 and 2010 give "2010", and 95 and 0 give
		// "95min". Negative values match no case and give "".
		if (mProgram.durationInMinutes > 0 && mProgram.year > 0)
			return String.format("%dmin - %d", mProgram.durationInMinutes, mProgram.year);
		if (mProgram.durationInMinutes == 0 && mProgram.year > 0)
			return String.format("%d", mProgram.year);
		if (mProgram.durationInMinutes > 0 && mProgram.year == 0)
			return String.format("%dmin", mProgram.durationInMinutes);
		return "";
	}
	
	private String getHtmlDirectors() {
		// All directors are joined with ", ", for example "A, B". A missing key or an empty list
		// gives "".
		List<TVCredit> directors = mProgram.credits.get(TVCredit.DIRECTORS);
		String s = "";
		if (directors != null && directors.size() > 0) {
			String directorString = new String();
			for (int i = 0; i < directors.size(); i++) {
				TVCredit credit = directors.get(i);
				directorString += credit.name;
				if (i < (directors.size() - 1))
					directorString += ", ";
			}
			s = String.format("<p style=\"font-size: smaller\"><b>Réalisé par</b><span style=\"color: #505050\"> %s</span></p>", directorString);	
		}
		return s;
	}
	
	private String getHtmlActors() {
		// Each actor becomes an <li> item, with the role in parentheses when it is present, and ",
		// " is placed between items.
		List<TVCredit> actors = mProgram.credits.get(TVCredit.ACTORS);
		String s = "";
		if (actors != null && actors.size() > 0) {
			String actorString = new String();
			for (int i = 0; i < actors.size(); i++) {
				TVCredit credit = actors.get(i);
				if (credit.role != null)
					actorString += String.format("<li>%s (%s)</li>", credit.name, credit.role);
				else
					actorString += String.format("<li>%s</li>", credit.name);
				if (i < (actors.size() - 1))
					actorString += ", ";
			}
			s = String.format("<b style=\"font-size: smaller\">Avec</b><span style=\"color: #505050\"> %s</span></p>", actorString);
		}
		return s;
	}
	
	private String getHtmlSummary() {
		// A null summary gives an empty string, so no paragraph is added.
		return mProgram.summary != null ?  String.format("<p><i style=\"color:#505050; font-size: smaller\">%s</i></p>", mProgram.summary) : "";
	}
	
	private String getHtmlTelestarLink() {
		// Both the link target and its text come from string resources.
		return String.format("<p><a href=\"%s\">%s</a></p>", getString(R.string.app_google_play_link), getString(R.string.mail_app_link_text));
	}
	
	/**
	 * With an open session, it picks the past, current or next template using the mNow snapshot,
	 * fills it with the title, channel, date and time, and publishes it through the host activity,
	 * which must be a PopupActivity. Without one, it opens the login popup for a result, and
	 * onActivityResult calls this method again.
	 */
	private void shareWithFacebook() {
		Bundle bundle = new Bundle();	
		Session session = Session.getActiveSession();
		if ((session != null) && session.isOpened()) {
			// The flag is false in both branches; the bundle is sent as an event only in this
			// branch.
			bundle.putBoolean("non_connect_facebook", false);
			Bundle postParams = new Bundle();
			String messageTemplate;
			String title = mAiring.title;
			String channel = mAiring.channel.name;
			String date = DateFormat.format(getResources().getString(R.string.program_date_format),new Date(mAiring.start * 1000)).toString();
			String time = DateFormat.format(getResources().getString(R.string.program_time_format),new Date(mAiring.start * 1000)).toString();
			// For example, start 1000, runtime 3600 and mNow 5000 give an end of 4600 < 5000, so
			// the past template is used.
			if (mAiring.start + mAiring.runtime < mNow)
				messageTemplate = getString(R.string.past_program_facebook_message);
			else if (mAiring.start <= mNow && mNow < mAiring.start + mAiring.runtime)
				messageTemplate = getString(R.string.current_program_facebook_message);
			else
				messageTemplate = getString(R.string.next_program_facebook_message);
			String message = String.format(messageTemplate, title, channel, date, time);
			postParams.putString("message", message);
			((PopupActivity) getActivity()).publishFacebookStory(postParams);
			bundle.putString("nom_programme",mAiring.title);
			CapptainAgent.getInstance(getActivity()).sendEvent(getResources().getString(R.string.event_facebook),bundle);
		} else {
			bundle.putBoolean("non_connect_facebook", false);
			final Intent intent = new Intent(getActivity(), FacebookLoginPopupActivity.class);
			startActivityForResult(intent, REQUEST_FACEBOOK_LOGIN);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Sharing is retried only for the login request and only when the login reports RESULT_FIRST_USER.
		switch(requestCode) {
		case REQUEST_FACEBOOK_LOGIN :
			// connexion Facebook reussie
			if (resultCode == Activity.RESULT_FIRST_USER)
				shareWithFacebook();
			break;
		}
	}

}
