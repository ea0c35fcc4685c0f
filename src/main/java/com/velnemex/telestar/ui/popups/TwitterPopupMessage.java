/*
 * Composes and sends a tweet from a popup. The message is prefilled from whichever of airing, news
 * or series arrives in the intent, checked in that order, while a Status extra turns the popup
 * into a reply screen. The user's screen name is fetched on a worker thread. Pressing send posts
 * the text through TwitterHelper.postMessage for content, or sends an in-reply-to status on a
 * worker thread for a reply. Then the popup closes. Before each Twitter call, TwitterHelper's
 * current activity is set to this popup, and both buttons log an analytics event.
 */
package com.velnemex.telestar.ui.popups;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velnemex.telestar.R;
import com.velnemex.telestar.model.TVNews;
import com.velnemex.telestar.model.TVProgramAiring;
import com.velnemex.telestar.model.TVSeries;
import com.velnemex.telestar.ui.core.PopupActivity;
import com.velnemex.telestar.util.TimeHelper;
import com.velnemex.telestar.util.TwitterHelper;
import com.ubikod.capptain.android.sdk.CapptainAgent;

import java.util.Date;

import twitter4j.Status;
import twitter4j.StatusUpdate;
import twitter4j.TwitterException;

public class TwitterPopupMessage extends PopupActivity {
	private TextView screenName;
	private EditText txtUserMsg;
	private Button envoyer;
	private Button annuler;
	private TVProgramAiring mAiring;
	private Status mStatus;
	private TVNews mNews;
	private TVSeries mSerie;

	private String title;
	private String channel;
	private String date;
	private String time;
	private String link;

	private String format;
	private String message;

