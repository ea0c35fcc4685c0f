/*
 * Shows a channel's logo in a frame, with the channel name as a text fallback and a button that
 * zaps to that channel. setChannel binds a channel, or clears the view on null, by rewiring
 * listeners on the inflated title, image and button children. setEnabled shows or hides the
 * button, and grayscale and temporary detach are handed on to the image. init must inflate the
 * layout first, since every other method finds its children by id.
 */
package com.velnemex.telestar.ui.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velnemex.telestar.R;
import com.velnemex.telestar.model.TVChannel;
import com.velnemex.telestar.ui.core.FontManager;
import com.velnemex.telestar.util.zapping.ZappingHelper;

public class LogoView extends FrameLayout {

	private static final String TAG = LogoView.class.getSimpleName();

	private Object mImageUpdateID = null;

	private TVChannel mChannel;

	public LogoView(Context context) {
		super(context);
		init(context);
	}

	public LogoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public LogoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	protected void init(Context context) {
		inflate(context, R.layout.view_logo, this);

		// In the layout editor it returns once the layout is inflated, so FontManager is never
		// touched there.
		if (isInEditMode()) { return; }

		// set fonts
		FontManager.getInstance().setFont(this, R.id.logo_title, 1);
	}

	public void setChannel(final TVChannel channel) {
		// Binding a channel equal to the current one returns early, so the logo is not reloaded. A
		// null channel always goes through and clears the view.
		if (mChannel != null && channel != null && mChannel.equals(channel)) { return; }

		mChannel = channel;
		if (channel != null) {
			final TextView title = (TextView) findViewById(R.id.logo_title);
			title.setText(channel.name);
			title.setVisibility(VISIBLE);
			final TVArtworkImageView image = (TVArtworkImageView) findViewById(R.id.logo_image);
			image.setOnUpdateListener(new TVArtworkImageView.OnUpdateListener() {
				@Override
				public void onImageUpdated(Bitmap image) {
					// The name shows only while there is no logo bitmap. A null update brings it
					// back, and any loaded image hides it.
					title.setVisibility(image == null ? VISIBLE : GONE);
				}
			});
			// Clearing the drawable first keeps the previous channel's logo off screen while the
			// new artwork is set.
			image.setImageDrawable(null);
			image.setArtwork(channel.logo);

			Button button = (Button) findViewById(R.id.logo_button);
			// Zapping is offered only when a ZappingHelper instance exists and reports a remote.
			// Otherwise the listener is dropped, so a click cannot zap a channel bound earlier.
			if (ZappingHelper.getInstance() != null
					&& ZappingHelper.getInstance().isRemoteAvailable()) {
				button.setEnabled(true);
				button.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						channel.zap();
					}
				});
			} else {
				button.setEnabled(false);
				button.setOnClickListener(null);
			}
		} else {
			((TextView) findViewById(R.id.logo_title)).setVisibility(GONE);
			TVArtworkImageView image = (TVArtworkImageView) findViewById(R.id.logo_image);
			image.setOnUpdateListener(null);
			image.setArtwork(null);
			Button button = (Button) findViewById(R.id.logo_button);
			button.setEnabled(false);
			button.setOnClickListener(null);
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);

		Button button = (Button) findViewById(R.id.logo_button);
		button.setEnabled(enabled);
		// Disabling removes the button from layout rather than just greying it out. setChannel
		// re-enables the button but never changes its visibility.
		button.setVisibility(enabled ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onStartTemporaryDetach() {
		super.onStartTemporaryDetach();
		TVArtworkImageView image = (TVArtworkImageView) findViewById(R.id.logo_image);
		image.onStartTemporaryDetach();
	}

	public void setGrayscaled(boolean grayscaled) {
		TVArtworkImageView image = (TVArtworkImageView) findViewById(R.id.logo_image);
		image.setGrayscaled(grayscaled);
	}
}
