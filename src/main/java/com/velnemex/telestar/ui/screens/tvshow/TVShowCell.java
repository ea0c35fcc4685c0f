/*
 * A frame cell that inflates view_tvshow_cell and shows one TVSeries' poster and title. setSerie
 * shows a spinner and registers a listener that hides it when the poster image updates, then
 * starts loading the poster. onStartTemporaryDetach passes the detach on to the poster view.
 */
package com.velnemex.telestar.ui.screens.tvshow;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velnemex.telestar.R;
import com.velnemex.telestar.model.TVSeries;
import com.velnemex.telestar.ui.components.TVArtworkImageView;
import com.velnemex.telestar.ui.core.FontManager;

public class TVShowCell extends FrameLayout {
	private TVSeries mSerie;

	public TVShowCell(Context context) {
		super(context);

		// layout (+ font affectation)
		inflate(context, R.layout.view_tvshow_cell, this);
		FontManager.getInstance().setFont(this, R.id.textViewTitle, 2);

		setForeground(getResources().getDrawable(R.drawable.item_background_holo_dark));
	}

	public void setSerie(TVSeries serie) {
		// Binding an equal series returns early and leaves the poster, spinner and title
		// untouched. The first call always proceeds because mSerie starts null.
		if (mSerie != null && mSerie.equals(serie)) return;

		mSerie = serie;

		// setting artworks image
		final TVArtworkImageView imageViewPreview = (TVArtworkImageView) findViewById(R.id.imageViewPreview);
		final TextView textViewTitle = (TextView) findViewById(R.id.textViewTitle);

		// setting progress bar
		final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
		progressBar.setVisibility(View.VISIBLE);
		// The listener is replaced on every bind, so only the current series' image update hides
		// the spinner.
		imageViewPreview.setOnUpdateListener(new TVArtworkImageView.OnUpdateListener() {
			@Override
			public void onImageUpdated(Bitmap image) {
				progressBar.setVisibility(View.GONE);
			}
		});
		imageViewPreview.setArtwork(serie.poster);

		// setting artworks title
		textViewTitle.setText(serie.title);
	}

	@Override
	public void onStartTemporaryDetach() {
		super.onStartTemporaryDetach();
		TVArtworkImageView preview = (TVArtworkImageView) findViewById(R.id.imageViewPreview);
		// Forwards the event to the poster view, which is a child and is told here explicitly.
		preview.onStartTemporaryDetach();
	}
}
