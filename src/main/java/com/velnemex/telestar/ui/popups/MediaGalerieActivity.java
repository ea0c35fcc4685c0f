/*
 * Shows a swipeable gallery of artworks or videos handed over in the launching intent, opening at
 * a chosen index and reporting the page last selected back through the activity result. Each page
 * is a MediaGalerieItemFragment built by the inner adapter from the shared media list. On resume
 * the activity logs an analytics screen chosen from the first item's type and the airing, series
 * or news extras. It then posts, once, a runnable that drives the first page, either through the
 * ad flow or by playing straight from a given offset. On phones it follows the user's rotation and
 * can close itself when leaving landscape.
 */
package com.velnemex.telestar.ui.popups;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.velnemex.telestar.R;
import com.velnemex.telestar.model.TVArtwork;
import com.velnemex.telestar.model.TVNews;
import com.velnemex.telestar.model.TVProgramAiring;
import com.velnemex.telestar.model.TVProgramVideo;
import com.velnemex.telestar.model.TVSeries;
import com.velnemex.telestar.ui.core.PopupActivity;
import com.ubikod.capptain.android.sdk.CapptainAgent;

import java.io.Serializable;
import java.util.List;

public class MediaGalerieActivity extends PopupActivity {

	private static final String TAG = "MediaGalerieActivity";
	
	public static final String EXTRA_MEDIA_START = "extraMediaStart";
	public static final String EXTRA_MEDIA_LIST = "extraMediaList";
	public static final String EXTRA_ROTATION_END = "extraRotationEnd";
	
	/**
	 * Key of the int extra in the result intent that holds the index of the page last selected by
	 * swiping.
	 */
	public static final String DIAPORAMA_POS = "position";
	
