/*
 * Holds one zapping preview: the cell inflates its layout into itself, and setZapping fills in the
 * thumbnail and date. A progress bar shows until the image arrives. The adapter calls setZapping
 * on each bind, and the cell reloads only when the new zapping is not equal to the one it holds.
 */
package com.velnemex.telestar.ui.screens.catchup;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velnemex.telestar.R;
import com.velnemex.telestar.model.TVZapping;
import com.velnemex.telestar.ui.components.TVArtworkImageView;
import com.velnemex.telestar.ui.components.TVArtworkShadowedImageView;

import java.text.SimpleDateFormat;

public class CatchupZappingCell extends FrameLayout 
{
	private TVZapping mZapp;
	private SimpleDateFormat formatter;

	public CatchupZappingCell(Context context) 
	{
		super(context);
		// The date pattern comes from a string resource, and the formatter is built once per cell
		// and reused for every bind.
		formatter = new SimpleDateFormat(context.getString(R.string.catchup_zapping_details_date_format));
		inflate(context, R.layout.view_zapping_cell, this);
	}

	public void setZapping(TVZapping zap) 
	{
		// Skipping an equal zapping means a re-bind of the same item neither restarts the
		// thumbnail load nor brings back the progress bar.
		if (mZapp == null || !mZapp.equals(zap))
		{
			mZapp = zap;

			TVArtworkShadowedImageView imageViewPreview = (TVArtworkShadowedImageView) findViewById(R.id.imageViewPreview);
			TextView textViewDate = (TextView) findViewById(R.id.textViewDate);
			final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
			// The bar stays visible until the preview reports an updated bitmap through the
			// listener below.
			progressBar.setVisibility(View.VISIBLE);
			imageViewPreview.setOnUpdateListener(new TVArtworkImageView.OnUpdateListener() 
			{
				@Override
				public void onImageUpdated(Bitmap bitmap) 
				{
					progressBar.setVisibility(View.GONE);
				}
			});
			// Uses the 256x144 entry of the thumbnails map as the artwork.
			imageViewPreview.setArtwork(zap.thumbnails.get("256x144"));
			textViewDate.setText(formatter.format(zap.date).toUpperCase());
		}
	}


	@Override
	public void onStartTemporaryDetach() 
	{
		super.onStartTemporaryDetach();

		TVArtworkShadowedImageView preview = (TVArtworkShadowedImageView) findViewById(R.id.imageViewPreview);
		// Passes the temporary detach on to the preview image view as well.
		preview.onStartTemporaryDetach();
	}
}
