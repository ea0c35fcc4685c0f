/*
 * Base activity that ties several services to its lifecycle. It forwards create, resume, pause,
 * result, save and destroy events to a Facebook UiLifecycleHelper, registers itself with the
 * Twitter helper on resume, and keeps a Google API client with the location API connected while
 * resumed. When resumed after the app went to the background, it opens the interstitial ad screen
 * once. publishFacebookStory posts to the user's feed, first asking for the publish permission if
 * needed and finishing the post in onSessionStateChange. showTweetToSend opens a dialog with a
 * prefilled tweet for a program airing or a news item and posts the edited text.
 */
package com.velnemex.telestar.ui.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velnemex.telestar.R;
import com.velnemex.telestar.TelestarApplication;
import com.velnemex.telestar.model.TVNews;
import com.velnemex.telestar.model.TVProgramAiring;
import com.velnemex.telestar.ui.popups.InterstitialAdsViewerActivity;
import com.velnemex.telestar.util.AnalyticsHelper;
import com.velnemex.telestar.util.ConnectivityUtility;
import com.velnemex.telestar.util.TimeHelper;
import com.velnemex.telestar.util.TwitterHelper;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.soltebex.util.MNGPreference;
import com.ubikod.capptain.android.sdk.CapptainAgent;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import twitter4j.TwitterException;

public class PopupActivity extends FragmentActivity {
	private static final String		TAG							= "PopupActivity";
	private UiLifecycleHelper		uiHelper;

	private Bundle					mPublishParams;

	private boolean					mIsResumed					= false;

	protected boolean				mIsTablet;
	protected Handler				mHandler					= new Handler();

	protected MNGPreference 		mngPreference				= null;
	protected GoogleApiClient		mGoogleApiClient;

	public View						view;

	/**
	 * Routes every session state change reported by the helper to onSessionStateChange.
	 */
	private Session.StatusCallback	callback					= new Session.StatusCallback() {
																	@Override
																	public void call(Session session, SessionState state, Exception exception) {
																		onSessionStateChange(session, state, exception);
																	}
																};

	private static final String		PENDING_PUBLISH_KEY			= "pendingPublishReauthorization";
	private static final List<String>		PERMISSIONS					= Arrays.asList("publish_actions");
	/**
	 * Set while a publish-permission request is outstanding; cleared when the updated token
	 * arrives and the saved post is sent.
	 */
	private boolean					mPendingPublishReauthorization	= false;

	public static final int			ADS_LAUNCH							= 2;

	private ConnectivityUtility		connectivityUtility;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mIsTablet = getResources().getBoolean(R.bool.is_tablet);
		
		super.onCreate(savedInstanceState);
		
		this.uiHelper = new UiLifecycleHelper(this, callback);
		this.uiHelper.onCreate(savedInstanceState);

		this.connectivityUtility = new ConnectivityUtility(this.getApplicationContext());
		
