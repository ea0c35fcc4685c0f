/*
 * Shows a TV series detail popup for a TVSeries passed as a serializable extra: it fills the text
 * fields, sizes a 16:9 preview for the poster, and drives a bottom button bar whose visibility
 * bits grow as data arrives. onCreate starts three asynchronous requests: artworks, then videos
 * chained inside the artworks callback, and airings on the active lineup, which leads to one more
 * request for the next airing's program. Results are kept in mArtworks, mVideos and mNextAiring,
 * and the callbacks change views only through runOnUiThread. Bar buttons open episodes, media
 * gallery, sharing, mail or web links, and the mail body is HTML built from the series fields and
 * mNextAiring.
 */
package com.velnemex.telestar.ui.screens.tvshow;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.velnemex.telestar.R;
import com.velnemex.telestar.model.Callbacks;
import com.velnemex.telestar.model.TVArtwork;
import com.velnemex.telestar.model.TVChannelLineup;
import com.velnemex.telestar.model.TVProgramAiring;
import com.velnemex.telestar.model.TVProgramVideo;
import com.velnemex.telestar.model.TVSeries;
import com.velnemex.telestar.model.TVSeriesAiring;
import com.velnemex.telestar.ui.components.LogoView;
import com.velnemex.telestar.ui.components.TVArtworkImageView;
import com.velnemex.telestar.ui.core.BottomButtonBarHelper;
import com.velnemex.telestar.ui.core.FontManager;
import com.velnemex.telestar.ui.core.PopupActivity;
import com.velnemex.telestar.ui.popups.FacebookLoginPopupActivity;
import com.velnemex.telestar.ui.popups.LiveTweetPopupActivity;
import com.velnemex.telestar.ui.popups.MediaGalerieActivity;
import com.velnemex.telestar.ui.popups.ProgramDetailsPopupActivity;
import com.velnemex.telestar.util.MailHelper;
import com.velnemex.telestar.util.TimeHelper;
import com.facebook.Session;
import com.ubikod.capptain.android.sdk.CapptainAgent;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TVShowDetailsPopupActivity extends PopupActivity
		implements BottomButtonBarHelper.OnBottomButtonClickedListener {

	private static final String TAG = "TVShowDetailsPopupActivity";

	/**
	 * Intent key for the serialized TVSeries. Other screens are given the series under the literal
	 * "extraSerie", which equals this value.
	 */
	public static final String EXTRA_SERIE = "extraSerie";

	/**
	 * Request code that onActivityResult matches to resume sharing after the login popup returns.
	 */
	private static final int REQUEST_FACEBOOK_LOGIN = 1;

	private BottomButtonBarHelper mBottomButtonBarHelper;

	private TVSeries mSerie;

	/**
	 * Set by the videos callback. It stays null until that callback runs, or if the callback
	 * delivers null.
	 */
	private List<TVProgramVideo> mVideos;

	/**
	 * Set by the artworks callback. It stays null until that callback runs, or if the callback
	 * delivers null.
	 */
	private List<TVArtwork> mArtworks;
	
	/**
	 * Program of the soonest upcoming airing, set by the airing callback. getHtmlNextAiring reads
	 * it, so a mail sent before it arrives has no next-airing section.
	 */
	private TVProgramAiring mNextAiring;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The result is set before anything else, so any later finish(), including the close
		// button, reports RESULT_OK.
		setResult(Activity.RESULT_OK);

		setContentView(R.layout.activity_tvshow_details);

		mBottomButtonBarHelper = new BottomButtonBarHelper(
				(ViewGroup) findViewById(R.id.root));

		mBottomButtonBarHelper.setOnBottomButtonClickedListener(this);

		final Intent intent = getIntent();

		mSerie = (TVSeries) intent.getSerializableExtra(EXTRA_SERIE);

		Log.d(TAG, "called with serie: " + mSerie);
		
		final TVArtworkImageView previewImageView = (TVArtworkImageView) findViewById(R.id.imageViewPreview);
		final FrameLayout previewImageContainerView = (FrameLayout) findViewById(R.id.imageViewPreviewContainer);

		// The container's width is known only after layout, so the preview height is computed in a
		// global layout callback.
		previewImageContainerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				// The listener removes itself on its first call, so the height is set once.
				// Otherwise every layout pass, including the one caused by setLayoutParams below,
				// would run it again.
				previewImageContainerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

				int width = previewImageContainerView.getWidth();
				// Keeps a 16:9 ratio using integer division, e.g. a width of 1080 gives 1080 * 9 /
				// 16 = 607.
				int height = width * 9 / 16;
				ViewGroup.LayoutParams params = previewImageContainerView.getLayoutParams();
				params.height = height;
				previewImageContainerView.setLayoutParams(params);

				// The artwork is loaded in a posted runnable, so it runs after the resized
				// container has been applied.
				previewImageView.post(new Runnable() {
					@Override
					public void run() {
						// The listener is registered before setArtwork, so the first image update,
						// whether the poster or the no_data_img fallback, hides the preview
						// spinner.
						previewImageView.setOnUpdateListener(new TVArtworkImageView.OnUpdateListener() {
							@Override
							public void onImageUpdated(Bitmap image) {
								findViewById(R.id.progressBarPreview).setVisibility(View.GONE);
							}
						});

						previewImageView.setArtwork(mSerie.poster, R.drawable.no_data_img);
					}
				});
			}
		});

		// These base bits are always set. The checks below add one more bit for each link that is
		// non-null.
		int visibility = 0x20 | 0x40 | 0x80 | 0x20000;

		if (mSerie.wikipediaLink != null) {
			visibility = visibility | 0x10000;
		}

		if (mSerie.facebookLink != null) {
			visibility = visibility | 0x8000;
		}

		if (mSerie.officialLink != null) {
			visibility = visibility | 0x400;
		}

		// The bar's spinner stays visible until the videos callback finishes, which comes only
		// after the artworks callback because the two requests are chained.
		mBottomButtonBarHelper.setButtonBarProgressVisible(true);
		mBottomButtonBarHelper.setButtonBarButtonsVisibility(visibility);

		mSerie.artworks(new Callbacks.ArtworksCallback() {
			@Override
			public void run(List<TVArtwork> artworks) {
				mArtworks = artworks;

				if (artworks != null) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// ORs with the bar's current value rather than with the local
							// visibility, so bits added by other callbacks are kept.
							mBottomButtonBarHelper.setButtonBarButtonsVisibility(mBottomButtonBarHelper.getButtonBarButtonsVisibility()
									| 0x100);
						}
					});
				}

				// The videos request starts only inside the artworks callback, whatever artworks
				// returned, so the bar's spinner is hidden at the end of the whole chain.
				mSerie.videos(new Callbacks.VideosCallback() {
					@Override
					public void run(List<TVProgramVideo> videos) {
						mVideos = videos;

						if (videos != null) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mBottomButtonBarHelper.setButtonBarButtonsVisibility(mBottomButtonBarHelper.getButtonBarButtonsVisibility()
											| 0x200);
								}
							});
						}

						// Runs whether videos is null or not, so the bar's spinner is always
						// hidden once the chain ends.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mBottomButtonBarHelper.setButtonBarProgressVisible(false);
							}
						});
					}
				});
			}
		});

		FontManager.getInstance().setFont(this, R.id.textViewTitle, 3);
		FontManager.getInstance().setFont(this, R.id.textViewTitleBar, 3);
		FontManager.getInstance().setFont(this, R.id.textViewGenreTitle, 3);
		FontManager.getInstance().setFont(this, R.id.textViewGenre, 2);
		FontManager.getInstance().setFont(this, R.id.textViewCountryTitle, 3);
		FontManager.getInstance().setFont(this, R.id.textViewCountry, 2);
		FontManager.getInstance().setFont(this, R.id.textViewFormatTitle, 3);
		FontManager.getInstance().setFont(this, R.id.textViewFormat, 2);
		FontManager.getInstance().setFont(this, R.id.textViewCreationTitle, 3);
		FontManager.getInstance().setFont(this, R.id.textViewCreation, 2);
		FontManager.getInstance().setFont(this, R.id.textViewSummaryTitle, 3);
		FontManager.getInstance().setFont(this, R.id.textViewSummary, 2);

		TextView textViewTitle = (TextView) findViewById(R.id.textViewTitle);
		// toUpperCase() uses the default locale.
		textViewTitle.setText(mSerie.title.toUpperCase());

		TextView textViewTitleBar = (TextView) findViewById(R.id.textViewTitleBar);
		textViewTitleBar.setText(mSerie.title.toUpperCase());
		
		TextView textViewGenre = (TextView) findViewById(R.id.textViewGenre);
		textViewGenre.setText(mSerie.type.getFullName());

		TextView textViewCountry = (TextView) findViewById(R.id.textViewCountry);
		// Joins the countries with ", ", e.g. ["France", "Belgique"] gives "France, Belgique". A
		// null or empty list leaves the text empty.
		String pays = new String();
		if (mSerie.countries != null && mSerie.countries.size() > 0) {
			int i;
			// The loop stops one element early so the last country is added after it without a
			// trailing separator. i is declared outside the loop so that index is still available.
			for (i = 0; i < mSerie.countries.size() -1; i++) {
				pays = pays + mSerie.countries.get(i) + ", ";
			}
			pays = pays + mSerie.countries.get(i);
		}
		textViewCountry.setText(pays);

		TextView textViewFormat = (TextView) findViewById(R.id.textViewFormat);
		textViewFormat.setText(getString(R.string.tvshow_details_format_format, mSerie.runtime));
		
		TextView textViewCreation = (TextView) findViewById(R.id.textViewCreation);
		// Concatenating with "" turns the int year into text. A year of 0 is shown as "0".
		textViewCreation.setText("" + mSerie.startYear);

		TextView textViewSummary = (TextView) findViewById(R.id.textViewSummary);
		textViewSummary.setText(mSerie.summary);

		ImageButton imageButtonClose = (ImageButton) findViewById(R.id.imageButtonClose);
		imageButtonClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Starting state of the next-airing area: spinner shown, and both the no-airing text and
		// the date layout hidden until the airings callback decides which one to show.
		findViewById(R.id.progressBarNextAiring).setVisibility(View.VISIBLE);
		findViewById(R.id.textViewNoNextAiring).setVisibility(View.GONE);
		findViewById(R.id.layoutNextAiringDate).setVisibility(View.GONE);

		FontManager.getInstance().setFont(this, R.id.textViewNoNextAiring, 3);
		FontManager.getInstance().setFont(this, R.id.textViewNextAiringTitle, 3);
		FontManager.getInstance().setFont(this, R.id.textViewNextAiring, 3);

		// Asks for airings on the currently active channel lineup. A null or empty list is handled
		// the same way as a list with no future airing.
		mSerie.airings(TVChannelLineup.activeInstance(), new Callbacks.SeriesAiringsCallback() {
			@Override
			public void run(List<TVSeriesAiring> airings) {
				if (airings == null || airings.size() <= 0) {

					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							findViewById(R.id.progressBarNextAiring).setVisibility(View.GONE);
							findViewById(R.id.textViewNoNextAiring).setVisibility(View.VISIBLE);

							Button buttonNextAiring = (Button) findViewById(R.id.buttonNextAiring);
							buttonNextAiring.setEnabled(false);

						}
					});
				} else {

					// pick the earliest airing still to come
					long tmpDate = Long.MAX_VALUE;
					TVSeriesAiring serieAiring = null;

					for (TVSeriesAiring airing : airings) {
						// Keeps the earliest start strictly after now, so an airing starting this
						// very second is skipped. If every start is in the past, serieAiring stays
						// null and the "no next airing" text is shown.
						if (airing.start < tmpDate && airing.start > TimeHelper.now()) {
							serieAiring = airing;
							tmpDate = airing.start;
						}
					}

					// A future airing was found, so a second request loads its program airing
					// before the area is filled in.
					if (serieAiring != null) {

						// Final copy so the nested callbacks can capture the chosen airing.
						final TVSeriesAiring serieAiring2 = serieAiring;
						serieAiring.airing(new Callbacks.AiringCallback() {
							@Override
							public void run(final TVProgramAiring programAiring) {
								// Stored before the UI update so the mail body can include this
								// airing.
								mNextAiring = programAiring;

								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										findViewById(R.id.progressBarNextAiring).setVisibility(View.GONE);
										findViewById(R.id.layoutNextAiringDate).setVisibility(View.VISIBLE);

										// affectation du texte et de la date
										TextView textViewNextAiring = (TextView) findViewById(R.id.textViewNextAiring);

										// start is in seconds. Multiplying by 1000L, a long, gives
										// the milliseconds that Date expects.
										Date date = new Date(serieAiring2.start * 1000L);

										// Compares day starts: an airing later the same day uses
										// the "today" formats, and any later day uses the dated
										// formats.
										if (TimeHelper.startOfDay(serieAiring2.start) == TimeHelper.startOfDay(TimeHelper.now())) {

											SimpleDateFormat boldSummaryDetailsFormat = new SimpleDateFormat(getString(R.string.tvshow_details_next_airing_today_date_format));

											// With mIsTablet set, the text also includes season
											// and episode. Otherwise the short format shows only
											// the formatted time.
											if (mIsTablet) {
												textViewNextAiring
														.setText(getString(R.string.tvshow_details_next_airing_today_format,
																serieAiring2.season,
																serieAiring2.episode,
																boldSummaryDetailsFormat.format(date)));
											} else {
												textViewNextAiring
														.setText(getString(R.string.tvshow_details_next_airing_today_short_format,
																boldSummaryDetailsFormat.format(date)));
											}

										} else {

											SimpleDateFormat boldSummaryDetailsFormat = new SimpleDateFormat(getString(R.string.tvshow_details_next_airing_date_format));

											if (mIsTablet) {
												textViewNextAiring.setText(getString(R.string.tvshow_details_next_airing_format,
														serieAiring2.season,
														serieAiring2.episode,
														boldSummaryDetailsFormat.format(date)));

											} else {
												textViewNextAiring.setText(getString(R.string.tvshow_details_next_airing_short_format,
														boldSummaryDetailsFormat.format(date)));
											}
										}

										// affectation du logo de la chaine
										LogoView logoView = (LogoView) findViewById(R.id.logoView);
										// Shows the logo of the channel that carries this airing.
										logoView.setChannel(serieAiring2.channel);

										Button buttonNextAiring = (Button) findViewById(R.id.buttonNextAiring);
										buttonNextAiring.setEnabled(true);
										// The button opens the program details of the airing that
										// was loaded, after logging an analytics event with the
										// series genre and title.
										buttonNextAiring.setOnClickListener(new View.OnClickListener() {

											@Override
											public void onClick(View v) {
												final Bundle params = new Bundle();
												params.putString("nom_genre", mSerie.type.getFullName());
												params.putString("nomserie", mSerie.title);
												CapptainAgent.getInstance(TVShowDetailsPopupActivity.this).sendEvent(getResources().getString(R.string.event_serie_rediff), params);

												Intent intent = new Intent(
														TVShowDetailsPopupActivity.this,
														ProgramDetailsPopupActivity.class);
												intent.putExtra(
														"extraProgramAiring",
														programAiring);

												startActivity(intent);
											}
										});

									}
								});
							}
						});

					} else {

						// Every airing started at or before now, so the area shows the same
						// no-airing state as an empty list.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								findViewById(R.id.progressBarNextAiring).setVisibility(View.GONE);
								findViewById(R.id.textViewNoNextAiring).setVisibility(View.VISIBLE);

								Button buttonNextAiring = (Button) findViewById(R.id.buttonNextAiring);
								buttonNextAiring.setEnabled(false);

							}
						});
					}

				}
			}
		});

	}
	
	@Override
	public void onResume() {

		super.onResume();

		Intent intent = getIntent();

		// Reads the series again from the same extra on each resume, replacing the value onCreate
		// loaded. It then reports the screen to the analytics agent with the genre and title.
		mSerie = (TVSeries) intent.getSerializableExtra(EXTRA_SERIE);
		
		final Bundle params = new Bundle();
		params.putString("nom_genre", mSerie.type.getFullName());
		params.putString("nomserie", mSerie.title);
		CapptainAgent.getInstance(TVShowDetailsPopupActivity.this).startActivity(TVShowDetailsPopupActivity.this, getResources().getString(R.string.popup_serie), params);

	}

	@Override
	public void onBottomButtonClicked(View v) {
		final Bundle params = new Bundle();
		switch (v.getId()) {
		case R.id.buttonEpisodes:
			params.putString("nom_genre", mSerie.type.getFullName());
			params.putString("nomserie", mSerie.title);
			CapptainAgent.getInstance(this).sendEvent(getResources().getString(R.string.event_serie_saisons), params);

			Intent intent = new Intent(this, TVShowEpisodesPopupActivity.class);
			intent.putExtra("extraSerie", mSerie);
			startActivity(intent);
			break;

		case R.id.buttonFacebook:
			params.putString("nom_genre", mSerie.type.getFullName());
			params.putString("nomserie", mSerie.title);
			CapptainAgent.getInstance(this).sendEvent(getResources().getString(R.string.event_serie_facebook), params);

			shareWithFacebook();
			break;

		case R.id.buttonTwitter:
			shareWithTwitter();
			break;

		case R.id.buttonMail:
			params.putString("nom_genre", mSerie.type.getFullName());
			params.putString("nomserie", mSerie.title);
			CapptainAgent.getInstance(this).sendEvent(getResources().getString(R.string.event_series_courriel), params);

			sendEmail();
			break;

		case R.id.buttonPhotos:
			Intent intent3 = new Intent(this, MediaGalerieActivity.class);
			intent3.putExtra("extraSerie", mSerie);
			// mArtworks is null until the artworks callback returns a list, and the photos bit is
			// added only when that list is non-null.
			intent3.putExtra("extraMediaList", (Serializable)mArtworks);
			startActivity(intent3);
			break;

		case R.id.buttonVideos:

			Intent intent2 = new Intent(this, MediaGalerieActivity.class);
			// mVideos is null until the videos callback returns a list, and the videos bit is
			// added only when that list is non-null.
			intent2.putExtra("extraMediaList", (Serializable)mVideos);
			intent2.putExtra("extraSerie", mSerie);
			startActivity(intent2);
			break;

		case R.id.buttonNet:
			params.putString("nom_genre", mSerie.type.getFullName());
			params.putString("nomserie", mSerie.title);
			CapptainAgent.getInstance(TVShowDetailsPopupActivity.this).startActivity(TVShowDetailsPopupActivity.this, getResources().getString(R.string.event_link_net), params);
			// toString() needs officialLink to be non-null. onCreate adds a visibility bit only
			// when it is.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mSerie.officialLink.toString())));
			break;
		case R.id.buttonFacebookLink:
			params.putString("nom_genre", mSerie.type.getFullName());
			params.putString("nomserie", mSerie.title);
			CapptainAgent.getInstance(TVShowDetailsPopupActivity.this).startActivity(TVShowDetailsPopupActivity.this, getResources().getString(R.string.event_series_linkfacebook), params);
			// toString() needs facebookLink to be non-null when this button is clicked.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mSerie.facebookLink.toString())));
			break;
		case R.id.buttonWikipediaLink:
			params.putString("nom_genre", mSerie.type.getFullName());
			params.putString("nomserie", mSerie.title);
			CapptainAgent.getInstance(TVShowDetailsPopupActivity.this).startActivity(TVShowDetailsPopupActivity.this, getResources().getString(R.string.event_series_wiki), params);
			// toString() needs wikipediaLink to be non-null when this button is clicked.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mSerie.wikipediaLink.toString())));
			break;


		}
	}

	/**
	 * Sharing needs an open session. Without one, the login popup is started for a result, and
	 * onActivityResult calls this method again, which then takes the publishing branch.
	 */
	private void shareWithFacebook() {

		Session session = Session.getActiveSession();

		if (session == null || !session.isOpened()) {
			Intent intent = new Intent(this, FacebookLoginPopupActivity.class);
			startActivityForResult(intent, REQUEST_FACEBOOK_LOGIN);
		} else {
			Bundle params = new Bundle();

			String name = mSerie.title;

			String str = getString(R.string.serie_facebook_message);
			// The message resource is formatted with the series title as its argument.
			String message = String.format(str, name);
			params.putString("message", message);

			publishFacebookStory(params);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only REQUEST_FACEBOOK_LOGIN is handled. Results for other request codes are ignored
		// here.
		switch (requestCode) {
		case REQUEST_FACEBOOK_LOGIN:
			// Only RESULT_FIRST_USER retries sharing. The login popup answers it on success, not
			// Activity.RESULT_OK.
			if (resultCode == Activity.RESULT_FIRST_USER) {
				shareWithFacebook();
			}
			break;
		}
	}

	private void shareWithTwitter() {
		// The cast needs twitterTags to be an ArrayList at runtime, because
		// putStringArrayListExtra takes that type.
		ArrayList<String> tags = (ArrayList<String>) mSerie.twitterTags;

		Intent intent = new Intent(this, LiveTweetPopupActivity.class);
		intent.putExtra("extraSerie", mSerie);
		intent.putStringArrayListExtra("twitterTags", tags);

		startActivity(intent);

	}

	private void sendEmail() {

		Intent email = new Intent(Intent.ACTION_SEND);
		email.setType("text/html");

		// The subject resource is formatted with the series title.
		String title = String.format(getString(R.string.mail_tvshow_subject), mSerie.title);
		Spanned body = getHtmlBody();

		Bitmap memoryImage = null;
		// The poster is attached only when the series has one. The cast needs the preview view to
		// hold a BitmapDrawable at that moment.
		if (mSerie.poster != null) {
			TVArtworkImageView previewImageView = (TVArtworkImageView) findViewById(R.id.imageViewPreview);
			BitmapDrawable previewDrawable = (BitmapDrawable) previewImageView.getDrawable();
			memoryImage = previewDrawable.getBitmap();
		}

		MailHelper.sendMail(this, title, body, memoryImage);
	}

	private Spanned getHtmlBody() {
		// Html.fromHtml follows HTML whitespace rules, so the "\n" separators show up as spaces.
		// The <p> tags in each part are what split the sections.
		return Html.fromHtml(
				getHtmlTitle()
						+ "\n"
						+ getHtmlSummary()
						+ "\n"
						+ getHtmlNextAiring()
						+ "\n"
						+ getHtmlTelestarLink());
	}

	private String getHtmlTitle() {
		// The second span puts genre/countries and runtime/year next to each other with no
		// separator, so the genre part supplies its own trailing <br>.
		String boldSummaryFormat = "<p><span><b style=\"font-size: larger\">%s</b><br><span style=\"color: #505050; font-size: smaller\">%s%s</span></span></p>";
		return String.format(boldSummaryFormat, mSerie.title.toUpperCase(), getHtmlGenreAndCountries(), getHtmlRuntimeAndStartYear());
	}

	private String getHtmlGenreAndCountries() {
		String html;

		// Four cases: genre and countries give "Drame, France<br>", countries alone give
		// "France<br>", genre alone gives "Drame<br>", and neither gives "".
		if (mSerie.type.getGenre() != null && mSerie.countries != null && mSerie.countries.size() > 0) {
			String pays = new String();
			int i;
			for (i = 0; i < mSerie.countries.size() - 1; i++) {
				pays = pays + mSerie.countries.get(i) + ", ";
			}
			pays = pays + mSerie.countries.get(i);

			html = String.format("%s, %s<br>", mSerie.type.getGenre(), pays);
		} else if (mSerie.type.getGenre() == null && mSerie.countries != null && mSerie.countries.size() > 0) {
			String pays = new String();
			int i;
			for (i = 0; i < mSerie.countries.size() - 1; i++) {
				pays = pays + mSerie.countries.get(i) + ", ";
			}
			pays = pays + mSerie.countries.get(i);

			html = String.format("%s<br>", pays);
		} else if (mSerie.type.getGenre() != null && (mSerie.countries == null || mSerie.countries.size() == 0)) {
			html = String.format("%s<br>", mSerie.type.getGenre());
		} else {
			html = "";
		}

		return html;
	}

	private String getHtmlRuntimeAndStartYear() {
		String html;

		// Both values must be positive, otherwise the whole line is left out. For example, a
		// runtime of 45 gives "45 min, créée en " followed by the year.
		if (mSerie.runtime > 0 && mSerie.startYear > 0) {
			html = String.format("%d min, cr\u00e9\u00e9e en %d", mSerie.runtime, mSerie.startYear);
		} else {
			html = "";
		}

		return html;
	}

	private String getHtmlTelestarLink() {
		// The link target and its text both come from string resources.
		return String.format("<p><a href=\"%s\">%s</a></p>", getString(R.string.app_google_play_link), getString(R.string.mail_app_link_text));
	}

	private String getHtmlSummary() {

		String html;

		// A null summary leaves out the italic paragraph. Otherwise the summary is inserted into
		// the HTML as it is.
		if (mSerie.summary != null) {
			html = String.format("<p><i style=\"color:#505050; font-size: smaller\">%s</i></p>", mSerie.summary);
		} else {
			html = "";
		}

		return html;

	}

	private String getHtmlNextAiring() {
		String html;

		if (mNextAiring == null) {
			html = "";
		} else {
			Date startDate = new Date(mNextAiring.start * 1000L);

			// Pattern for the weekday name, day and short month, then " - " and the time as hours,
			// "h" and two-digit minutes. Names come from the default locale.
			SimpleDateFormat fmt = new SimpleDateFormat("EEEEdMMM' - 'H'h'mm");
			String formattedDateString = fmt.format(startDate);

			// The channel name comes first, then the formatted start time, both in bold under a
			// fixed heading.
			html = String.format("<p>Prochaine diffusion :</p><p><b>%s - %s</b></p>", mNextAiring.channel.name, formattedDateString);
		}

		return html;
	}
}
