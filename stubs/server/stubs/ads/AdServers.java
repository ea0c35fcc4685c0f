package stubs.ads;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import stubs.StubServer;
import stubs.TVGuideServer;

/**
 * Stand-in for the ad mediation's dispatcher and for the bundled ad SDK's ad-unit server.
 * Dispatcher: GET /v1.3.1/&lt;appId&gt; gives the placements' configuration (stubs/ads/dispatcher.json,
 * valid one hour); POST /v1.3.1/adrequest/&lt;appId&gt; and /v1.3.1/event/&lt;appId&gt; keep the uploaded
 * records and answer the upload interval in seconds: the system property stubs.ads.interval, -1 by
 * default (each record is sent as it comes). Ad unit (sdk.adservice.example, events.adservice.example):
 * GET /ws/adunit/get.php gives the ad list of stubs/ads/adunit.json, /ws/adunit/img/&lt;name&gt;-WxH.png
 * its images; POST /ws/generic/dictionary.php gives the texts of stubs/ads/dictionary.json for the
 * asked language and sets; POST /ws/sdk/generic/v2/processevents.php keeps the ad events ("ACK");
 * GET /ws/adunit/ops.php keeps the missed opportunities ({"error":0}).
 */
public final class AdServers {

    public static final String DISPATCHER = "dispatcher.example-sdk.example";
    /** Upload bodies received, oldest first. */
    public static final List<String> AD_REQUESTS = Collections.synchronizedList(new ArrayList<String>());
    public static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<String>());
    /** The ad unit's events (each upload's JSON array) and missed opportunities (query strings), oldest first. */
    public static final List<String> AD_UNIT_EVENTS = Collections.synchronizedList(new ArrayList<String>());
    public static final List<String> MISSED_OPPORTUNITIES = Collections.synchronizedList(new ArrayList<String>());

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
        StubServer.route("sdk.adservice.example", "/ws/adunit/img/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                TVGuideServer.image(ex);
            }
        });
        StubServer.route("sdk.adservice.example", "/ws/generic/dictionary.php", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                Map<String, String> form = form(body(ex));
                JsonObject sets = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/ads/dictionary.json")), "UTF-8")).getAsJsonObject();
                JsonObject texts = new JsonObject();
                for (String set : String.valueOf(form.get("sets")).split(","))
                    if (sets.has(set) && sets.getAsJsonObject(set).has(form.get("lang")))
                        for (Map.Entry<String, JsonElement> text : sets.getAsJsonObject(set).getAsJsonObject(form.get("lang")).entrySet())
                            texts.add(text.getKey(), text.getValue());
                JsonObject answer = new JsonObject();
                answer.add(String.valueOf(form.get("lang")), texts);
                StubServer.send(ex, 200, "application/json", answer.toString().getBytes("UTF-8"));
            }
        });
        StubServer.route("events.adservice.example", "/ws/sdk/generic/v2/processevents.php", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                String events = form(body(ex)).get("events");
                if (events == null) {
                    StubServer.send(ex, 400, "text/plain", "no events".getBytes("UTF-8"));
                    return;
                }
                AD_UNIT_EVENTS.add(events);
                StubServer.send(ex, 200, "text/plain", "ACK".getBytes("UTF-8"));
            }
        });
        StubServer.route("events.adservice.example", "/ws/adunit/ops.php", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                MISSED_OPPORTUNITIES.add(String.valueOf(ex.getRequestURI().getRawQuery()));
                StubServer.send(ex, 200, "application/json", "{\"error\":0}".getBytes("UTF-8"));
            }
        });
    }

    private static String body(HttpExchange ex) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
            body.write(buffer, 0, n);
        return body.toString("UTF-8");
    }

    /** The fields of a form (application/x-www-form-urlencoded). */
    private static Map<String, String> form(String body) throws IOException {
        Map<String, String> fields = new HashMap<String, String>();
        for (String field : body.split("&"))
            if (field.contains("="))
                fields.put(URLDecoder.decode(field.substring(0, field.indexOf('=')), "UTF-8"),
                        URLDecoder.decode(field.substring(field.indexOf('=') + 1), "UTF-8"));
        return fields;
    }

    private static HttpHandler upload(final List<String> received, final String intervalHeader) {
        return new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                if (!"POST".equals(ex.getRequestMethod())) {
                    StubServer.send(ex, 405, "text/plain", new byte[0]);
                    return;
                }
                received.add(body(ex));
                ex.getResponseHeaders().set(intervalHeader, System.getProperty("stubs.ads.interval", "-1"));
                StubServer.send(ex, 200, "application/json", "{}".getBytes("UTF-8"));
            }
        };
    }
}
