/*
 * Checked exception carrying a message, an optional cause and an integer code that callers can
 * read or replace after construction.
 */
package com.midevik.synchroscreenlib.common;

public class ErrorException extends Exception {
	private static final long serialVersionUID = 1L;
	private int mCode;

	public ErrorException(String message, int code) {
		super(message);
		mCode = code;
	}

	public ErrorException(String message, int code, Throwable t) {
		super(message, t);
		mCode = code;
	}

	public int getCode() {
		return mCode;
	}

	public void setCode(int code) {
		mCode = code;
	}

}
