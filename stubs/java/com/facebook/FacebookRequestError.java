/*
 * Stand-in for the Facebook SDK's FacebookRequestError (Graph requests, see Request).
 */
package com.facebook;

public class FacebookRequestError {
	private final int mErrorCode;
	private final String mErrorMessage;

	FacebookRequestError(int errorCode, String errorMessage) {
		mErrorCode = errorCode;
		mErrorMessage = errorMessage;
	}

	public int getErrorCode() {
		return mErrorCode;
	}

	@Override
	public String toString() {
		return "{FacebookRequestError: errorCode: " + mErrorCode + ", errorMessage: " + mErrorMessage + "}";
	}
}
