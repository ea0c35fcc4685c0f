package com.velnemex.telestar.ui.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velnemex.telestar.R;
import com.velnemex.telestar.model.Callbacks;
import com.velnemex.telestar.model.TVProgram;
import com.velnemex.telestar.model.TVProgramAiring;
import com.velnemex.telestar.model.TVProgramAiringExtended;
import com.velnemex.telestar.ui.core.FontManager;
import com.velnemex.telestar.ui.popups.LiveTweetPopupActivity;
import com.velnemex.telestar.ui.popups.TwitterPopupMessage;
import com.velnemex.telestar.util.FavoritesHelper;
import com.velnemex.telestar.util.TimeHelper;
import com.velnemex.telestar.util.TwitterHelper;
import com.velnemex.util.DrawableHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;

/**
 * Shows one programme airing as a cell: a preview image with a category placeholder and a delayed
 * spinner, a title, the channel logo, and an optional footer and header. createInstance inflates
 * the tablet or phone layout, big or normal, and fixes the display options and fonts.
 * setProgramAiring then fills every child from the airing, or clears them on null. dateToDisplay
 * and showRatingsIfAvailable read mAiring, so setProgramAiring must set it before calling them. A
 * click on the Twitter header fetches the programme and opens a popup on the handler's thread.
 */
public class ProgramCellView extends FrameLayout {

	public enum Options {
		DISPLAY_FOOTER_TYPE, 
		DISPLAY_FOOTER_DATE, 
		DISPLAY_FOOTER_CHANNEL_AND_TIME,
		DISPLAY_HEADER_TWITTER, 
		DISPLAY_HEADER_TTT
	};

	private static final String TAG = ProgramCellView.class.getSimpleName();

	private TVProgramAiring mAiring;
	private Context mContext;

	final Handler mHandler = new Handler();

	/**
	 * Options chosen at creation decide which footer and header parts setProgramAiring shows;
	 * never null after createInstance.
	 */
	private EnumSet<Options> displayOptions;

	private Object mImageUpdateID;

	/**
	 * Shared between the 500 ms spinner check and the image update listener, so the spinner
	 * appears only if no image arrived in time.
	 */
	private boolean imageLoaded;

	public ProgramCellView(Context context) {
		super(context);
	}

	public ProgramCellView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ProgramCellView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The view is only fully usable when built here, because mContext and displayOptions are set
	 * only here. A null option set becomes an empty one, which hides every optional footer and
	 * header.
	 */
	public static ProgramCellView createInstance(Context context, boolean big, EnumSet<Options> displayOptions) {
		boolean isTablet = context.getResources().getBoolean(R.bool.is_tablet);

		int layoutId;
		if (isTablet) {
			if (big) {
				layoutId = R.layout.view_program_tablet_big;
			} else {
				layoutId = R.layout.view_program_tablet;
			}
		} else {
			if (big) {
				layoutId = R.layout.view_program_phone_big;
			} else {
				layoutId = R.layout.view_program_phone;
			}
		}		

		ProgramCellView view = (ProgramCellView) LayoutInflater.from(context).inflate(layoutId, null);		
		view.mContext = context;

		if (displayOptions != null) {
			view.displayOptions = displayOptions;
		}
		else {
			view.displayOptions = EnumSet.noneOf(Options.class);
		}

		if(isTablet) {
			FontManager.getInstance().setFont(view, R.id.textViewTitle,     2);
			FontManager.getInstance().setFont(view, R.id.textViewSubTitle,  0);
		} else {
			FontManager.getInstance().setFont(view, R.id.textViewTitle,     3);
		}

		FontManager.getInstance().setFont(view, R.id.textViewChannelZapCode,    0);
		FontManager.getInstance().setFont(view, R.id.textViewTime,              0);
		FontManager.getInstance().setFont(view, R.id.cartouche_bas_texte,       0);

		return view;
	}

