/*
 * Shows the details of one episode, passed as a serialized TVProgram, and its next upcoming airing
 * when there is one. From the episode's broadcasts it keeps those that start after
 * TimeHelper.now() on a channel found in the active lineup. It sorts them by start time and shows
 * the earliest with its date and channel logo. Tapping that panel asks TVProgramAiring for the
 * airing at that channel and start, then opens ProgramDetailsPopupActivity with it. If no
 * broadcast qualifies, the panel stays hidden.
 */
package com.velnemex.telestar.ui.screens.tvshow;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velnemex.telestar.R;
import com.velnemex.telestar.model.Callbacks;
import com.velnemex.telestar.model.TVChannelLineup;
import com.velnemex.telestar.model.TVProgram;
import com.velnemex.telestar.model.TVProgramAiring;
import com.velnemex.telestar.ui.components.TVArtworkImageView;
import com.velnemex.telestar.ui.core.FontManager;
import com.velnemex.telestar.ui.core.PopupActivity;
import com.velnemex.telestar.ui.popups.ProgramDetailsPopupActivity;
import com.velnemex.telestar.util.TimeHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class EpisodeDetailsPopupActivity extends PopupActivity
{
	/**
	 * The episode under this key is dereferenced right away in onCreate, so callers must always
	 * supply it.
	 */
	public static final String EXTRA_EPISODE = "extraEpisode";
	private TVProgram episode;
	private TVArtworkImageView imageChannel;
	private TextView textViewEpisodeTitle;
	private TextView textViewSeasonNumber;
	private TextView textViewEpisodeNumber;
	private TextView textViewEpisodeSubtitle;
	private TextView textViewEpisodeSummary;
	private TextView textViewDateNextDiffusion;
	private FrameLayout frameLayoutNextDiffusion;
	private ProgressBar progressBar;
	/**
	 * Spinner over the channel logo, hidden once the logo artwork reports an update.
	 */
	private ProgressBar progressBarChannel;



	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		setContentView(R.layout.activity_tvshow_episode_details);
		super.onCreate(savedInstanceState);

		// getting parameters from intent
		episode = (TVProgram) getIntent().getSerializableExtra(EXTRA_EPISODE);

		// layout's views affectation
		textViewEpisodeTitle = (TextView) findViewById(R.id.textViewEpisodeTitle);
		textViewSeasonNumber = (TextView) findViewById(R.id.textViewSeasonNumber);
		textViewEpisodeNumber = (TextView) findViewById(R.id.textViewEpisodeNumber);
		textViewEpisodeSubtitle = (TextView) findViewById(R.id.textViewEpisodeSubtitle);
		textViewEpisodeSummary = (TextView) findViewById(R.id.textViewEpisodeSummary);
		frameLayoutNextDiffusion = (FrameLayout) findViewById(R.id.frameLayoutNextDiffusion);
		textViewDateNextDiffusion = (TextView) findViewById(R.id.textViewDateNextDiffusion);
		imageChannel = (TVArtworkImageView) findViewById(R.id.imageChannel);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		progressBarChannel = (ProgressBar) findViewById(R.id.progressBarChannel);

		// populating fields for episode's properties
		textViewEpisodeTitle.setText(episode.title);
		// The label string and the number are joined directly; for season 3, the text is the label
		// followed by "3".
		textViewSeasonNumber.setText(getString(R.string.tvshow_details_saison) + episode.season);
		textViewEpisodeNumber.setText(getString(R.string.tvshow_details_episode) + episode.episode);
		textViewEpisodeSubtitle.setText(episode.subtitle);
		textViewEpisodeSummary.setText(episode.summary);

		// hiding frameLayoutNextDiffusion (if program is not planned to be
		// rebroadcasting, frameLayout wont't be showned)
		frameLayoutNextDiffusion.setVisibility(View.GONE);

		// fonts settings
		FontManager.getInstance().setFont(this, R.id.textViewEpisodeTitle, 3);
		FontManager.getInstance().setFont(this, R.id.textViewSeasonNumber, 2);
		FontManager.getInstance().setFont(this, R.id.textViewEpisodeNumber, 2);
		FontManager.getInstance().setFont(this, R.id.textViewEpisodeSubtitle, 2);
		FontManager.getInstance().setFont(this, R.id.textViewEpisodeSummary, 0);
		FontManager.getInstance().setFont(this, R.id.textViewNextDiffusion, 3);
		FontManager.getInstance().setFont(this, R.id.textViewDateNextDiffusion, 3);

		ImageView imageButtonClose = (ImageView) findViewById(R.id.imageButtonClose);

		// setting event listener
		imageButtonClose.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		// if rebroadcasts exist
		if (episode.broadcasts != null && episode.broadcasts.size() != 0)
		{
			// preparing program rebroadcasting
			ArrayList<TVProgram.TVBroadcast> listRediffusions = new ArrayList<TVProgram.TVBroadcast>();
			// for each broadcast (rebroadcast or not)
			for (TVProgram.TVBroadcast br : episode.broadcasts)
			{
				// if rebroadcast is after now
				if (br.start > TimeHelper.now())
				{
					// if channel exists
					if (TVChannelLineup.activeInstance().channelForId(br.channelId) != null)
					{
						// Past broadcasts and those on channels the lineup does not know are
						// dropped, because the logo and the later airing lookup both need the
						// channel object.
						listRediffusions.add(br);
					}
				}
			}
			
			// if there is rebroadcasts
			if (listRediffusions.size() > 0)
			{
				Collections.sort(listRediffusions, new Comparator<TVProgram.TVBroadcast>()
				{
					@Override
					public int compare(TVProgram.TVBroadcast br1, TVProgram.TVBroadcast br2)
					{
						// Sorts ascending by start. For starts of 2000 and 1500 the result is 500,
						// so the 1500 broadcast comes first and becomes redif.
						return (int) (br1.start - br2.start);
					}
				});
				
				// getting first rebroadcast
				final TVProgram.TVBroadcast redif = listRediffusions.get(0);
				
				// setting rebroadcasting date
				SimpleDateFormat formatter = new SimpleDateFormat(getApplicationContext().getString(R.string.tvshow_details_next_airing_date_format));
				// start is in seconds and is multiplied by 1000L to give the milliseconds that
				// SimpleDateFormat expects; the long literal keeps the product in long.
				textViewDateNextDiffusion.setText(formatter.format(redif.start * 1000L));
						
				// setting event listener
				imageChannel.setOnUpdateListener(new TVArtworkImageView.OnUpdateListener()
				{
					@Override
					public void onImageUpdated(Bitmap bitmap)
					{
						progressBarChannel.setVisibility(View.GONE);
					}
				});

				// setting channel logo
				imageChannel.setArtwork(TVChannelLineup.activeInstance().channelForId(listRediffusions.get(0).channelId).logo);
				frameLayoutNextDiffusion.setVisibility(View.VISIBLE);

				// setting event listener
				frameLayoutNextDiffusion.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// The progress bar is shown while the airing is looked up for the chosen
						// channel and start.
						progressBar.setVisibility(View.VISIBLE);
						TVProgramAiring.airingForChannel(TVChannelLineup.activeInstance().channelForId(redif.channelId), redif.start, new Callbacks.AiringCallback()
						{
							@Override
							public void run(TVProgramAiring airing)
							{
								// starting program details popup
								if (airing != null)
								{
									Intent intent = new Intent(getApplicationContext(), ProgramDetailsPopupActivity.class);
									intent.putExtra("extraProgramAiring", airing);
									startActivity(intent);
									
									// UI thread
									EpisodeDetailsPopupActivity.this.runOnUiThread(new Runnable()
									{
										@Override
										public void run()
										{
											progressBar.setVisibility(View.GONE);
										}
									});
								}
							}
						});
					}
				});
			}
		}
	}
}
