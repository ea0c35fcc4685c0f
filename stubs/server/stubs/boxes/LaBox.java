package stubs.boxes;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.conscrypt.Conscrypt;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.extensions.IExtension;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.protocols.IProtocol;
import org.java_websocket.protocols.Protocol;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

/**
 * Stand-in for a cable box found over UPnP (manufacturer "Broadcom Corporation") that takes
 * JSON commands over a TLS WebSocket on port 7682 with subprotocol lws-bidirectional-protocol
 * (self-signed key stubs/labox.p12). Records "Press <code>" and "GotoLive <channel>" in received.
 */
public final class LaBox {
    public static final String UDN = "uuid:5a7e11b0-0000-4000-8000-00000000b0c5";
    public static final BlockingQueue<String> received = Boxes.received("LaBox");
    private static boolean started;

    private LaBox() {}

    public static synchronized void start() throws Exception {
        if (started)
            return;
        started = true;
        Boxes.start();
        Boxes.announce("/labox/desc.xml", Boxes.description("urn:schemas-upnp-org:device:MediaRenderer:1", "LaBox",
            "Broadcom Corporation", UDN, ""), UDN);
        char[] password = "labox-stand-in".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        FileInputStream in = new FileInputStream("stubs/labox.p12");
        keys.load(in, password);
        in.close();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        // Conscrypt, as the stand-ins' https front (StubServer): a JDK server fails once Robolectric installs it
        SSLContext tls = SSLContext.getInstance("TLS", Conscrypt.newProvider());
        tls.init(kmf.getKeyManagers(), null, null);
        Draft draft = new Draft_6455(Collections.<IExtension>emptyList(),
            Collections.<IProtocol>singletonList(new Protocol("lws-bidirectional-protocol")));
        WebSocketServer server = new WebSocketServer(new InetSocketAddress("127.0.0.1", 7682), Collections.singletonList(draft)) {
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
            }

            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            }

            public void onMessage(WebSocket conn, String message) {
                JsonObject params = JsonParser.parseString(message).getAsJsonObject().getAsJsonObject("Params");
                String action = params.get("Action").getAsString();
                if (action.equals("ButtonEvent")) {
                    received.add("Press " + params.getAsJsonArray("Press").get(0).getAsInt());
                } else if (action.equals("CustomEvent") && params.get("Event").getAsString().equals("GotoLive")) {
                    JsonArray channel = params.getAsJsonArray("Params");
                    received.add("GotoLive " + channel.get(0).getAsInt());
                }
                conn.send("{\"Result\":\"OK\"}");
            }

            public void onError(WebSocket conn, Exception e) {
                e.printStackTrace();
            }

            public void onStart() {
            }
        };
        server.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(tls));
        server.setReuseAddr(true);
        server.start();
    }
}