	@SuppressLint("SimpleDateFormat")
	public void setProgramAiring(final TVProgramAiring airing) {

		// Returns only when both airings are non-null and equal. A null airing always runs, to
		// clear the cell.
		if (!(mAiring == null || airing == null || !mAiring.equals(airing))) { return; }

		final TVArtworkImageView preview = (TVArtworkImageView) findViewById(R.id.imageViewPreview);
		// Below Honeycomb the preview artwork is loaded at half scale, otherwise at full scale.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			preview.setArtworkScale(0.5f);
		else
			preview.setArtworkScale(1.0f);
		mAiring = airing;

		mImageUpdateID = null;

		boolean isTablet = mContext.getResources().getBoolean(R.bool.is_tablet);

		final ProgressBar progress = (ProgressBar) findViewById(R.id.progressBar);
		TextView textViewTitle = (TextView) findViewById(R.id.textViewTitle);
		TextView textViewSubTitle = (TextView) findViewById(R.id.textViewSubTitle);
		TextView textViewChannelZapCode = (TextView) findViewById(R.id.textViewChannelZapCode);
		TextView textViewTime = (TextView) findViewById(R.id.textViewTime);

		ImageView cartouche_bas_rating_image = (ImageView) findViewById(R.id.cartouche_bas_rating_image);
		View twitter_cartouche_bas = findViewById(R.id.twitter_cartouche_bas);
		ImageView cartouche_bas_image = (ImageView) findViewById(R.id.cartouche_bas_image);
		TextView cartouche_bas_text = (TextView) findViewById(R.id.cartouche_bas_texte);
		LogoView logo = (LogoView) findViewById(R.id.logoView);
		ImageView imageVideoAvailable = (ImageView) findViewById(R.id.imageVideoAvailable);

		BitmapDrawable NoDataImage;
		
		// Starts from the generic placeholder; the switch swaps in a category-specific image, and
		// category ids not listed keep the generic one.
		NoDataImage = (BitmapDrawable) getResources().getDrawable(R.drawable.no_data_img);
		
		if(airing != null && airing.type != null) {
			switch(airing.type.categoryId) {
			case 3: NoDataImage = (BitmapDrawable) getResources().getDrawable(R.drawable.no_data_img_serie);					break;
			case 1: NoDataImage = (BitmapDrawable) getResources().getDrawable(R.drawable.no_data_img_film);					break;
			case 13: NoDataImage = (BitmapDrawable) getResources().getDrawable(R.drawable.no_data_img_musique);					break;
			case 5: NoDataImage = (BitmapDrawable) getResources().getDrawable(R.drawable.no_data_img_culture);					break;
			case 12 : NoDataImage = (BitmapDrawable) getResources().getDrawable(R.drawable.no_data_img_jeu);					break;
			case 11 : NoDataImage = (BitmapDrawable) getResources().getDrawable(R.drawable.no_data_img_jeunesse);					break;
			case 10 : NoDataImage = (BitmapDrawable) getResources().getDrawable(R.drawable.no_data_img_magazine);					break;
			case 14: NoDataImage = (BitmapDrawable) getResources().getDrawable(R.drawable.no_data_img_divertissement);					break;
			case 21 : NoDataImage = (BitmapDrawable) getResources().getDrawable(R.drawable.no_data_img_information);					break;
			case 19: NoDataImage = (BitmapDrawable) getResources().getDrawable(R.drawable.no_data_img_sport);					break;
			} 

			preview.setImageDrawable(NoDataImage);		

			twitter_cartouche_bas.setVisibility(View.GONE);

			imageLoaded = false;
			// The spinner is shown only if no image update has come within 500 ms, so fast loads
			// do not flash it.
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {

					if(imageLoaded == false)
						progress.setVisibility(VISIBLE);						
				}
			}, 500);

			preview.setArtwork(airing.preview, NoDataImage.getBitmap());
			// Any image update, even a null one, marks the image loaded and hides the spinner.
			preview.setOnUpdateListener(new TVArtworkImageView.OnUpdateListener() {
				@Override
				public void onImageUpdated(Bitmap image) {
					imageLoaded = true;
					progress.setVisibility(GONE);
				}
			});		

			if(isTablet)
				textViewTitle.setText(airing.title);
			else
				textViewTitle.setText(airing.title.toUpperCase());

			if(airing.isVideoAvailable) {
				imageVideoAvailable.setVisibility(View.VISIBLE);
			} else {
				imageVideoAvailable.setVisibility(View.GONE);
			}

			logo.setChannel(airing.channel);

