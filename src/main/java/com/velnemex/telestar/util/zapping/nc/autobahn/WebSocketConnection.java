/*
 * Wraps one Java-WebSocket client per connect call, forwarding its open, message and close events
 * to the current ConnectionHandler and only logging errors. connect parses the address, turns the
 * subprotocols into Draft_6455 protocols, builds the client, sets a TLS socket factory for wss and
 * starts the library's connection. The handler field is volatile because setNewConnectionHandler
 * may swap it from another thread while the library's thread reads it.
 */
package com.velnemex.telestar.util.zapping.nc.autobahn;

import android.util.Log;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.extensions.IExtension;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.protocols.IProtocol;
import org.java_websocket.protocols.Protocol;

/**
 * WebSocket client over Java-WebSocket: ws and wss, the given subprotocols offered in the
 * handshake, and for wss an optional check of the server's certificate authority.
 */
public class WebSocketConnection implements WebSocket {

	private static final String TAG = "WebSocketConnection";

	private WebSocketClient mClient;
	private volatile ConnectionHandler mHandler;

	@Override
	public void connect(String wsUri, String[] wsSubprotocols, ConnectionHandler wsHandler, final WebSocketOptions options)
			throws WebSocketException {
		// Only an open client blocks a new connect; a client still connecting or already closed is
		// replaced.
		if (isConnected()) {
			throw new WebSocketException("already connected");
		}
		URI uri;
		try {
			uri = new URI(wsUri);
		} catch (URISyntaxException e) {
			// Wrapped so that callers handle one exception type.
			throw new WebSocketException("invalid WebSockets URI", e);
		}
		List<IProtocol> protocols = new ArrayList<IProtocol>();
		if (wsSubprotocols != null) {
			for (String subprotocol : wsSubprotocols) {
				protocols.add(new Protocol(subprotocol));
			}
		}
		mHandler = wsHandler;
		// Null options means the authority is checked.
		final boolean verify = options == null || options.getVerifyCertificateAuthority();
		mClient = new WebSocketClient(uri, new Draft_6455(Collections.<IExtension>emptyList(), protocols)) {
			@Override
			public void onOpen(ServerHandshake handshake) {
				// A null handler simply drops the event.
				if (mHandler != null) mHandler.onOpen();
			}

			@Override
			public void onMessage(String message) {
				if (mHandler != null) mHandler.onTextMessage(message);
			}

			@Override
			public void onClose(int code, String reason, boolean remote) {
				if (mHandler != null) mHandler.onClose(code, reason);
			}

			@Override
			public void onError(Exception e) {
				// Errors are only logged and are not passed to the handler.
				Log.w(TAG, "WebSocket error", e);
			}

			@Override
			protected void onSetSSLParameters(SSLParameters sslParameters) {
				// Without the authority check the host name is not checked either.
				if (verify) super.onSetSSLParameters(sslParameters);
			}
		};
		// A ws address gets no socket factory and uses a plain socket.
		if ("wss".equalsIgnoreCase(uri.getScheme())) {
			try {
				SSLContext context;
				if (verify) {
					// The platform's default context, with its default trust store.
					context = SSLContext.getDefault();
				} else {
					context = SSLContext.getInstance("TLS");
					context.init(null, new TrustManager[] { new X509TrustManager() {
						public void checkClientTrusted(X509Certificate[] chain, String authType) {
						}

						public void checkServerTrusted(X509Certificate[] chain, String authType) {
						}

						public X509Certificate[] getAcceptedIssuers() {
							return new X509Certificate[0];
						}
					} }, null);
				}
				mClient.setSocketFactory(context.getSocketFactory());
			} catch (Exception e) {
				// Any TLS setup failure aborts before connecting.
				throw new WebSocketException("TLS setup failed", e);
			}
		}
		mClient.connect();
	}

	@Override
	public void disconnect() {
		if (mClient != null) {
			mClient.close();
		}
	}

	@Override
	public boolean isConnected() {
		// False before the first connect, while connecting and after close.
		return mClient != null && mClient.isOpen();
	}

	@Override
	public void sendTextMessage(String payload) {
		// Needs a prior connect, since mClient is null before it, and the library refuses sends
		// while the socket is not open.
		mClient.send(payload);
	}

	@Override
	public void setNewConnectionHandler(ConnectionHandler wsHandler) {
		// Takes effect from the current client's next event; a later connect sets the handler
		// again.
		mHandler = wsHandler;
	}
}