		this.mGoogleApiClient = new GoogleApiClient.Builder(this)
		.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
			@Override
			public void onConnected(Bundle connectionHint) {
				Log.d(TAG, "GoogleApiClient localization api connected");
				// mngPreference exists only while the client is connected; onPause resets it to
				// null when disconnecting.
				mngPreference = new MNGPreference();
			}
			@Override
			public void onConnectionSuspended(int cause) {
				Log.v(TAG, "GoogleApiClient localization api suspended");
			}
		})
		.addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
			@Override
			public void onConnectionFailed(ConnectionResult result) {
				Log.d(TAG, "GoogleApiClient localization api connexion failed");
			}
		})
		.addApi(LocationServices.API).build();
	}

	@Override
	protected void onResume() {
		
		super.onResume();
		
		AnalyticsHelper.getInstance().trackPage(this);
		
		this.uiHelper.onResume();
		this.mIsResumed = true;
		TwitterHelper.getInstance().setCurrentActivity(this);

		mGoogleApiClient.connect();
		
		// The flag is cleared before the ad screen starts, so the interstitial opens once per
		// return from the background rather than on every resume.
		if (TelestarApplication.isBackgrounded()) {
			TelestarApplication.setIsBackgrounded(false);
			Intent intent = new Intent(this, InterstitialAdsViewerActivity.class);
			startActivity(intent);
		}

	}

	@Override
	protected void onPause() {
		super.onPause();

		this.uiHelper.onPause();
		this.mIsResumed = false;
		
		// Disconnects only a client that is connected or still connecting, which pairs with the
		// connect in onResume.
		if (this.mGoogleApiClient.isConnected() || this.mGoogleApiClient.isConnecting()) {
			this.mngPreference = null;
			this.mGoogleApiClient.disconnect();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		this.uiHelper.onActivityResult(requestCode, resultCode, data);
		TwitterHelper.getInstance().onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.uiHelper.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the pending flag next to the helper's own saved session state.
		outState.putBoolean(PENDING_PUBLISH_KEY, this.mPendingPublishReauthorization);
		this.uiHelper.onSaveInstanceState(outState);
	}

	protected void onSessionStateChange(Session session, SessionState state, Exception exception) {
		// Ignored while paused. On an OPENED_TOKEN_UPDATED state with a request pending, the
		// params saved by publishFacebookStory are posted again, now with the new permission; the
		// closed state gets no handling.
		if (this.mIsResumed) {
			if (state.isOpened()) {
				if (this.mPendingPublishReauthorization && state.equals(SessionState.OPENED_TOKEN_UPDATED)) {
					this.mPendingPublishReauthorization = false;
					publishFacebookStory(this.mPublishParams);
				}
			}
			else if (state.isClosed()) {
				
			}
		}
	}

	/**
	 * Returns false at the first element that superset lacks, and an empty subset yields true;
	 * with PERMISSIONS as the subset, a session holding email and publish_actions passes.
	 */
	private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
		for (String string : subset) {
			if (!superset.contains(string)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Null params are ignored, and the params are kept in mPublishParams so onSessionStateChange
	 * can retry after reauthorization.
	 */
	public void publishFacebookStory(Bundle postParams) {
		if (postParams != null) {
			this.mPublishParams = postParams;
			Session session = Session.getActiveSession();
			List<String> permissions = session.getPermissions();
			// Without the publish permission nothing is posted now; the request leads to a session
			// state change, and that change completes the post.
			if (!isSubsetOf(PERMISSIONS, permissions)) {
				this.mPendingPublishReauthorization = true;
				Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(this, PERMISSIONS);
				session.requestNewPublishPermissions(newPermissionsRequest);
			}
			else {
				Request.Callback callback = new Request.Callback() {
					@Override
					public void onCompleted(Response response) {
						Log.d(TAG, "onCompleted(" + response + ")");
						Log.d(TAG, "response.getGraphObject(): " + response.getGraphObject());

						FacebookRequestError error = response.getError();
						if (error != null) {
							Log.e(TAG, "Facebook post error: " + error);
							// Error code 506 gets the duplicate-post message, and any other error
							// gets the generic failure message.
							if (error.getErrorCode() == 506) {
								Toast.makeText(getApplicationContext(), R.string.facebook_post_duplicate, Toast.LENGTH_LONG).show();
							}
							else {
								Toast.makeText(getApplicationContext(), R.string.facebook_post_failed, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(getApplicationContext(), R.string.facebook_post_done, Toast.LENGTH_LONG).show();
						}
					}
				};
				// Posts the params to the me/feed graph path on a background task; the in-progress
				// toast shows at once, before the callback's result toast.
				Request request = new Request(session, "me/feed", postParams, HttpMethod.POST, callback);
				RequestAsyncTask task = new com.facebook.RequestAsyncTask(request);
				task.execute();
				Toast.makeText(getApplicationContext(), R.string.facebook_post_in_progress, Toast.LENGTH_SHORT).show();
			}
		}
	}

	private class ViewHolder {
		public TextView	screenName;
		public Button	envoyer;
		public Button	anuller;
		public EditText	txtUserMsg;
	}

	public void showTweetToSend(final TVProgramAiring mAiring, final TVNews news) {
		runOnUiThread(new Runnable() {
			// Kept as fields of the Runnable so that the send listener can compare the edited text
			// against the prefilled message and channel.
			String title;
			String channel;
			String date;
			String time;
			String message;
			String format;
			
			@Override
			public void run() {
				final AlertDialog dialog = new AlertDialog.Builder(PopupActivity.this).create();
	
				if (mAiring != null) {
					
					title = mAiring.title;
					channel = mAiring.channel.name;
					date = DateFormat.format(getResources().getString(R.string.program_date_format), new Date(mAiring.start * 1000L))
							.toString();
					time = DateFormat.format(getResources().getString(R.string.program_time_format), new Date(mAiring.start * 1000L))
							.toString();
					
					// Times are in seconds: with start 1000 and runtime 600 the program ends at
					// 1600, so a now of 1700 picks the past-program text, 1200 the current one and
					// 900 the upcoming one.
					if (mAiring.start + mAiring.runtime < TimeHelper.now()) {
						format = PopupActivity.this.getString(R.string.past_program_twitter_message);
					} else if ((mAiring.start <= TimeHelper.now()) && (TimeHelper.now() < mAiring.start + mAiring.runtime)) {
						format = PopupActivity.this.getString(R.string.current_program_twitter_message);
					} else {
						format = PopupActivity.this.getString(R.string.next_program_twitter_message);
					}
					
					// The format string receives the title, the channel prefixed with #, the date
					// and the time, in that order.
					message = String.format(format, title, "#" + channel, date, time);
				}
	
				// The view is inflated and wired only when none is held; send, cancel and the
				// cancel listener each set view back to null, so the next call builds a fresh one
				// for the current airing or news item.
				if (view == null) {
					view = getLayoutInflater().inflate(R.layout.twitter_msg_popup, null, false);
	
					final ViewHolder holder = new ViewHolder();
					holder.screenName = (TextView) view.findViewById(R.id.screenName);
					holder.txtUserMsg = (EditText) view.findViewById(R.id.txtMsg);
					holder.txtUserMsg.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_default_disabled_focused_holo_dark));
					holder.envoyer = (Button) view.findViewById(R.id.btnEnvoyer);
					holder.anuller = (Button) view.findViewById(R.id.btnAnnuler);
	
					if (mAiring != null) {
						holder.txtUserMsg.setText(message);
					}
					else {
						// With no airing, news must be non-null; its title, a fixed message from
						// resources and its link prefill the text.
						holder.txtUserMsg.setText(news.getTitle() + ":\n " + getResources().getString(R.string.news_twitter_message) + "\n"
								+ news.getLink());
					}
					holder.txtUserMsg.requestFocus();
	
					holder.envoyer.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// événement Capptain : publier tweet
							CapptainAgent.getInstance(PopupActivity.this)
									.sendEvent(PopupActivity.this.getResources().getString(R.string.event_publier_tweet), null);
	
							// Non-empty text is posted, possibly with extra text added; for news a
							// reply suffix from resources is always appended.
							if (!"".equals(holder.txtUserMsg.getText().toString())) {
								String frmt = holder.txtUserMsg.getText().toString();
								
								if (mAiring != null) {
	
									// The edited text is taken as plain text. If it still equals
									// the prefilled message, ignoring case, it is posted as is.
									// Otherwise the channel name is appended when it is missing.
									String msg = frmt;
	
									if (msg.equalsIgnoreCase(message)) {
										TwitterHelper.getInstance().postMessage(msg);
									}
									else {
										if (msg.contains(channel)) {
											TwitterHelper.getInstance().postMessage(msg);
										}
										else {
											TwitterHelper.getInstance().postMessage(
													msg + " " + getResources().getString(R.string.tweet_reponse_message) + " " + channel);
										}
									}
	
								}
								else {
									TwitterHelper.getInstance().postMessage(
											frmt + " " + getResources().getString(R.string.tweet_reponse_message2));
	
								}
								dialog.dismiss();
								view = null;
							}
							else {
								// Empty text still tweets the prefilled message for an airing; for
								// news nothing is posted and the dialog just closes.
								if (mAiring != null) {
									TwitterHelper.getInstance().postMessage(message);
								}
								dialog.dismiss();
								view = null;
							}
						}
					});
	
					holder.anuller.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// événement Capptain : annuler tweet
							CapptainAgent.getInstance(PopupActivity.this)
									.sendEvent(PopupActivity.this.getResources().getString(R.string.event_annuler_tweet), null);
							dialog.dismiss();
							view = null;
						}
					});
	
					// Shows the logged-in user's handle; if the helper throws, the exception is
					// printed and the screen name keeps its layout text.
					try {
						TwitterHelper.getInstance().setCurrentActivity(PopupActivity.this);
						holder.screenName.setText("@" + TwitterHelper.getInstance().getTwitter().getScreenName());
					}
					catch (IllegalStateException e1) {
						e1.printStackTrace();
					}
					catch (TwitterException e1) {
						e1.printStackTrace();
					}
	
				}
				else {
					// A retained view that was hidden is shown again, keeping the text and
					// listeners set when it was first inflated.
					if (view.getVisibility() == View.GONE) {
						view.setVisibility(View.VISIBLE);
					}
				}
				dialog.setView(view);
	
				// Cancelling the dialog also clears view, so the next call rebuilds it.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface cancelledDialog) {
						cancelledDialog.dismiss();
						view = null;
					}
				});
	
				dialog.show();
			}
		});

	}
}
