/*
 * Shows an update prompt: the current and new version strings and the release notes come from
 * intent extras, and an artwork from another extra is previewed with a spinner until it loads. The
 * result code is preset from the mandatory flag, set to RESULT_OK when Update opens the store and
 * to RESULT_CANCELED when Later is pressed. When the update is mandatory Later is disabled, so
 * neither button can return RESULT_CANCELED. On tablets the window and preview are resized once
 * after the first layout.
 */
package com.velnemex.telestar.ui.popups;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velnemex.telestar.R;
import com.velnemex.telestar.model.TVArtwork;
import com.velnemex.telestar.ui.components.TVArtworkImageView;
import com.velnemex.telestar.ui.core.FontManager;
import com.velnemex.telestar.ui.core.PopupActivity;

public class NewVersionPopupActivity extends PopupActivity {
	
	private static final String TAG = "NewVersionPopupActivity";
	public static final String EXTRA_CURRENT_VERSION = "extraCurrentVersion";
	public static final String EXTRA_NEW_VERSION = "extraNewVersion";
	public static final String EXTRA_WHATS_NEW = "extraWhatsNew";
	public static final String EXTRA_PLAY_STORE_LINK = "extraPlayStoreLink";
	public static final String EXTRA_UPDATE_IS_MANDATORY = "extraUpdateIsMandatory";
	public static final String EXTRA_ARTWORK = "extraArtwork";
	/**
	 * Read once in onCreate; decides both the preset result and whether Later can be used.
	 */
	private boolean mIsUpdateMandatory;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_popup_new_version);
		FontManager.getInstance().setFont(this, R.id.textViewWhatsNewTitle, 3);
		FontManager.getInstance().setFont(this, R.id.textViewWhatsNew, 2);
		FontManager.getInstance().setFont(this, R.id.textViewCurrentVersionTitle, 2);
		FontManager.getInstance().setFont(this, R.id.textViewCurrentVersion, 2);
		FontManager.getInstance().setFont(this, R.id.textViewNewVersionTitle, 2);
		FontManager.getInstance().setFont(this, R.id.textViewNewVersion, 2);
		FontManager.getInstance().setFont(this, R.id.buttonUpdate, 3);
		FontManager.getInstance().setFont(this, R.id.buttonLater, 3);
		
		TextView textViewCurentVersion = (TextView) findViewById(R.id.textViewCurrentVersion);
		TextView textViewNewVersion = (TextView) findViewById(R.id.textViewNewVersion);
		TextView textViewWhatsNew = (TextView) findViewById(R.id.textViewWhatsNew);
		textViewCurentVersion.setText(getIntent().getStringExtra(EXTRA_CURRENT_VERSION));
		textViewNewVersion.setText(getIntent().getStringExtra(EXTRA_NEW_VERSION));
		textViewWhatsNew.setText(getIntent().getStringExtra(EXTRA_WHATS_NEW));
		final TVArtworkImageView imageViewPreview = (TVArtworkImageView) findViewById(R.id.imageViewPreview);	
		TVArtwork artwork = (TVArtwork) getIntent().getSerializableExtra(EXTRA_ARTWORK);
		// Set before setArtwork is called, so the listener is in place when loading starts.
		imageViewPreview.setOnUpdateListener(new TVArtworkImageView.OnUpdateListener() {
			
			@Override
			public void onImageUpdated(Bitmap image) {
				((ProgressBar) findViewById(R.id.progressBar)).setVisibility(View.GONE);	
				
			}
		});
		imageViewPreview.setArtwork(artwork);
		// Waits for layout because the sizes below are derived from the preview's laid-out height.
		if (mIsTablet) {
			imageViewPreview.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				
				@SuppressWarnings("deprecation")
				@Override
				public void onGlobalLayout() {
					// Removed first so that the resize, which causes another layout, runs only
					// once.
					imageViewPreview.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					DisplayMetrics displaymetrics = new DisplayMetrics();
				    getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
				    
					WindowManager.LayoutParams wlp = getWindow().getAttributes();
					// The preview width keeps a 390:630 ratio to its height, and the window adds
					// 400dp for the rest; for example, a 630 px tall preview gets 390 px, and at
					// density 2 the window becomes 390 + 800 = 1190 px.
					wlp.width = imageViewPreview.getHeight() * 390 / 630 + (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 400, getResources().getDisplayMetrics());		
					getWindow().setAttributes(wlp);
					ViewGroup.LayoutParams lp = imageViewPreview.getLayoutParams();
					lp.width = imageViewPreview.getHeight() * 390 / 630;
					imageViewPreview.setLayoutParams(lp);					
					
				}
			});
		}		
		
		mIsUpdateMandatory = getIntent().getBooleanExtra(EXTRA_UPDATE_IS_MANDATORY, false);
		// Preset result for leaving without using a button, such as with the back key: RESULT_OK
		// when the update is mandatory, RESULT_CANCELED otherwise.
		if (mIsUpdateMandatory) {
			setResult(RESULT_OK);
		} else {
			setResult(RESULT_CANCELED);
		}
		
		Button buttonUpdate = (Button) findViewById(R.id.buttonUpdate);
		buttonUpdate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				// The store address comes from a string resource.
				i.setData(Uri.parse(getString(R.string.app_google_play_link)));
				startActivity(i);
				// Set before finish, so this is the result the caller receives after the store is
				// opened.
				setResult(RESULT_OK);
				finish();
			}
		});
		
		Button buttonLater = (Button) findViewById(R.id.buttonLater);
		if (mIsUpdateMandatory) {
			// Disabled without a click listener, and its text dimmed with a half-transparent
			// color.
			buttonLater.setEnabled(false);
			buttonLater.setTextColor(0x802F2F2F);
		} else {
			buttonLater.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					setResult(RESULT_CANCELED);
					finish();
				}
			});
		}
	}
}