	public final static String EXTRA_PROGRAM_AIRING = "extraProgramAiring";
	/**
	 * Callers must use this exact key string to pass the status to reply to.
	 */
	public final static String EXTRA_STATUS = "estraStatus";
	public final static String EXTRA_NEWS = "extraNews";
	public final static String EXTRA_SERIE = "extraSerie";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.twitter_msg_popup);

		screenName = (TextView) findViewById(R.id.screenName);
		txtUserMsg = (EditText) findViewById(R.id.txtMsg);
		
		txtUserMsg.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_default_disabled_focused_holo_dark));
		envoyer = (Button) findViewById(R.id.btnEnvoyer);
		annuler = (Button) findViewById(R.id.btnAnnuler);
		// Each extra may be absent and then stays null, and the checks below decide the mode from
		// which ones are set.
		mAiring = (TVProgramAiring) getIntent().getSerializableExtra(EXTRA_PROGRAM_AIRING);
		mStatus = (Status) getIntent().getSerializableExtra(EXTRA_STATUS);
		mNews = (TVNews) getIntent().getSerializableExtra(EXTRA_NEWS);
		mSerie = (TVSeries) getIntent().getSerializableExtra(EXTRA_SERIE);
		// The current activity is registered before getTwitter. Reading the screen name is a
		// network call, so it runs on a worker thread and the text is set on the UI thread; either
		// exception is only logged and the screen name keeps its layout text.
		TwitterHelper.getInstance().setCurrentActivity(TwitterPopupMessage.this);
		new Thread() {
			@Override
			public void run() {
				try {
					final String name = "@" + TwitterHelper.getInstance().getTwitter().getScreenName();
					runOnUiThread(new Runnable() {
						public void run() {
							screenName.setText(name);
						}
					});
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (TwitterException e) {
					e.printStackTrace();
				}
			}
		}.start();

		// An airing wins over news, and news wins over a series. Only the first one present fills
		// the message.
		if (mAiring != null) {
			title = mAiring.title;
			channel = mAiring.channel.name;
			// Date and time both come from the airing's start in seconds, converted to
			// milliseconds.
			date = DateFormat.format(getResources().getString(R.string.program_date_format),
					new Date(mAiring.start * 1000L)).toString();
	
			time = DateFormat.format(getResources().getString(R.string.program_time_format),
					new Date(mAiring.start * 1000L)).toString();
			
			// There are three cases: the airing has ended (start plus runtime is before now), it
			// is on now, or it is upcoming. For example, with start 1000, runtime 600 and now
			// 1300, the end is 1600, so the first test fails and the second holds, giving the
			// current-program text.
			if (mAiring.start + mAiring.runtime < TimeHelper.now()) {
				format = getString(R.string.past_program_twitter_message);
			} else if (mAiring.start <= TimeHelper.now() && TimeHelper.now() < mAiring.start + mAiring.runtime) {
				format = getString(R.string.current_program_twitter_message);
			} else {
				format = getString(R.string.next_program_twitter_message);
			}
	
			// The format string receives title, channel, date and time in that order, so the past,
			// current and next message resources must use those argument positions.
			message = String.format(format, title, channel, date, time);
		} else {
			if (mNews != null) {
				title = mNews.getTitle();
				link = mNews.getLink();
				format = getString(R.string.news_twitter_message);
				message = String.format(format, title, link);
			} else {
				if (mSerie != null) {
					
					// The first Twitter tag of the series is preferred over its title when the tag
					// list is non-empty.
					if (mSerie.twitterTags != null && mSerie.twitterTags.size() > 0) {
						title = mSerie.twitterTags.get(0);
					} else {
						title = mSerie.title;
					}
					
					format = getString(R.string.serie_twitter_message);
					message = String.format(format, title);
				} else {
					// With no content extra, which includes the reply case, the text box starts
					// empty.
					message = "";
				}
			}
		}

		txtUserMsg.setText(message);
        txtUserMsg.requestFocus();
		envoyer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CapptainAgent.getInstance(TwitterPopupMessage.this).sendEvent(
						getResources().getString(R.string.event_publier_tweet), null);
				// When content is present, it takes precedence over a status passed in the same
				// intent, and that status is then ignored.
				if (mAiring != null || mNews != null || mSerie != null) {
					String msg = txtUserMsg.getText().toString();
					// Empty text neither posts anything nor closes the popup.
					if (!msg.isEmpty()) {
						TwitterHelper.getInstance().setCurrentActivity(TwitterPopupMessage.this);
						TwitterHelper.getInstance().postMessage(msg);
						finish();
					}
				} else if (mStatus != null) {

					if (!"".equals(txtUserMsg.getText().toString())) {
						TwitterHelper.getInstance().setCurrentActivity(TwitterPopupMessage.this);
						// The reply is prefixed with "@screenName : " and linked with
						// inReplyToStatusId, so the recipient sees it in the thread; the call
						// runs on a worker thread and its toast is shown on the UI thread.
						final StatusUpdate reply = new StatusUpdate("@" + mStatus.getUser().getScreenName() + " : "+  txtUserMsg
								.getText().toString()).inReplyToStatusId(mStatus.getId());
						new Thread() {
							@Override
							public void run() {
								// The result picks a string resource. Only a TwitterException
								// selects the failure message.
								int result;
								try {
									TwitterHelper.getInstance().getTwitter().updateStatus(reply);
									result = R.string.tweet_reponse_success;
								} catch (TwitterException e) {
									result = R.string.tweet_reponse_failed;
								}
								// The text is resolved on the worker thread, and only the toast is
								// posted to the UI thread.
								final String text = getResources().getString(result);
								runOnUiThread(new Runnable() {
									public void run() {
										Toast.makeText(TwitterPopupMessage.this, text, Toast.LENGTH_SHORT).show();
									}
								});
							}
						}.start();
						// The popup closes at once; a failed reply shows a short failure toast.
						finish();
					}
				}
			}
		});

		annuler.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancelling logs its own event and closes without posting anything.
				CapptainAgent.getInstance(TwitterPopupMessage.this).sendEvent(
						getResources().getString(R.string.event_annuler_tweet), null);
				finish();
			}
		});
	}
}