	/**
	 * Media items shared with the adapter; getItem and getCount read it, so it must be set before
	 * the pager asks for pages. It is read in onCreate and read again from the same intent in
	 * onResume.
	 */
	private List<Serializable> mMediaList;
	private ViewPager mViewPager;
	private int startPicture;
	private FragmentStatePagerAdapter mAdapter;
	/**
	 * Playback offset for the first page, read in onResume from an extra that defaults to -1; -1
	 * selects the ad path in mStartVideo, and any other value is passed to the fragment as a seek
	 * position.
	 */
	private int startTime;
	private Handler mHandler = new Handler();
	private boolean isRotationEnd;
	/**
	 * Set the first time onResume sees a non-empty list, so mStartVideo is posted once per
	 * activity instance rather than on every resume.
	 */
	private boolean mVideoStarted;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_popup_media_galerie);
				
		// Index of the page to open first, 0 when the extra is absent.
		startPicture = getIntent().getIntExtra(EXTRA_MEDIA_START, 0);
		mMediaList = (List) getIntent().getSerializableExtra(EXTRA_MEDIA_LIST);
		isRotationEnd = getIntent().getBooleanExtra(EXTRA_ROTATION_END, false);
		
		mViewPager = (ViewPager) findViewById(R.id.viewPager);
		mAdapter = new MediaGaleriePagerAdapter(getSupportFragmentManager());
    	mViewPager.setAdapter(mAdapter);
    	mViewPager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()));
    	
    	ImageButton buttonClose = (ImageButton)findViewById(R.id.buttonClose);
        buttonClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CapptainAgent.getInstance(MediaGalerieActivity.this).endJob(getResources().getString(R.string.job_bandeannonce));
				finish();
			}
		});
		
		// The page change listener is registered only after this call, so opening the gallery at
		// its start page sets no result by itself.
		mViewPager.setCurrentItem(startPicture);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {

			}

			public void onPageSelected(int position) {	
				Intent data = new Intent();
				// Overwrites the result on every page change, so the caller receives the last page
				// shown; for example, swiping 0 to 1 to 2 yields position 2.
				data.putExtra(DIAPORAMA_POS, position);
				setResult(RESULT_OK, data);
			}

			public void onPageScrollStateChanged(int state) {
				
			}
		});
		
		if (!mIsTablet) { // On phones, follow the user's rotation setting and go fullscreen in landscape
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
    			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    		
    		} else {
    			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    		}
    	}
	}
	
	@Override
		public void onBackPressed() {
			// Ends the analytics job that a playing video begins, as the close button does, before
			// the normal back handling finishes the activity.
			CapptainAgent.getInstance(this).endJob(getResources().getString(R.string.job_bandeannonce));
			super.onBackPressed();
		}
	private Runnable mStartVideo = new Runnable() {
		@Override
		public void run() {
			// Only the fragment at position 0 is driven. It is retried every 200 ms until the
			// adapter returns it with its view created.
			MediaGalerieItemFragment f = (MediaGalerieItemFragment) mAdapter.instantiateItem(mViewPager, 0);		
			if (f != null && f.getView() != null) {
				// -1 means the offset extra was absent, so the ad flow runs and plays the video
				// afterwards; any other value skips the ad and seeks straight to that offset.
				if(startTime == -1){
					f.initAd();
				} else {
					f.setStartTime(startTime);
					f.startVideo();
				}
				
			} else if (!isFinishing()) {
				// Stops re-posting once the activity is finishing, so a closed gallery does not
				// keep polling.
				mHandler.postDelayed(this, 200);
			}
		}
	};
	
	
	@Override
	public void onResume() {
		super.onResume();
		mMediaList = (List) getIntent().getSerializableExtra(EXTRA_MEDIA_LIST);
		TVSeries mSerie = (TVSeries) getIntent().getSerializableExtra("extraSerie");
		TVProgramAiring mAiring = (TVProgramAiring) getIntent().getSerializableExtra("extraProgramAiring");
		TVNews news = (TVNews) getIntent().getSerializableExtra("extraNews");
		startTime =getIntent().getIntExtra("extraProgramPosition", -1);
		Bundle bundle = new Bundle();
		// With an empty list nothing is logged and playback is never started.
		if (mMediaList.size() > 0) {
			
				// Branches are tested in order and the first match wins, so an airing takes
				// precedence over a series, and news applies only when no earlier pair matches.
				// For example, an artwork list with both an airing and a series logs the photo
				// screen with the program title.
				if(mMediaList.get(0)instanceof TVArtwork && mAiring != null){
					bundle.putString("nom_programme",mAiring.title); 
					CapptainAgent.getInstance(this).startActivity(this,getResources().getString(R.string.popup_photo) , bundle);
				} else if ( mMediaList.get(0) instanceof TVProgramVideo && mAiring != null ){
					if (mAiring.type != null) {
						bundle.putString("nom_genre",mAiring.type.getFullName());
						bundle.putString("nom_sousgenre",mAiring.type.getGenre());
					}
					bundle.putString("nom_programme",mAiring.title);
					bundle.putString("nom_chaine",mAiring.channel.name);
					CapptainAgent.getInstance(this).startActivity(this,getResources().getString(R.string.popup_video) , bundle);
				} else if(mMediaList.get(0)instanceof TVArtwork && mSerie != null){
					CapptainAgent.getInstance(this).startActivity(this,getResources().getString(R.string.popup_serie_photo)  , null);
				}else if (mMediaList.get(0) instanceof TVProgramVideo && mSerie != null){
					bundle.putString("nom_genre",mSerie.type.getFullName());
					bundle.putString("nomserie",mSerie.title);
					CapptainAgent.getInstance(this).startActivity(this,getResources().getString(R.string.popup_serie_video)  , bundle);
				} else if(news != null){
					bundle.putString("titrenews", news.getTitle());
					CapptainAgent.getInstance(this).startActivity(this,getResources().getString(R.string.popup_news_photo)  , bundle);
				}
				
			if (!mVideoStarted) {
				mVideoStarted = true;
				mHandler.post(mStartVideo);
			}
		}
		
		
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {		
		super.onConfigurationChanged(newConfig);		
		// Phones only: when the caller set the rotation-end extra, any orientation other than
		// landscape closes the gallery.
		if (!mIsTablet && newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE && isRotationEnd) {
			finish();
		}
	}
	
	/**
	 * Creates pages on demand from mMediaList; FragmentStatePagerAdapter keeps only nearby
	 * fragments alive and saves the state of the others.
	 */
	private class MediaGaleriePagerAdapter extends FragmentStatePagerAdapter {
		public MediaGaleriePagerAdapter(FragmentManager fm) {
			super(fm);
		}
		
		@Override
		public Fragment getItem(int position) {
			return MediaGalerieItemFragment.createInstance(mMediaList.get(position));
		}
		
		@Override
		public int getCount() {
			return mMediaList.size();
		}
	}
	
}
