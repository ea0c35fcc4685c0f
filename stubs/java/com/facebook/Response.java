/*
 * Stand-in for the Facebook SDK's Response (Graph requests, see Request).
 */
package com.facebook;

import org.json.JSONObject;

public class Response {
	private final JSONObject mGraphObject;
	private final FacebookRequestError mError;

	Response(JSONObject graphObject, FacebookRequestError error) {
		mGraphObject = graphObject;
		mError = error;
	}

	/**
	 * Gives a JSONObject here; the SDK returns a GraphObject.
	 */
	public JSONObject getGraphObject() {
		return mGraphObject;
	}

	public FacebookRequestError getError() {
		return mError;
	}

	@Override
	public String toString() {
		return "{Response: graphObject: " + mGraphObject + ", error: " + mError + "}";
	}
}