			if (displayOptions.contains(Options.DISPLAY_FOOTER_CHANNEL_AND_TIME)) {
				textViewChannelZapCode.setVisibility(VISIBLE);
				if (airing.channel != null) {
					textViewChannelZapCode.setText(airing.channel.zapCode + "");
				} else {
					textViewChannelZapCode.setText("");
				}

				// Coloring fav and non fav channels zap code.
				if(airing.channel != null && FavoritesHelper.isChannelFavorite(mContext, String.valueOf(airing.channel.channelId))) {
					textViewChannelZapCode.setTextColor(Color.YELLOW);						
				} else {
					textViewChannelZapCode.setTextColor(Color.WHITE);	
				}

				textViewTime.setVisibility(VISIBLE);
				textViewTime.setText(dateToDisplay());		

			} else {
				textViewChannelZapCode.setVisibility(GONE);
				textViewTime.setVisibility(GONE);
			}
			
			// Some layouts have no subtitle view, so findViewById returns null and this part is
			// skipped.
			if(textViewSubTitle != null) {					
				
				// Subtitle precedence: the type's short name, then the start date as the full
				// weekday and day/month, else empty.
				if (displayOptions.contains(Options.DISPLAY_FOOTER_TYPE) && airing.type != null && airing.type.getShortName() != null) {
					textViewSubTitle.setText(airing.type.getShortName().toUpperCase());
				} else if (displayOptions.contains(Options.DISPLAY_FOOTER_DATE)) {						
					SimpleDateFormat formatter = new SimpleDateFormat("EEEE d/M");
					// start is in seconds, so it is multiplied by 1000 for Date's milliseconds.
					textViewSubTitle.setText((formatter.format(new Date(mAiring.start * 1000))).toUpperCase());
				} else {
					textViewSubTitle.setText("");
				}
			}
			
