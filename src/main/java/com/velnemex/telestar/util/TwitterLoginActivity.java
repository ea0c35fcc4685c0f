/*
 * Runs the OAuth authorization step in an embedded WebView and hands the outcome back through
 * setResult. A worker thread gets a request token from the shared TwitterHelper client, then posts
 * to the UI thread to load the authorization URL. The first finished page whose URL starts with
 * CALLBACK_URL ends the activity with RESULT_OK, that URL as data and the token as the
 * "requestToken" extra. If the token request throws, the activity finishes without setting a
 * result.
 */
package com.velnemex.telestar.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.velnemex.telestar.R;

import twitter4j.auth.RequestToken;

public class TwitterLoginActivity extends Activity {
	
	private static final String TAG = "TwitterLoginActivity";
	
	/**
	 * Only compared as a prefix against finished page URLs; the WebView is never sent here
	 * directly.
	 */
	private static final String CALLBACK_URL = "http://www.tv-guide.example/twitterCallback";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_popup_twitter_login);
		
		Thread t = new Thread() {
			@Override
			public void run() {
				try {
					// getOAuthRequestToken does network I/O, which is why this runs on a separate
					// thread.
					final RequestToken requestToken =
							TwitterHelper.getInstance().getTwitter().getOAuthRequestToken();
					
					final String fullAuthUrl = requestToken.getAuthorizationURL();
					Log.d(TAG, "Open the following URL and grant access to your account:");
					Log.d(TAG, fullAuthUrl);
					
					final ProgressBar mLoadingView = (ProgressBar) findViewById(R.id.progressBar);
					
					final WebView webView = (WebView) findViewById(R.id.webView);
					// WebView setup must run on the UI thread, so it is posted from this worker.
					webView.post(new Runnable() {
						@Override
						public void run() {
							webView.setWebViewClient(new WebViewClient() {
								@Override
								public void onPageStarted(WebView view, String url,
										Bitmap favicon) {
									mLoadingView.setVisibility(View.VISIBLE);
								}
						    	  
								@Override
								public void onPageFinished(WebView view, String url) {
									mLoadingView.setVisibility(View.INVISIBLE);
									
									// The full callback URL, query included, is returned along
									// with the token it belongs to.
									if(url.startsWith(CALLBACK_URL)) {
										Intent data = new Intent();
										data.setData(Uri.parse(url));
										data.putExtra("requestToken", requestToken);
										setResult(Activity.RESULT_OK, data);
										
										finish();
									}
								}
							});
							webView.loadUrl(fullAuthUrl);
						}
					});
				}
				catch (Exception e) {
					e.printStackTrace();
					finish();
				}
			}
		};
		t.start();
	}
}
