/*
 * Shows a popup with two buttons that connect or disconnect the user's Twitter and Facebook
 * accounts. bindButton reads the stored state (an open Facebook Session, or a non-null Twitter
 * access token in SettingsHelper) and sets each button label and its connected flag. The click
 * handlers read those flags to choose between disconnecting in place and starting a login activity
 * for a result. onActivityResult handles each login's return. For Twitter it swaps the request
 * token and verifier for an access token on a background thread, stores it, and rebinds.
 */
package com.velnemex.telestar.ui.screens.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnemex.telestar.R;
import com.velnemex.telestar.TelestarApplication;
import com.velnemex.telestar.ui.core.FontManager;
import com.velnemex.telestar.ui.core.PopupActivity;
import com.velnemex.telestar.ui.popups.FacebookLoginPopupActivity;
import com.velnemex.telestar.util.SettingsHelper;
import com.velnemex.telestar.util.TwitterHelper;
import com.velnemex.telestar.util.TwitterLoginActivity;
import com.facebook.Session;
import com.ubikod.capptain.android.sdk.CapptainAgent;

import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class SocialPopupActivity extends PopupActivity
{
	/**
	 * Request codes tell the two login activities apart in onActivityResult, so they must differ.
	 */
	private static final int REQUEST_FACEBOOK_LOGIN = 1;
	private static final int REQUEST_TWITTER_LOGIN = 2000;


	private Button btnViewTwitter;
	private Button btnViewFacebook;
	private TextView txtTitle;
	private TextView txtTitle2;
	/**
	 * These flags mirror the labels that bindButton sets, and the click handlers branch on them,
	 * so they are only current once bindButton's posted runnable has run.
	 */
	private boolean isFaceBookConnected;
	private boolean isTwitterConnected;



	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_popup_social_accounts);

		txtTitle = (TextView) findViewById(R.id.textViewTitle);
		txtTitle2 = (TextView) findViewById(R.id.textViewTitle2);
		FontManager.getInstance().setFont(this, R.id.textViewTitle, 3);
		FontManager.getInstance().setFont(this, R.id.textViewTitle2, 2);

		btnViewTwitter = (Button) findViewById(R.id.btnViewTwitter);
		btnViewFacebook = (Button) findViewById(R.id.btnViewFacebook);
		FontManager.getInstance().setFont(this, R.id.btnViewTwitter, 2);
		FontManager.getInstance().setFont(this, R.id.btnViewFacebook, 2);

		ImageView close = (ImageView) findViewById(R.id.btnClose);
		close.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		// Sets the initial labels and flags from stored session state; it touches the buttons, so
		// they must be found above first.
		bindButton();
		btnViewTwitter.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if (isTwitterConnected)
				{
					// Disconnecting shuts down the shared Twitter client and clears the stored
					// token that bindButton tests. It also removes every WebView cookie;
					// CookieSyncManager has to be created before its getInstance is called.
					TwitterHelper.getInstance().getTwitter().shutdown();
					SettingsHelper.getInstance().setTwitterAccessToken(null);
					CookieSyncManager.createInstance(SocialPopupActivity.this);
					CookieManager cookieManager = CookieManager.getInstance();
					cookieManager.removeAllCookie();
					CookieSyncManager.getInstance().sync();
					bindButton();
				}
				else
				{
					Intent intent = new Intent(SocialPopupActivity.this, TwitterLoginActivity.class);
					// The result comes back to onActivityResult under REQUEST_TWITTER_LOGIN.
					startActivityForResult(intent, REQUEST_TWITTER_LOGIN);
				}

			}
		});

		btnViewFacebook.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if (isFaceBookConnected)
				{
					// The session is non-null here because the flag is only true when bindButton
					// saw an open session; closing it makes the isOpened check fail on rebind.
					Session session = Session.getActiveSession();
					session.closeAndClearTokenInformation();
					bindButton();
				}
				else{
					// Only a RESULT_FIRST_USER return refreshes the buttons; any other result code
					// leaves them as they were.
					Intent intent = new Intent(TelestarApplication.getAppContext(), FacebookLoginPopupActivity.class);
					startActivityForResult(intent,REQUEST_FACEBOOK_LOGIN);
				}
			}
		});
	}
	
	@Override
	public void onResume()
	{
		// CALPPTAIN SCREEN TRACKING RE-ACTIVATION
		super.onResume();
		// Reports this screen to Capptain under the popup_settings_social label each time the
		// activity resumes.
		CapptainAgent.getInstance(this).startActivity(this,getResources().getString(R.string.popup_settings_social), null);
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case REQUEST_TWITTER_LOGIN : 

				switch (resultCode)
				{

					case RESULT_OK :
						// The returned Intent carries a callback URI whose query holds
						// oauth_verifier, plus the serialized RequestToken under "requestToken".
						final Uri uri = data.getData();
						

						final RequestToken requestToken = (RequestToken) data.getSerializableExtra("requestToken");

						// The oauth_token value is read and discarded; only the verifier is used
						// in the exchange.
						uri.getQueryParameter("oauth_token");
						final String authVerifier = uri.getQueryParameter("oauth_verifier");

						// The token exchange runs on a new thread, and bindButton posts its view
						// work back to the UI thread. Any exception is only printed, which leaves
						// the token unset and the buttons unchanged.
						Thread t = new Thread()
						{

							@Override
							public void run()
							{
								try
								{
									AccessToken accessToken = TwitterHelper.getInstance().getTwitter().getOAuthAccessToken(requestToken, authVerifier);
									SettingsHelper.getInstance().setTwitterAccessToken(accessToken);
									isTwitterConnected = true;
									bindButton();

								}
								catch (Exception e)
								{
									e.printStackTrace();

								}
							}
						};
						t.start();

						break;
					case RESULT_CANCELED :

						break;

				}
				break;
			case REQUEST_FACEBOOK_LOGIN :

				switch (resultCode)
				{

					case RESULT_FIRST_USER :
						bindButton();
						break;

				}
				break;
		}
	}
	
	public void bindButton()
	{
		
		// Posted with runOnUiThread because this is called from click handlers and also from the
		// background token thread in onActivityResult, and the button text must change on the UI
		// thread.
		SocialPopupActivity.this.runOnUiThread(new Runnable()
		{
			
			@Override
			public void run()
			{
				
				Session session = Session.getActiveSession();
				// A missing active Session or one that is not opened both count as disconnected.
				if(session!=null && session.isOpened())
				{
					btnViewFacebook.setText(R.string.settings_social_disconnect);	
					isFaceBookConnected = true;
				}
				else
				{
					btnViewFacebook.setText(R.string.settings_social_connect);
					isFaceBookConnected = false;
				}

				// A non-null stored access token is the only test for Twitter; disconnecting sets
				// it back to null.
				if(SettingsHelper.getInstance().getTwitterAccessToken()!=null)
				{
					btnViewTwitter.setText(R.string.settings_social_disconnect);	
					isTwitterConnected = true;
				}
				else
					{
					btnViewTwitter.setText(R.string.settings_social_connect);
					isTwitterConnected = false;
				}
			}
		});
		
	}
	



}
