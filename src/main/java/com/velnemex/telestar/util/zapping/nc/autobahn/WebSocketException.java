/*
 * Checked exception for WebSocket failures, built from a message alone or a message and cause.
 */
package com.velnemex.telestar.util.zapping.nc.autobahn;

public class WebSocketException extends Exception {

	private static final long serialVersionUID = 1L;

	public WebSocketException(String message) {
		super(message);
	}

	public WebSocketException(String message, Throwable cause) {
		super(message, cause);
	}
}
