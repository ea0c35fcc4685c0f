/*
 * Contract of a client connection: connect with an address, optional subprotocols, a handler and
 * options, then send text and disconnect. setNewConnectionHandler swaps who receives the open,
 * close and message events without reconnecting.
 */
package com.velnemex.telestar.util.zapping.nc.autobahn;

/**
 * A WebSocket client connection. Callbacks come on the connection's own thread.
 */
public interface WebSocket {

	public interface ConnectionHandler {

		public void onOpen();

		public void onClose(int code, String reason);

		public void onTextMessage(String payload);
	}

	public void connect(String wsUri, String[] wsSubprotocols, ConnectionHandler wsHandler, WebSocketOptions options)
			throws WebSocketException;

	public void disconnect();

	public boolean isConnected();

	public void sendTextMessage(String payload);

	public void setNewConnectionHandler(ConnectionHandler wsHandler);
}
