/*
 * Stand-in for the Facebook SDK's Request (the Graph API of a sign-in service that can't be had
 * here). The stand-in account's feed lives in memory: a post to me/feed needs an open session
 * with publish_actions, and the same message twice in a row is refused as a duplicate (506).
 */
package com.facebook;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Request {

	public interface Callback {
		void onCompleted(Response response);
	}

	private static final List<String> FEED = new ArrayList<String>();

	private final Session mSession;
	private final String mGraphPath;
	private final Bundle mParameters;
	private final HttpMethod mHttpMethod;
	private final Callback mCallback;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		mSession = session;
		mGraphPath = graphPath;
		mParameters = parameters != null ? parameters : new Bundle();
		mHttpMethod = httpMethod != null ? httpMethod : HttpMethod.GET;
		mCallback = callback;
	}

	Callback getCallback() {
		return mCallback;
	}

	Response executeAndWait() {
		if (mSession == null || !mSession.isOpened()) {
			return new Response(null, new FacebookRequestError(190, "An active access token must be used"));
		}
		if (!"me/feed".equals(mGraphPath) || mHttpMethod != HttpMethod.POST) {
			return new Response(null, new FacebookRequestError(100, "Unsupported request: " + mHttpMethod + " " + mGraphPath));
		}
		if (!mSession.getPermissions().contains("publish_actions")) {
			return new Response(null, new FacebookRequestError(200, "The user hasn't authorized the application to perform this action"));
		}
		String message = mParameters.getString("message");
		synchronized (FEED) {
			if (message != null && !FEED.isEmpty() && message.equals(FEED.get(FEED.size() - 1))) {
				return new Response(null, new FacebookRequestError(506, "Duplicate status message"));
			}
			FEED.add(message);
			try {
				return new Response(new JSONObject().put("id", "me_" + FEED.size()), null);
			} catch (JSONException e) {
				return new Response(null, new FacebookRequestError(1, e.getMessage()));
			}
		}
	}
}