			if (displayOptions.contains(Options.DISPLAY_HEADER_TTT)) {
				showRatingsIfAvailable(cartouche_bas_rating_image);
			} else if (displayOptions.contains(Options.DISPLAY_HEADER_TWITTER)) {
				cartouche_bas_rating_image.setVisibility(GONE);			
				// Only extended airings carry buzz text, so for a plain airing both header parts
				// stay hidden.
				if (airing instanceof TVProgramAiringExtended) {

					cartouche_bas_image.setImageDrawable(DrawableHelper.getInstance().getDrawableResource(
							mContext, R.drawable.pg_box_twitter));
					cartouche_bas_text.setText(((TVProgramAiringExtended) airing).getBuzzTwitterString());
					twitter_cartouche_bas.setVisibility(VISIBLE);

					twitter_cartouche_bas.setOnClickListener(new OnClickListener() {						
						@Override
						public void onClick(View view) {							
							// The programme is fetched through a callback. A null programme does
							// nothing, and otherwise the rest runs through mHandler on the thread
							// that built the view, before any activity is started.
							mAiring.program(new Callbacks.ProgramCallback() {									
								@Override
								public void run(TVProgram program) {
									if(program != null) {											
										final TVProgram mProgram = program;
										mHandler.post(new Runnable() {												
											@Override
											public void run() {											
												// If the airing has started, the live tweet popup
												// opens with the programme's Twitter tags. Otherwise
												// the message popup opens once the Twitter account
												// callback returns; isConnected is not checked.
												if(mAiring.start <= TimeHelper.now()) {														
													ArrayList<String> tagsTwitter = (ArrayList<String>) mProgram.twitterTags;
													Intent intent = new Intent(getContext(), LiveTweetPopupActivity.class);
													intent.putExtra("extraProgramAiring", mAiring);
													intent.putStringArrayListExtra("twitterTags", tagsTwitter);
													getContext().startActivity(intent);
												} else {								
													TwitterHelper.getInstance().getTwitterAccount(new Callbacks.TwitterAccountCallback() {															
														@Override
														public void run(boolean isConnected) {
															Intent intent = new Intent(getContext(), TwitterPopupMessage.class);
															intent.putExtra("extraProgramAiring", mAiring);
															getContext().startActivity(intent);												
														}
													});
												}
											}
										});								
									}
								}
							});
						}
					});	
				}	
			} else {
				twitter_cartouche_bas.setVisibility(View.GONE);				
				cartouche_bas_rating_image.setVisibility(GONE);			
			}

		} else {
			// With no airing, every part is emptied or hidden. The spinner is made INVISIBLE, so
			// it keeps its space.
			preview.setImageDrawable(DrawableHelper.getInstance().getDrawableResource(mContext, R.drawable.no_data_img));
			progress.setVisibility(INVISIBLE);
			textViewTitle.setText("");
			if(textViewSubTitle != null)
				textViewSubTitle.setText("");
			logo.setChannel(null);
			textViewChannelZapCode.setVisibility(View.GONE);
			textViewTime.setVisibility(View.GONE);
			twitter_cartouche_bas.setVisibility(View.GONE);
			cartouche_bas_rating_image.setVisibility(GONE);			
		}
	}
	
	/**
	 * Maps one, two or three stars to the matching box image and shows it. Any other rating hides
	 * the given view.
	 */
	private void showRatingsIfAvailable(ImageView cartouche) {
						
		BitmapDrawable ratingDrawable = null;
		
		switch(mAiring.editorialRating) {
		case OneStar:         
			ratingDrawable = (BitmapDrawable) DrawableHelper.getInstance().getDrawableResource(mContext, R.drawable.pg_box_t);	   
			break;
		case TwoStars:
			ratingDrawable = (BitmapDrawable) DrawableHelper.getInstance().getDrawableResource(mContext, R.drawable.pg_box_tt);   
			break;
		case ThreeStars: 
			ratingDrawable = (BitmapDrawable) DrawableHelper.getInstance().getDrawableResource(mContext, R.drawable.pg_box_ttt);   	
			break;
			default: 
				break;
		}
		
		if(ratingDrawable != null) {			
			cartouche.setImageDrawable(ratingDrawable);
			cartouche.setVisibility(View.VISIBLE);
		} else {
			cartouche.setVisibility(GONE);
		}	
	}

	/**
	 * Builds the time text from start and runtime in seconds. Example: start 10000, runtime 7200
	 * and now 11000 is in progress, 1000 s elapsed, so 1000/60 = 16 minutes with time_for. At now
	 * 15000 it is 5000 s in, over 3600, so 5000/3600 = 1 hour with time_more_than. After 17200 it
	 * is past. An hour or more before start, it uses the today or next format.
	 */
	private String dateToDisplay() {		
		long now = TimeHelper.now();
		String text;
		if ((mAiring.start + mAiring.runtime) < now) {
			// diffusion passée.
			SimpleDateFormat formatter;
			// A past airing that began today uses the today format; earlier ones use the general
			// past format.
			if(mAiring.start >= TimeHelper.startOfDay(now)) {
				formatter = new SimpleDateFormat(getResources().getString(R.string.time_today_past_at));
			} else {
				formatter = new SimpleDateFormat(getResources().getString(R.string.time_past_at));
			}
			text = String.format("%s", formatter.format(new Date(mAiring.start * 1000)));
		} else if (now >= mAiring.start && now <= (mAiring.start + mAiring.runtime)) {
			// On est dedans, on affiche le temps passé
			if((now - mAiring.start) > (3600L))
				text = String.format(getResources().getString(R.string.time_more_than), (now - mAiring.start) / (3600L));
			else
				text = String.format(getResources().getString(R.string.time_for), (now - mAiring.start) / (60L));
		} else if ((mAiring.start - now) < (3600L)) {
			// Reached only when the airing starts later, within the hour. Example: 500 s before
			// start gives 500/60 = 8 minutes with time_soon, and under 60 s shows time_now.
			if(mAiring.start - now < 60L) {
				text = getResources().getString(R.string.time_now);
			} else {				
				text = String.format(getResources().getString(R.string.time_soon), (mAiring.start - now) / (60L));
			}
		} else {
			// diffusion future
			SimpleDateFormat formatter;
			// A future start before the end of today uses the today format, and later days use the
			// next format.
			if(mAiring.start <= TimeHelper.endOfDay(now)) {
				formatter = new SimpleDateFormat(getResources().getString(R.string.time_today_at));
			} else {
				formatter = new SimpleDateFormat(getResources().getString(R.string.time_next_at));
			}
			text = String.format("%s", formatter.format(new Date(mAiring.start * 1000)));
		}

		return text;
	}

	/**
	 * Passes temporary detach on to the preview and the logo; the logo in turn passes it to its
	 * own image.
	 */
	@Override
	public void onStartTemporaryDetach() {
		super.onStartTemporaryDetach();

		TVArtworkImageView preview = (TVArtworkImageView) findViewById(R.id.imageViewPreview);
		preview.onStartTemporaryDetach();

		LogoView logo = (LogoView) findViewById(R.id.logoView);
		logo.onStartTemporaryDetach();
	}

}
