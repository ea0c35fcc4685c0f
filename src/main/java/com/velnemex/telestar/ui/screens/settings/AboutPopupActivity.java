/*
 * Builds the about popup: it sets fonts on its text views, sets the window to a fixed 700 dp
 * width, and wires two logo buttons to open web pages and a close button to finish. It also fills
 * in the app version from the package manager. Two partner credit rows are shown or hidden from
 * flags in the shared app configuration, which are read once at creation.
 */
package com.velnemex.telestar.ui.screens.settings;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnemex.telestar.R;
import com.velnemex.telestar.model.TVAppConfig;
import com.velnemex.telestar.ui.core.FontManager;
import com.velnemex.telestar.ui.core.PopupActivity;

public class AboutPopupActivity extends PopupActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before the findViewById calls below, which search only the
		// content view.
		setContentView(R.layout.activity_popup_about);

		// Set fonts
		FontManager.getInstance().setFont(this, R.id.textViewTitle, 3);
		FontManager.getInstance().setFont(this, R.id.textViewMessage, 0);
		FontManager.getInstance().setFont(this, R.id.textViewPartners, 2);
		FontManager.getInstance().setFont(this, R.id.textViewMesagraph, 0);
		FontManager.getInstance().setFont(this, R.id.textViewSpideo, 0);
		FontManager.getInstance().setFont(this, R.id.textViewVersion, 0);
		
		/** set popup size (dp) */
		WindowManager.LayoutParams wlp = getWindow().getAttributes();
		// applyDimension turns 700 dp into pixels for this screen's density, e.g. 700 × 2.0 = 1400
		// px on a density-2 display, and the cast drops any fraction. Only the width is changed,
		// so the height stays as the theme set it.
		wlp.width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 700, getResources().getDisplayMetrics());
		getWindow().setAttributes(wlp);
		
		
		// Set image buttons click listeners
		ImageButton ibVelnemex = (ImageButton) findViewById(R.id.imageButtonVelneMex);
		ibVelnemex.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// ACTION_VIEW on an http URI is handled by an app that can show web pages, and
				// startActivity throws ActivityNotFoundException if no such app exists.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri
						.parse("http://www.studio.example"));
				startActivity(intent);
			}
		});
		ImageButton ibTelestar = (ImageButton) findViewById(R.id.imageButtonTelestar);
		ibTelestar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri
						.parse("http://www.publisher.example"));
				startActivity(intent);
			}
		});
		TextView tvVersion = (TextView)findViewById(R.id.textViewVersion);
		try {
			// Flags 0 asks only for basic package data, which includes versionName and
			// versionCode; the label reads "vers. " followed by the name and then the code in
			// parentheses.
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			tvVersion.setText(String.format("vers. %s (%d)", pInfo.versionName, pInfo.versionCode));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			tvVersion.setText("");
		}

		
		ImageView imageButtonClose = (ImageView)findViewById(R.id.imageButtonClose);
		imageButtonClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}});
		
		TextView tvSpideo = (TextView)findViewById(R.id.textViewSpideo);
		ImageView ivSpideo = (ImageView)findViewById(R.id.imageViewSpideo);
		TextView tvTDF = (TextView)findViewById(R.id.textViewTDF);
		ImageView ivTDF = (ImageView)findViewById(R.id.imageViewTDF);
		
		
		// INVISIBLE rather than GONE keeps the hidden rows' space in the layout, so the popup
		// keeps one arrangement whichever flags are set.
		tvSpideo.setVisibility(TVAppConfig.getInstance().isSpideoActive()?View.VISIBLE:View.INVISIBLE);
		ivSpideo.setVisibility(TVAppConfig.getInstance().isSpideoActive()?View.VISIBLE:View.INVISIBLE);
		tvTDF.setVisibility(TVAppConfig.getInstance().isTDFFingerprintActive()?View.VISIBLE:View.INVISIBLE);
		ivTDF.setVisibility(TVAppConfig.getInstance().isTDFFingerprintActive()?View.VISIBLE:View.INVISIBLE);
	}

}
