package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.conscrypt.Conscrypt;

/**
 * Stand-in servers' shared front door: one HTTP server on 127.0.0.1:80 (stubs/hosts maps every
 * server name the app uses to this machine). Each stand-in registers its handlers by host name and
 * path prefix; a request goes to the longest prefix registered for its Host header. The same routes
 * answer https on 127.0.0.1:443 with the self-signed key stubs/https.p12 (its names: the https hosts
 * the app calls), which the tests trust through javax.net.ssl.trustStore.
 */
public final class StubServer {
    private static final Map<String, HttpHandler> ROUTES = new TreeMap<String, HttpHandler>();
    private static HttpServer server;
    private static HttpsServer httpsServer;

    private StubServer() {}

    /** Routes requests for host (no port) whose path starts with prefix to handler. */
    public static synchronized void route(String host, String prefix, HttpHandler handler) {
        ROUTES.put(host + prefix, handler);
    }

    /** Starts the server once; later calls do nothing. */
    public static synchronized void start() throws IOException {
        if (server != null)
            return;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        HttpHandler dispatch = new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                dispatch(ex);
            }
        };
        server.createContext("/", dispatch);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        try {
            char[] password = "stand-in".toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            FileInputStream in = new FileInputStream("stubs/https.p12");
            keys.load(in, password);
            in.close();
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, password);
            // Conscrypt, as in Robolectric's Android: once Robolectric installs it first, a JDK server's
            // handshake hands its EC parameters to it and fails, whenever the server was started
            SSLContext tls = SSLContext.getInstance("TLS", Conscrypt.newProvider());
            tls.init(kmf.getKeyManagers(), null, null);
            httpsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
            httpsServer.setHttpsConfigurator(new HttpsConfigurator(tls));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        httpsServer.createContext("/", dispatch);
        httpsServer.setExecutor(Executors.newCachedThreadPool());
        httpsServer.start();
    }

    static void dispatch(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "");
        String key = host + ex.getRequestURI().getPath();
        HttpHandler best = null;
        int bestLength = -1;
        synchronized (StubServer.class) {
            for (Map.Entry<String, HttpHandler> e : ROUTES.entrySet())
                if (key.startsWith(e.getKey()) && e.getKey().length() > bestLength) {
                    best = e.getValue();
                    bestLength = e.getKey().length();
                }
        }
        try {
            if (best == null)
                send(ex, 404, "text/plain", ("no stand-in for " + key).getBytes("UTF-8"));
            else
                best.handle(ex);
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
        }
    }

    /** Sends a whole answer, never cached by the app's HTTP cache. */
    public static void send(HttpExchange ex, int code, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}
