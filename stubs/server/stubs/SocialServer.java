package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the social network's REST API as twitter4j calls it (host api.twitter.com, plain
 * http; twitter4j is pointed here by its own properties, src/test/resources/twitter4j.properties):
 * OAuth 1.0a token endpoints (the authorize page approves at once as the first user of the data
 * file and redirects to the callback), account check, user timeline, search, status update,
 * retweet and favourite. Users and statuses come from the "social" part of stubs/data/tvguide.json;
 * posts are kept in memory.
 */
final class SocialServer {
    static final String HOST = "api.twitter.com";

    /** request token -> callback, verifier, then access token -> user id */
    private static final Map<String, String> sCallbacks = new HashMap<String, String>();
    private static final Map<String, String> sVerifiers = new HashMap<String, String>();
    private static final Map<String, Long> sAccessTokens = new HashMap<String, Long>();
    private static JsonObject social;
    private static long sNextId = 990000;

    private SocialServer() {}

    static void register() {
        social = TVGuideServer.data.getAsJsonObject("social");
        StubServer.route(HOST, "/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                synchronized (SocialServer.class) {
                    handleRequest(ex);
                }
            }
        });
    }

    private static void handleRequest(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        String body = read(ex.getRequestBody());
        Map<String, String> oauth = oauthParams(ex.getRequestHeaders().getFirst("Authorization"));
        Matcher m;
        if (path.equals("/oauth/request_token")) {
            String token = "req" + (sNextId++);
            // the client sends its callback in the header or, as twitter4j does, in the body
            String callback = oauth.containsKey("oauth_callback") ? oauth.get("oauth_callback") : TVGuideServer.param(body, "oauth_callback");
            sCallbacks.put(token, !callback.isEmpty() && !callback.equals("oob") ? callback : social.get("callback").getAsString());
            text(ex, 200, "oauth_token=" + token + "&oauth_token_secret=s" + token + "&oauth_callback_confirmed=true");
        } else if (path.equals("/oauth/authorize") || path.equals("/oauth/authenticate")) {
            String token = TVGuideServer.param(query, "oauth_token");
            if (!sCallbacks.containsKey(token)) {
                text(ex, 401, "unknown request token");
                return;
            }
            String verifier = "v" + token;
            sVerifiers.put(token, verifier);
            ex.getResponseHeaders().set("Location", sCallbacks.get(token) + "?oauth_token=" + token + "&oauth_verifier=" + verifier);
            StubServer.send(ex, 302, "text/html", new byte[0]);
        } else if (path.equals("/oauth/access_token")) {
            String token = oauth.get("oauth_token");
            String verifier = oauth.containsKey("oauth_verifier") ? oauth.get("oauth_verifier") : TVGuideServer.param(body, "oauth_verifier");
            if (token == null || verifier == null || !verifier.equals(sVerifiers.remove(token))) {
                text(ex, 401, "bad verifier");
                return;
            }
            JsonObject user = social.getAsJsonArray("users").get(0).getAsJsonObject();
            String access = "acc" + (sNextId++);
            sAccessTokens.put(access, user.get("id").getAsLong());
            text(ex, 200, "oauth_token=" + access + "&oauth_token_secret=s" + access + "&user_id=" + user.get("id") + "&screen_name=" + user.get("screen_name").getAsString());
        } else if (!sAccessTokens.containsKey(oauth.get("oauth_token"))) {
            error(ex, 401, "Could not authenticate you");
        } else if (path.equals("/1.1/account/verify_credentials.json")) {
            json(ex, user(sAccessTokens.get(oauth.get("oauth_token"))).toString());
        } else if (path.equals("/1.1/statuses/user_timeline.json")) {
            JsonArray statuses = new JsonArray();
            String screenName = TVGuideServer.param(query, "screen_name");
            for (JsonElement e : social.getAsJsonArray("statuses"))
                if (user(e.getAsJsonObject().get("user").getAsLong()).get("screen_name").getAsString().equalsIgnoreCase(screenName))
                    statuses.add(status(e.getAsJsonObject()));
            json(ex, statuses.toString());
        } else if (path.equals("/1.1/search/tweets.json")) {
            String q = TVGuideServer.param(query, "q").toLowerCase();
            JsonArray statuses = new JsonArray();
            for (JsonElement e : social.getAsJsonArray("statuses"))
                if (e.getAsJsonObject().get("text").getAsString().toLowerCase().contains(q))
                    statuses.add(status(e.getAsJsonObject()));
            JsonObject metadata = new JsonObject();
            metadata.addProperty("query", URLEncoder.encode(q, "UTF-8"));
            metadata.addProperty("count", statuses.size());
            metadata.addProperty("max_id", 0);
            metadata.addProperty("since_id", 0);
            metadata.addProperty("completed_in", 0.01);
            JsonObject result = new JsonObject();
            result.add("statuses", statuses);
            result.add("search_metadata", metadata);
            json(ex, result.toString());
        } else if (path.equals("/1.1/statuses/update.json")) {
            JsonObject status = new JsonObject();
            status.addProperty("id", sNextId++);
            status.addProperty("user", sAccessTokens.get(oauth.get("oauth_token")));
            status.addProperty("hoursAgo", 0);
            status.addProperty("text", TVGuideServer.param(body, "status"));
            social.getAsJsonArray("statuses").add(status);
            json(ex, status(status).toString());
        } else if ((m = Pattern.compile("/1.1/statuses/retweet/(\\d+)\\.json").matcher(path)).matches() && find(m.group(1)) != null) {
            JsonObject retweet = status(find(m.group(1)));
            retweet.addProperty("retweeted", true);
            JsonObject status = status(find(m.group(1)));
            status.addProperty("id", sNextId++);
            status.add("user", user(sAccessTokens.get(oauth.get("oauth_token"))));
            status.add("retweeted_status", retweet);
            json(ex, status.toString());
        } else if (path.equals("/1.1/favorites/create.json") && find(TVGuideServer.param(query + "&" + body, "id")) != null) {
            // twitter4j sends the id in the query
            JsonObject status = status(find(TVGuideServer.param(query + "&" + body, "id")));
            status.addProperty("favorited", true);
            json(ex, status.toString());
        } else {
            error(ex, 404, "Sorry, that page does not exist");
        }
    }

    private static JsonObject find(String id) {
        for (JsonElement e : social.getAsJsonArray("statuses"))
            if (e.getAsJsonObject().get("id").getAsString().equals(id))
                return e.getAsJsonObject();
        return null;
    }

    private static String date(long epochSeconds) {
        SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(epochSeconds * 1000));
    }

    private static JsonObject user(long id) {
        for (JsonElement e : social.getAsJsonArray("users"))
            if (e.getAsJsonObject().get("id").getAsLong() == id) {
                JsonObject user = e.getAsJsonObject().deepCopy();
                user.addProperty("created_at", date(0));
                user.addProperty("profile_image_url", "http://" + TVGuideServer.API_HOST + "/media/users/" + id + "/48x48.png");
                user.addProperty("lang", "fr");
                return user;
            }
        return null;
    }

    /** A status as the API answers it, from a data entry {id, user, hoursAgo, text}. */
    private static JsonObject status(JsonObject entry) {
        JsonObject status = new JsonObject();
        status.add("id", entry.get("id"));
        status.addProperty("created_at", date(TVGuideServer.now() - entry.get("hoursAgo").getAsLong() * 3600));
        status.add("text", entry.get("text"));
        status.addProperty("source", "web");
        status.addProperty("lang", "fr");
        status.addProperty("favorited", false);
        status.addProperty("retweeted", false);
        status.addProperty("retweet_count", 0);
        status.add("user", user(entry.get("user").getAsLong()));
        return status;
    }

    /** The oauth_* values of an "OAuth k="v", ..." header. */
    private static Map<String, String> oauthParams(String header) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        if (header != null) {
            Matcher m = Pattern.compile("(oauth_\\w+)=\"([^\"]*)\"").matcher(header);
            while (m.find())
                params.put(m.group(1), java.net.URLDecoder.decode(m.group(2), "UTF-8"));
        }
        return params;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toString("UTF-8");
    }

    private static void text(HttpExchange ex, int code, String body) throws IOException {
        StubServer.send(ex, code, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void json(HttpExchange ex, String body) throws IOException {
        StubServer.send(ex, 200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void error(HttpExchange ex, int code, String message) throws IOException {
        String body = "{\"errors\":[{\"message\":\"" + message + "\",\"code\":" + (code == 401 ? 32 : 34) + "}]}";
        StubServer.send(ex, code, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }
}
