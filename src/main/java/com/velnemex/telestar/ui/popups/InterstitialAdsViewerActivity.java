/*
 * Full-screen activity that requests one interstitial ad from SolteBexFactory and finishes when
 * the ad fails, when it disappears, or when the factory is busy. It first connects a
 * GoogleApiClient with the location API. On success it creates an MNGPreference so
 * startIntersticial can attach the last known location; on failure the ad is requested without
 * preferences. The result is set to RESULT_OK at the start, so the caller gets OK whichever way
 * the activity ends.
 */
package com.velnemex.telestar.ui.popups;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.velnemex.telestar.R;
import com.velnemex.telestar.TelestarApplication;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.soltebex.SolteBexFactory;
import com.soltebex.listener.MNGInterstitialListener;
import com.soltebex.util.MNGPreference;
import com.ubikod.capptain.android.sdk.CapptainAgent;

public class InterstitialAdsViewerActivity extends Activity {

	private static final String TAG = "InterstitialAdsViewer";
	private ProgressBar progress_bar_interstitial;
	protected GoogleApiClient mGoogleApiClient;
	private SolteBexFactory solteBexInterstitialAdsFactory;
	protected MNGPreference mngPreference = null;
	protected boolean mIsTablet;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_OK);
		setContentView(R.layout.activity_interstitial);
		initInterstitialView();
	}

	private void initInterstitialView() {
		Log.e(TAG, "init");
		CapptainAgent capptainAgentInstance = CapptainAgent.getInstance(this);
		String activityInterstitiel = getResources().getString(R.string.activity_interstitiel);
		capptainAgentInstance.startActivity(this, activityInterstitiel, null);
		TelestarApplication.setIsBackgrounded(false);
		mIsTablet = getResources().getBoolean(R.bool.is_tablet);
		// Looked up before the listener is built so that interstitialDidLoad can hide it; the
		// listener still null-checks it before use.
		progress_bar_interstitial = (ProgressBar) findViewById(R.id.progress_bar_interstitial);

		//Google API client for localisation
		mGoogleApiClient = new GoogleApiClient.Builder(this)
		.addConnectionCallbacks(
				new GoogleApiClient.ConnectionCallbacks() {
					@Override
					public void onConnected(Bundle connectionHint) {

						Log.d(TAG, "GoogleApiClient localization api connected");
						// A non-null mngPreference is the signal startIntersticial uses to attach
						// a location, and it is only created on a successful connection.
						InterstitialAdsViewerActivity.this.mngPreference = new MNGPreference();
						startIntersticial();

					}

					@Override
					public void onConnectionSuspended(int cause) {
						Log.v(TAG, "GoogleApiClient localization api suspended");
					}
				}
				)
				.addOnConnectionFailedListener(
						new GoogleApiClient.OnConnectionFailedListener() {
							@Override
							public void onConnectionFailed(ConnectionResult result) {
								Log.d(TAG, "GoogleApiClient localization api connexion failed");
								// mngPreference stays null on this path, so startIntersticial
								// takes the plain createInterstitial branch.
								startIntersticial();
							}
						}
						)
						.addApi(LocationServices.API).build();



						//Interstitial setUp
						solteBexInterstitialAdsFactory = new SolteBexFactory(this);

						// The placement id is chosen by the same is_tablet flag read a few lines
						// above.
						if (mIsTablet) {

							solteBexInterstitialAdsFactory.setPlacementId("YOUR_TABLET_INTERSTITIAL_PLACEMENT_ID");

						} else {

							solteBexInterstitialAdsFactory.setPlacementId("YOUR_MOBILE_INTERSTITIAL_PLACEMENT_ID");
						}

						//Listener of Interstitial
						MNGInterstitialListener  listenerinterstitialajout = new MNGInterstitialListener() {

							@Override
							public void interstitialDidLoad() {
								// The orientation is released to follow the sensor only after the
								// ad has loaded.
								setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
								if (progress_bar_interstitial != null){
									progress_bar_interstitial.setVisibility(View.GONE);
								}

								Log.v(TAG, "interstitial is loaded well");

							}

							@Override
							public void interstitialDidFail(Exception exception) {
								Log.d(TAG, "interstitial is not loaded because " + exception.getMessage());
								// A failed ad and a closed ad both end the activity, and the
								// result stays RESULT_OK in either case.
								finish();
							}

							@Override
							public void interstitialDisappear() {
								Log.v(TAG, "interstitial disappear");
								finish();	
							}
						};

						solteBexInterstitialAdsFactory.setInterstitialListener(listenerinterstitialajout);
						// connect is called last so that the factory and its listener already
						// exist before either connection callback can reach startIntersticial.
						mGoogleApiClient.connect();


	}

	@Override
	protected void onPause() {
		super.onPause();
		// Only a connected client is torn down. Clearing mngPreference means any later
		// startIntersticial call would request an ad without location.
		if (mGoogleApiClient.isConnected()) {
			mngPreference = null;
			mGoogleApiClient.disconnect();	
		}

	}

	private void startIntersticial() {
		// When the factory is already busy, no second request is made and the activity finishes at
		// once.
		if (!solteBexInterstitialAdsFactory.isBusy()) {

			if (mngPreference != null) {

				Location mLocation = LocationServices.FusedLocationApi
						.getLastLocation(mGoogleApiClient);

				// getLastLocation can return null when no fix is known; in that case the
				// preference is sent without a location.
				if (mLocation != null) {
					mngPreference.setLocation(mLocation);
				}

				solteBexInterstitialAdsFactory.createInterstitial(mngPreference);

			} else {

				solteBexInterstitialAdsFactory.createInterstitial();
			}

		} else {
			finish();
		}

	}

}
