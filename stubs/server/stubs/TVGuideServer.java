package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.msgpack.MessagePack;
import org.msgpack.type.Value;
import org.msgpack.type.ValueFactory;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.XZOutputStream;

/**
 * Stand-in for the TV-guide API (host telestar.api.velnemex.com, base /api/mobile/v1) and the
 * magazine's news feed (host www.magazine.example). Answers are built from stubs/data/tvguide.json:
 * schedules are computed for the asked day from each channel's daily plan, searches filter the
 * data. msgpack answers are written with msgpack 0.6 (raw strings); large ones are xz-compressed.
 * start() also starts the social network's stand-in (SocialServer).
 */
public final class TVGuideServer {
    public static final String API_HOST = "telestar.api.velnemex.com";
    public static final String NEWS_HOST = "www.magazine.example";
    private static final String BASE = "/api/mobile/v1";
    private static final String MSGPACK = "application/x-amazintv";
    private static final String MSGPACK_XZ = "application/x-amazintv-compressed";
    private static final long WEEK = 7 * 86400;

    public static JsonObject data;
    /** While set, the news feed is out of order (503), as when the magazine's server fails. */
    public static volatile boolean newsFeedDown;
    static ZoneId zone;
    private static boolean started;

    private TVGuideServer() {}

    /** Registers the stand-ins on the shared front and starts it; later calls do nothing. */
    public static synchronized void start() throws IOException {
        if (started)
            return;
        data = JsonParser.parseReader(new InputStreamReader(Files.newInputStream(Paths.get("stubs/data/tvguide.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        zone = ZoneId.of(data.get("timeZone").getAsString());
        StubServer.route(API_HOST, BASE + "/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                api(ex, ex.getRequestURI().getPath().substring(BASE.length()));
            }
        });
        HttpHandler image = new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                image(ex);
            }
        };
        StubServer.route(API_HOST, "/media/", image);
        StubServer.route(NEWS_HOST, "/images/", image);
        StubServer.route(API_HOST, "/live/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                livePlaylist(ex, ex.getRequestURI().getPath());
            }
        });
        StubServer.route(NEWS_HOST, "/feed/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                if (newsFeedDown)
                    StubServer.send(ex, 503, "text/plain", "feed unavailable".getBytes(StandardCharsets.UTF_8));
                else
                    json(ex, news());
            }
        });
        SocialServer.register();
        StubServer.start();
        started = true;
    }

    // ---------------------------------------------------------------- routing

    private static void api(HttpExchange ex, String path) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        Matcher m;
        if (path.equals("/config/android")) {
            json(ex, data.getAsJsonObject("config"));
        } else if (path.equals("/lineups/all.amtv")) {
            msgpack(ex, lineups(), false);
        } else if ((m = match("/lineups/([^/]+)/schedules/(-?\\d+)\\.amtv", path)) != null) {
            msgpack(ex, schedule(m.group(1), Long.parseLong(m.group(2))), true);
        } else if ((m = match("/lineups/([^/]+)/search\\.json", path)) != null) {
            json(ex, search(m.group(1), param(query, "q")));
        } else if (path.equals("/reference.amtv")) {
            JsonObject reference = new JsonObject();
            reference.addProperty("version", 1);
            reference.add("genres", data.get("genres"));
            reference.add("types", data.get("types"));
            msgpack(ex, reference, false);
        } else if ((m = match("/programs/(\\d+)\\.amtv", path)) != null && program(m.group(1)) != null) {
            JsonObject root = new JsonObject();
            root.addProperty("version", 1);
            root.add("program", programDetails(program(m.group(1))));
            msgpack(ex, root, false);
        } else if ((m = match("/programs/(\\d+)/similars\\.amtv", path)) != null && program(m.group(1)) != null) {
            msgpack(ex, similars(program(m.group(1))), false);
        } else if (path.equals("/buzz/airings/now")) {
            json(ex, buzz(now(), now() + 1, false));
        } else if (path.equals("/buzz/airings/last24h")) {
            json(ex, buzz(now() - 86400, now(), true));
        } else if (path.equals("/tvseries/all.amtv")) {
            msgpack(ex, allSeries(), true);
        } else if ((m = match("/tvseries/(\\d+)/(artworks|videos|airings)\\.amtv", path)) != null && series(m.group(1)) != null) {
            msgpack(ex, seriesPart(series(m.group(1)), m.group(2)), false);
        } else if ((m = match("/tvseries/(\\d+)/seasons/(\\d+)\\.amtv", path)) != null && series(m.group(1)) != null) {
            msgpack(ex, season(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))), false);
        } else if (path.equals("/zapping/all.json")) {
            json(ex, zapping());
        } else if ((m = match("/channels/(\\d+)/live", path)) != null && channel(Integer.parseInt(m.group(1))) != null) {
            msgpack(ex, live(Integer.parseInt(m.group(1))), false);
        } else if (path.equals("/latest/android.json")) {
            json(ex, data.getAsJsonObject("latest"));
        } else if (path.endsWith(".png") || path.endsWith(".jpg")) {
            image(ex);
        } else {
            StubServer.send(ex, 404, "text/plain", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    static String param(String rawQuery, String name) throws IOException {
        if (rawQuery != null)
            for (String pair : rawQuery.split("&"))
                if (pair.startsWith(name + "="))
                    return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
        return "";
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    // ---------------------------------------------------------------- the schedule

    /** One airing computed from a channel's plan. */
    static final class Airing {
        final int channel;
        final long start;
        final long end;
        final JsonObject program;

        Airing(int channel, long start, long end, JsonObject program) {
            this.channel = channel;
            this.start = start;
            this.end = end;
            this.program = program;
        }
    }

    /** Airings of a channel overlapping [from, to), in order. */
    static List<Airing> airings(int channelId, long from, long to) {
        JsonArray plan = data.getAsJsonObject("plans").getAsJsonArray(String.valueOf(channelId));
        List<Airing> result = new ArrayList<Airing>();
        LocalDate last = Instant.ofEpochSecond(to).atZone(zone).toLocalDate().plusDays(1);
        for (LocalDate day = Instant.ofEpochSecond(from).atZone(zone).toLocalDate().minusDays(1); !day.isAfter(last); day = day.plusDays(1)) {
            for (int i = 0; i < plan.size(); i++) {
                long start = slotStart(day, plan.get(i));
                long end = i + 1 < plan.size() ? slotStart(day, plan.get(i + 1)) : slotStart(day.plusDays(1), plan.get(0));
                if (end > from && start < to)
                    result.add(new Airing(channelId, start, end, slotProgram(day, plan.get(i))));
            }
        }
        return result;
    }

    private static long slotStart(LocalDate day, JsonElement slot) {
        return day.atTime(LocalTime.parse(slot.getAsJsonArray().get(0).getAsString())).atZone(zone).toEpochSecond();
    }

    /** A slot names one program, or a list that rotates from one day to the next. */
    private static JsonObject slotProgram(LocalDate day, JsonElement slot) {
        JsonElement p = slot.getAsJsonArray().get(1);
        if (p.isJsonArray())
            p = p.getAsJsonArray().get((int) (day.toEpochDay() % p.getAsJsonArray().size()));
        return program(p.getAsString());
    }

    /** [runtime minutes, program id, category, genre, artwork id, title, summary, tags]. */
    static JsonArray packed(Airing airing) {
        JsonObject p = airing.program;
        JsonArray a = new JsonArray();
        a.add((airing.end - airing.start) / 60);
        a.add(p.get("id").getAsInt());
        a.add(p.get("category").getAsInt());
        a.add(p.get("genre").getAsInt());
        a.add(p.has("artwork") ? p.get("artwork").getAsInt() : 0);
        a.add(p.get("title").getAsString());
        a.add(p.get("summary").getAsString());
        a.add(p.has("tags") ? p.get("tags") : new JsonArray());
        return a;
    }

    private static JsonObject schedule(String lineup, long segment) {
        JsonObject schedule = new JsonObject();
        for (JsonObject channel : channels(lineup)) {
            List<Airing> airings = airings(channel.get("id").getAsInt(), segment * 86400, (segment + 1) * 86400);
            JsonObject entry = new JsonObject();
            entry.addProperty("start", airings.get(0).start);
            JsonArray packed = new JsonArray();
            for (Airing airing : airings)
                packed.add(packed(airing));
            entry.add("airings", packed);
            schedule.add(channel.get("id").getAsString(), entry);
        }
        JsonObject root = new JsonObject();
        root.addProperty("version", 1);
        root.add("schedule", schedule);
        return root;
    }

    /** Channels of a lineup; "webtv" holds the live channels. */
    static List<JsonObject> channels(String lineup) {
        List<JsonObject> result = new ArrayList<JsonObject>();
        for (JsonElement e : data.getAsJsonArray("channels")) {
            JsonObject channel = e.getAsJsonObject();
            if (channel.getAsJsonObject("lineups").has(lineup)
                    || lineup.equals("webtv") && channel.getAsJsonArray("tags").contains(new JsonPrimitive("live")))
                result.add(channel);
        }
        return result;
    }

    static JsonObject channel(int id) {
        for (JsonElement e : data.getAsJsonArray("channels"))
            if (e.getAsJsonObject().get("id").getAsInt() == id)
                return e.getAsJsonObject();
        return null;
    }

    private static List<Airing> allAirings(long from, long to) {
        List<Airing> result = new ArrayList<Airing>();
        for (JsonElement e : data.getAsJsonArray("channels"))
            result.addAll(airings(e.getAsJsonObject().get("id").getAsInt(), from, to));
        result.sort((a, b) -> Long.compare(a.start, b.start));
        return result;
    }

    // ---------------------------------------------------------------- answers

    private static JsonObject lineups() {
        JsonArray channels = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("channels"))
            channels.add(e);
        JsonObject root = new JsonObject();
        root.addProperty("version", 1);
        root.add("channels", channels);
        return root;
    }

    static JsonObject program(String id) {
        for (JsonElement e : data.getAsJsonArray("programs"))
            if (e.getAsJsonObject().get("id").getAsString().equals(id))
                return e.getAsJsonObject();
        return null;
    }

    private static JsonObject programDetails(JsonObject p) {
        JsonObject d = new JsonObject();
        for (String key : new String[] {"title", "runtime", "summary", "year", "season", "episode", "twitter", "credits"})
            if (p.has(key))
                d.add(key, p.get(key));
        if (p.has("subtitle"))
            d.add("sub-title", p.get("subtitle"));
        if (p.has("review"))
            d.add("review", p.get("review"));
        JsonArray artworks = new JsonArray();
        if (p.has("artworks"))
            for (JsonElement id : p.getAsJsonArray("artworks")) {
                JsonObject artwork = new JsonObject();
                artwork.add("md_id", id);
                artworks.add(artwork);
            }
        d.add("artworks", artworks);
        d.add("videos", p.has("videos") ? p.get("videos") : new JsonArray());
        JsonArray airings = new JsonArray();
        for (Airing airing : allAirings(now(), now() + WEEK))
            if (airing.program == p) {
                JsonObject a = new JsonObject();
                a.addProperty("channel", airing.channel);
                a.addProperty("airtime", airing.start);
                airings.add(a);
            }
        d.add("airings", airings);
        return d;
    }

    /** The next airing of each other program of the same category. */
    private static JsonObject similars(JsonObject p) {
        JsonArray airings = new JsonArray();
        List<JsonObject> seen = new ArrayList<JsonObject>();
        for (Airing airing : allAirings(now(), now() + WEEK))
            if (airing.program != p && !seen.contains(airing.program)
                    && airing.program.get("category").equals(p.get("category"))) {
                seen.add(airing.program);
                airings.add(airingRef(airing));
            }
        JsonObject root = new JsonObject();
        root.add("airings", airings);
        return root;
    }

    private static JsonObject airingRef(Airing airing) {
        JsonObject a = new JsonObject();
        a.addProperty("channel", airing.channel);
        a.addProperty("start", airing.start);
        a.add("packed", packed(airing));
        return a;
    }

    /** Buzz of the airings on air in [from, to) (now), or started in it (last 24 h). */
    private static JsonObject buzz(long from, long to, boolean withStart) {
        JsonArray results = new JsonArray();
        for (Airing airing : allAirings(from, to))
            if (!withStart || airing.start >= from) {
                JsonObject b = new JsonObject();
                b.addProperty("channel", airing.channel);
                if (withStart)
                    b.addProperty("start", airing.start);
                b.add("buzz", airing.program.get("buzz"));
                results.add(b);
            }
        JsonObject root = new JsonObject();
        root.add("results", results);
        return root;
    }

    private static JsonObject search(String lineup, String q) {
        String query = q.trim().toLowerCase();
        JsonArray channels = new JsonArray();
        JsonArray airings = new JsonArray();
        JsonArray series = new JsonArray();
        if (!query.isEmpty()) {
            List<JsonObject> lineupChannels = channels(lineup);
            for (JsonObject channel : lineupChannels)
                if (channel.get("name").getAsString().toLowerCase().contains(query))
                    channels.add(channel.get("id"));
            for (JsonObject channel : lineupChannels)
                for (Airing airing : airings(channel.get("id").getAsInt(), now(), now() + WEEK))
                    if (airing.program.get("title").getAsString().toLowerCase().contains(query) || credited(airing.program, query))
                        airings.add(airingRef(airing));
            for (JsonElement e : data.getAsJsonArray("series"))
                if (e.getAsJsonObject().get("title").getAsString().toLowerCase().contains(query)) {
                    JsonObject s = new JsonObject();
                    s.add("id", e.getAsJsonObject().get("id"));
                    series.add(s);
                }
        }
        JsonObject root = new JsonObject();
        root.add("channels", channels);
        root.add("airings", airings);
        root.add("tvseries", series);
        return root;
    }

    /** Whether someone in the program's credits (a list or a single person per role) has the query in the name. */
    private static boolean credited(JsonObject program, String query) {
        if (program.has("credits"))
            for (Map.Entry<String, JsonElement> role : program.getAsJsonObject("credits").entrySet()) {
                JsonArray people = new JsonArray();
                if (role.getValue().isJsonArray())
                    people.addAll(role.getValue().getAsJsonArray());
                else
                    people.add(role.getValue());
                for (JsonElement person : people)
                    if (person.getAsJsonObject().get("name").getAsString().toLowerCase().contains(query))
                        return true;
            }
        return false;
    }

    static JsonObject series(String id) {
        for (JsonElement e : data.getAsJsonArray("series"))
            if (e.getAsJsonObject().get("id").getAsString().equals(id))
                return e.getAsJsonObject();
        return null;
    }

    private static JsonObject allSeries() {
        JsonArray list = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("series")) {
            JsonObject s = e.getAsJsonObject().deepCopy();
            s.addProperty("artworks", s.getAsJsonArray("artworks").size());
            s.addProperty("videos", s.getAsJsonArray("videos").size());
            list.add(s);
        }
        JsonObject root = new JsonObject();
        root.addProperty("version", 1);
        root.add("tvseries", list);
        root.add("tags", data.get("seriesTags"));
        return root;
    }

    private static JsonObject seriesPart(JsonObject series, String part) {
        JsonObject root = new JsonObject();
        root.addProperty("version", 1);
        if (part.equals("airings")) {
            JsonArray airings = new JsonArray();
            for (Airing airing : allAirings(now(), now() + WEEK))
                if (airing.program.has("series") && airing.program.get("series").equals(series.get("id"))) {
                    JsonObject a = new JsonObject();
                    a.addProperty("channel", airing.channel);
                    a.addProperty("airtime", airing.start);
                    a.add("season", airing.program.get("season"));
                    a.add("episode", airing.program.get("episode"));
                    airings.add(a);
                }
            root.add("airings", airings);
        } else {
            root.add(part, series.get(part));
        }
        return root;
    }

    private static JsonObject season(int seriesId, int season) {
        JsonArray episodes = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("programs")) {
            JsonObject p = e.getAsJsonObject();
            if (p.has("series") && p.get("series").getAsInt() == seriesId && p.get("season").getAsInt() == season)
                episodes.add(programDetails(p));
        }
        JsonObject root = new JsonObject();
        root.addProperty("version", 1);
        root.add("episodes", episodes);
        return root;
    }

    private static JsonObject zapping() {
        JsonArray videos = new JsonArray();
        LocalDate today = LocalDate.now(zone);
        for (JsonElement e : data.getAsJsonArray("zapping")) {
            JsonObject z = e.getAsJsonObject();
            JsonObject video = new JsonObject();
            video.addProperty("day", today.minusDays(z.get("daysAgo").getAsLong()).toString());
            JsonObject mobile = new JsonObject();
            mobile.add("mobile", z.get("video"));
            video.add("video", mobile);
            video.add("thumbnail", z.get("thumbnail"));
            videos.add(video);
        }
        JsonObject root = new JsonObject();
        root.add("videos", videos);
        return root;
    }

    /** A live channel's description: its variants from the data (an hls one points at its master playlist) and preroll. */
    private static JsonObject live(int channelId) {
        JsonObject description = data.getAsJsonObject("live").getAsJsonObject(String.valueOf(channelId));
        JsonArray video = new JsonArray();
        JsonObject preroll = new JsonObject();
        preroll.addProperty("uninterrupted_count", 0);
        preroll.add("adservers", new JsonArray());
        if (description != null) {
            for (JsonElement e : description.getAsJsonArray("video")) {
                JsonObject variant = e.getAsJsonObject().deepCopy();
                if (variant.remove("bandwidths") != null)
                    variant.addProperty("src", "http://" + API_HOST + "/live/" + channelId + "/index.m3u8");
                video.add(variant);
            }
            if (description.has("preroll"))
                preroll = description.getAsJsonObject("preroll");
        }
        JsonObject root = new JsonObject();
        root.addProperty("version", 1);
        root.add("title", channel(channelId).get("name"));
        root.add("video", video);
        root.add("preroll", preroll);
        return root;
    }

    /** /live/<id>/index.m3u8: master playlist of the channel's hls bandwidths; /live/<id>/<bandwidth>/...: a media playlist. */
    private static void livePlaylist(HttpExchange ex, String path) throws IOException {
        Matcher m = match("/live/(\\d+)/index\\.m3u8", path);
        String playlist = "#EXTM3U\n";
        if (m == null) {
            playlist += "#EXT-X-TARGETDURATION:10\n#EXTINF:10,\nsegment0.ts\n#EXT-X-ENDLIST\n";
        } else {
            JsonObject description = data.getAsJsonObject("live").getAsJsonObject(m.group(1));
            if (description != null)
                for (JsonElement variant : description.getAsJsonArray("video"))
                    if (variant.getAsJsonObject().has("bandwidths"))
                        for (JsonElement bandwidth : variant.getAsJsonObject().getAsJsonArray("bandwidths"))
                            playlist += "#EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH=" + bandwidth + "\n" + bandwidth + "/index.m3u8\n";
            if (!playlist.contains("BANDWIDTH")) {
                StubServer.send(ex, 404, "text/plain", ("no live stream: " + path).getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        StubServer.send(ex, 200, "application/vnd.apple.mpegurl", playlist.getBytes(StandardCharsets.UTF_8));
    }

    private static JsonObject news() {
        DateTimeFormatter published = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        JsonArray news = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("news")) {
            JsonObject n = e.getAsJsonObject().deepCopy();
            long at = now() - n.remove("hoursAgo").getAsLong() * 3600;
            n.addProperty("published", Instant.ofEpochSecond(at).atZone(zone).format(published));
            news.add(n);
        }
        JsonObject root = new JsonObject();
        root.add("news", news);
        return root;
    }

    /** A plain image of the size the path asks for (".../WxH.png"), coloured by the path. */
    public static void image(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Matcher m = Pattern.compile("(\\d+)x(\\d+)\\.(png|jpg)$").matcher(path);
        int w = 64, h = 64;
        if (m.find()) {
            w = Math.max(1, Math.min(2048, Integer.parseInt(m.group(1))));
            h = Math.max(1, Math.min(2048, Integer.parseInt(m.group(2))));
        }
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((path.hashCode() & 0xff) / 255f, 0.5f, 0.8f);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        StubServer.send(ex, 200, "image/png", out.toByteArray());
    }

    // ---------------------------------------------------------------- encodings

    static void json(HttpExchange ex, JsonObject body) throws IOException {
        StubServer.send(ex, 200, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void msgpack(HttpExchange ex, JsonObject body, boolean compressed) throws IOException {
        byte[] bytes = new MessagePack().write(toValue(body));
        if (compressed) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            XZOutputStream xz = new XZOutputStream(out, new LZMA2Options());
            xz.write(bytes);
            xz.close();
            bytes = out.toByteArray();
        }
        StubServer.send(ex, 200, compressed ? MSGPACK_XZ : MSGPACK, bytes);
    }

    /** JSON to msgpack; object keys made of digits become integer keys (schedules, reference). */
    static Value toValue(JsonElement e) {
        if (e.isJsonObject()) {
            List<Value> kv = new ArrayList<Value>();
            for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet()) {
                String key = entry.getKey();
                kv.add(key.matches("\\d+") ? ValueFactory.createIntegerValue(Long.parseLong(key)) : ValueFactory.createRawValue(key));
                kv.add(toValue(entry.getValue()));
            }
            return ValueFactory.createMapValue(kv.toArray(new Value[0]));
        }
        if (e.isJsonArray()) {
            List<Value> items = new ArrayList<Value>();
            for (JsonElement item : e.getAsJsonArray())
                items.add(toValue(item));
            return ValueFactory.createArrayValue(items.toArray(new Value[0]));
        }
        if (e.isJsonNull())
            return ValueFactory.createNilValue();
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean())
            return ValueFactory.createBooleanValue(p.getAsBoolean());
        if (p.isNumber())
            return p.getAsString().matches("-?\\d+") ? ValueFactory.createIntegerValue(p.getAsLong()) : ValueFactory.createFloatValue(p.getAsDouble());
        return ValueFactory.createRawValue(p.getAsString());
    }
}
