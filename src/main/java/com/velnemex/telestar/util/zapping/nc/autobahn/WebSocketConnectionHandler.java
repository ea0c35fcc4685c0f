package com.velnemex.telestar.util.zapping.nc.autobahn;

/**
 * Connection handler doing nothing; subclasses override what they need.
 */
public class WebSocketConnectionHandler implements WebSocket.ConnectionHandler {

	@Override
	public void onOpen() {
	}

	@Override
	public void onClose(int code, String reason) {
	}

	@Override
	public void onTextMessage(String payload) {
	}
}
