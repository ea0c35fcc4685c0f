/*
 * Builds the top bar: menu buttons that ask the host activity for the menu, a remote-control
 * button whose visibility follows ZappingHelper, and a live-stream button that opens LiveActivity
 * and blinks between two images. The fragment registers as a ZappingHelperListener when its layout
 * has a remote button and unregisters in onDestroy. It posts availability callbacks through a
 * Handler before changing the view. A Timer started in onCreateView drives the live icon animation
 * and is cancelled when the view or the fragment is destroyed. On phones the bar switches between
 * portrait and landscape sub-layouts by orientation, while tablets always use the portrait one.
 */
package com.velnemex.telestar.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.velnemex.telestar.R;
import com.velnemex.telestar.model.TVAppConfig;
import com.velnemex.telestar.ui.screens.live.LiveActivity;
import com.velnemex.telestar.util.zapping.ZappingDevice;
import com.velnemex.telestar.util.zapping.ZappingHelper;
import com.ubikod.capptain.android.sdk.CapptainAgent;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class TopBarFragment extends Fragment implements ZappingHelper.ZappingHelperListener {
	/**
	 * Created along with the fragment, so it posts to the looper of the thread that constructed
	 * it; onRemoteAvailabilityChanged uses it to defer the visibility change to that thread.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Replaced on each onCreateView; cancelling it in both onDestroyView and onDestroy does no
	 * harm, because further cancel calls on a Timer have no effect.
	 */
	protected Timer myTimer;
	/**
	 * Set in onCreateView and read later by the animation task and onConfigurationChanged, which
	 * both rely on onCreateView having run first.
	 */
	private Boolean mIsTablet;
	/**
	 * Kept as a field because onRemoteAvailabilityChanged changes its visibility long after
	 * onCreateView returns.
	 */
	private ImageButton mRemoteButton;

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

		// inflate layout
		View v = inflater.inflate(R.layout.fragment_topbar, container, false);

		mIsTablet = getResources().getBoolean(R.bool.is_tablet);
		// init menu button
		ImageButton menuButton = (ImageButton) v.findViewById(R.id.buttonMenu);

		if (menuButton != null) {
			menuButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (getActivity() instanceof ApplicationActionResponder) {
						ApplicationActionResponder actionResponder = (ApplicationActionResponder) getActivity();
						actionResponder.showMenu();
					}
				}
			});
		}

		// A second menu button with the same effect, wired only when the layout defines it.
		Button menuButtonBis = (Button) v.findViewById(R.id.buttonMenuBis);

		if (menuButtonBis != null) {
			menuButtonBis.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (getActivity() instanceof ApplicationActionResponder) {
						ApplicationActionResponder actionResponder = (ApplicationActionResponder) getActivity();
						actionResponder.showMenu();
					}
				}
			});
		}

		mRemoteButton = (ImageButton) v.findViewById(R.id.buttonRemote);
		if (mRemoteButton != null) {
			// The listener is registered only when the layout has a remote button, but onDestroy
			// removes it in every case.
			ZappingHelper.addListener(this);
			ZappingHelper zappingHelper = ZappingHelper.getInstance();

			// getInstance may return null, and then the remote button stays hidden unless
			// onRemoteAvailabilityChanged later reports the remote as available.
			if (zappingHelper != null && zappingHelper.isRemoteAvailable()) {
				mRemoteButton.setVisibility(View.VISIBLE);
			} else {
				mRemoteButton.setVisibility(View.GONE);
			}

			mRemoteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CapptainAgent.getInstance(getActivity()).sendEvent(getResources().getString(R.string.event_start_remote), null);
					ZappingHelper zappingHelper = ZappingHelper.getInstance();
					// Device choice: an active device shows its remote at once; with exactly one
					// known device it is activated first and its remote opens only on success,
					// while a failure is ignored; with several devices the user picks one from a
					// list; with none, the click only sends the analytics event.
					if (zappingHelper != null) {
						if (zappingHelper.getActiveDevice() != null) {
							zappingHelper.getActiveDevice().showRemote(getActivity());
						}
						else if (zappingHelper.getDevices().size() == 1) {
							ZappingDevice device = zappingHelper.getDevices().get(0);
							zappingHelper.setActiveDevice(device, new ZappingHelper.OnDeviceActivationListener() {

								@Override
								public void onDeviceActivationSuccess(ZappingDevice device) {
									device.showRemote(getActivity());
								}

								@Override
								public void onDeviceActivationFailure(ZappingDevice device) {
								}
							});

						}
						else if (zappingHelper.getDevices().size() > 1) {
							zappingHelper.showZappingDeviceListScreen(getActivity(), new ZappingHelper.OnDeviceSelectionListener() {
								@Override
								public void onDeviceSelected(ZappingDevice device) {
									// The selection can come back null, and then no remote is
									// shown.
									if (device != null) {
										device.showRemote(getActivity());
									}
								}
							});
						}
					}
				}
			});
		}

		// update the appearance according to the orientation
		RelativeLayout layoutPortrait = (RelativeLayout) v.findViewById(R.id.layoutPortrait);
		RelativeLayout layoutLandscape = (RelativeLayout) v.findViewById(R.id.layoutLandscape);
		// Tablets always use the portrait sub-layout; phones pick the sub-layout that matches the
		// current orientation, and onConfigurationChanged makes the same choice again on rotation.
		if (mIsTablet) {
			layoutPortrait.setVisibility(View.VISIBLE);
			layoutLandscape.setVisibility(View.GONE);
		} else {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				layoutPortrait.setVisibility(View.GONE);
				layoutLandscape.setVisibility(View.VISIBLE);
			} else {
				layoutPortrait.setVisibility(View.VISIBLE);
				layoutLandscape.setVisibility(View.GONE);
			}
		}

		// This live button is looked up without a null check, so every layout variant must define
		// buttonLiveStream.
		final ImageButton liveButton = (ImageButton) v.findViewById(R.id.buttonLiveStream);
		if (TVAppConfig.getInstance().hasLiveVideoStreamsEnabled()) {
			liveButton.setVisibility(View.VISIBLE);
		} else {
			liveButton.setVisibility(View.GONE);
		}

		// Ticks every 100 ms after a first delay of 100 ms. The icon alternates between two
		// images, so one full cycle takes 200 ms. The timer is cancelled in onDestroyView.
		myTimer = new Timer();

		myTimer.schedule(new AnimateTvImage(), 100, 100);

		liveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only this portrait live button ends the zapping job and sends the live click
				// event before opening LiveActivity.
				CapptainAgent.getInstance(getActivity()).endJob(getResources().getString(R.string.job_zapping));
				CapptainAgent.getInstance(getActivity()).sendEvent(getResources().getString(R.string.event_clic_live), null);
				Intent i = new Intent(getActivity(), LiveActivity.class);
				startActivity(i);

			}
		});

		// The landscape live button is wired here only when a phone starts in landscape; rotating
		// into landscape later wires it in onConfigurationChanged.
		if (!mIsTablet && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			final ImageButton liveButtonLandscape = (ImageButton) v.findViewById(R.id.buttonLiveStreamLandscap);
			if (TVAppConfig.getInstance().hasLiveVideoStreamsEnabled()) {
				liveButtonLandscape.setVisibility(View.VISIBLE);
			} else {
				liveButtonLandscape.setVisibility(View.GONE);
			}
			liveButtonLandscape.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent i = new Intent(getActivity(), LiveActivity.class);
					startActivity(i);

				}
			});
		}

		return v;
	}

	@Override
	public void onDestroyView() {
		// Stops the animation before the view is torn down, so no later tick looks up buttons
		// while the view is being destroyed.
		myTimer.cancel();
		super.onDestroyView();
	}

	class AnimateTvImage extends TimerTask {
		/**
		 * Flips on every tick whether or not live streams are enabled; true means the next tick
		 * shows tv_barre_bas.
		 */
		private boolean up = true;

		public void run() {
			// TimerTask runs on the timer's background thread, so the view work is posted to the
			// UI thread; a null activity means the fragment is detached, and that tick is skipped.
			if (getActivity() != null) {
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {

						// The view is checked again on the UI thread because it may have been
						// destroyed between posting and running.
						if (getView() != null) {
							ImageButton liveButton;
							// Animates the same live button that the current sub-layout shows, so
							// a phone in landscape animates the landscape copy.
							if (!mIsTablet) {
								if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
									liveButton = (ImageButton) getView().findViewById(R.id.buttonLiveStreamLandscap);
								} else {
									liveButton = (ImageButton) getView().findViewById(R.id.buttonLiveStream);
								}
							} else {
								liveButton = (ImageButton) getView().findViewById(R.id.buttonLiveStream);
							}
							// Starting with up true, the tick at 100 ms shows tv_barre_bas and the
							// tick at 200 ms shows tv_barre_haut, and then the cycle repeats; when
							// live streams are disabled the button is never made visible, so it
							// stays GONE.
							if (up) {
								if (TVAppConfig.getInstance().hasLiveVideoStreamsEnabled()) {
									liveButton.setVisibility(View.VISIBLE);
									liveButton.setImageResource(R.drawable.tv_barre_bas);
								}
								up = false;
							} else {
								if (TVAppConfig.getInstance().hasLiveVideoStreamsEnabled()) {
									liveButton.setVisibility(View.VISIBLE);
									liveButton.setImageResource(R.drawable.tv_barre_haut);
								}
								up = true;
							}

						}

					}

				});
			}

		}

	}

	@Override
	public void onDestroy() {
		// A second cancel has no effect if onDestroyView already stopped the timer; removing the
		// listener stops ZappingHelper from calling into this fragment.
		myTimer.cancel();
		ZappingHelper.removeListener(this);
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Tablets keep the portrait layout on rotation, so only phones switch sub-layouts; getView
		// is used unchecked, so this relies on the view already existing.
		if (!mIsTablet) {
			RelativeLayout layoutPortrait = (RelativeLayout) getView().findViewById(R.id.layoutPortrait);
			RelativeLayout layoutLandscape = (RelativeLayout) getView().findViewById(R.id.layoutLandscape);
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) { // landscape
				layoutPortrait.setVisibility(View.GONE);
				layoutLandscape.setVisibility(View.VISIBLE);
				// Each rotation into landscape sets a new click listener, which replaces any
				// earlier listener on the same button.
				final ImageButton liveButton = (ImageButton) getView().findViewById(R.id.buttonLiveStreamLandscap);
				if (TVAppConfig.getInstance().hasLiveVideoStreamsEnabled()) {
					liveButton.setVisibility(View.VISIBLE);
				} else {
					liveButton.setVisibility(View.GONE);
				}
				liveButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent i = new Intent(getActivity(), LiveActivity.class);
						startActivity(i);

					}
				});
			} else { // portrait
				layoutPortrait.setVisibility(View.VISIBLE);
				layoutLandscape.setVisibility(View.GONE);
			}

		}

	}

	/**
	 * Connection and device-list events leave the top bar unchanged; only remote availability
	 * affects it.
	 */
	@Override
	public void onDeviceConnected(ZappingHelper zappingHelper, ZappingDevice device) {

	}

	@Override
	public void onDeviceDisconnected(ZappingHelper zappingHelper, ZappingDevice device) {

	}

	@Override
	public void onRemoteAvailabilityChanged(ZappingHelper zappingHelper, final boolean available) {
		Log.w("TopBar_Zapping", "onRemoteAvailabilityChanged(" + zappingHelper + ", " + available + ")");
		// The visibility change is posted through mHandler instead of being made directly, so it
		// runs on the handler's thread after this callback returns.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				if (available) {
					mRemoteButton.setVisibility(View.VISIBLE);
				} else {
					mRemoteButton.setVisibility(View.GONE);
				}
			}
		});
	}

	@Override
	public void onDeviceListChanged(ZappingHelper zappingHelper, List<ZappingDevice> devices) {

	}

}
