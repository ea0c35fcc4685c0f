package stubs.ads;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import stubs.StubServer;

/**
 * Stand-in for the ad mediation's dispatcher and for the bundled ad SDK's ad-unit server.
 * Dispatcher: GET /v1.3.1/&lt;appId&gt; gives the placements' configuration (stubs/ads/dispatcher.json,
 * valid one hour); POST /v1.3.1/adrequest/&lt;appId&gt; and /v1.3.1/event/&lt;appId&gt; keep the uploaded
 * records and ask for each record to be sent as it comes (interval -1). Ad unit:
 * GET /ws/adunit/get.php gives the ad list of stubs/ads/adunit.json.
 */
public final class AdServers {

    public static final String DISPATCHER = "dispatcher.example-sdk.example";
    /** Upload bodies received, oldest first. */
    public static final List<String> AD_REQUESTS = Collections.synchronizedList(new ArrayList<String>());
    public static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<String>());

    private AdServers() {}

    public static void register() {
        StubServer.route(DISPATCHER, "/v1.3.1/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                String appId = ex.getRequestURI().getPath().substring("/v1.3.1/".length());
                String config = new String(Files.readAllBytes(Paths.get("stubs/ads/dispatcher.json")), "UTF-8")
                        .replace("\"appid\": \"\"", "\"appid\": \"" + appId + "\"");
                SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("GMT"));
                ex.getResponseHeaders().set("Expires", format.format(new Date(System.currentTimeMillis() + 3600000)));
                StubServer.send(ex, 200, "application/json", config.getBytes("UTF-8"));
            }
        });
        StubServer.route(DISPATCHER, "/v1.3.1/adrequest/", upload(AD_REQUESTS, "Adrequest-Rsync-Interval"));
        StubServer.route(DISPATCHER, "/v1.3.1/event/", upload(EVENTS, "Event-Rsync-Interval"));
        StubServer.route("sdk.adservice.example", "/ws/adunit/get.php", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                StubServer.send(ex, 200, "application/json", Files.readAllBytes(Paths.get("stubs/ads/adunit.json")));
            }
        });
    }

    private static HttpHandler upload(final List<String> received, final String intervalHeader) {
        return new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                if (!"POST".equals(ex.getRequestMethod())) {
                    StubServer.send(ex, 405, "text/plain", new byte[0]);
                    return;
                }
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                InputStream in = ex.getRequestBody();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; )
                    body.write(buffer, 0, n);
                received.add(body.toString("UTF-8"));
                ex.getResponseHeaders().set(intervalHeader, "-1");
                StubServer.send(ex, 200, "application/json", "{}".getBytes("UTF-8"));
            }
        };
    }
}
