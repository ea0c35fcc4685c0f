package stubs.boxes;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Random;
import java.util.concurrent.BlockingQueue;

/**
 * Stand-in for an LG TV driven over UDAP (HTTP on port 8080): showKey makes it show a pairing
 * code, hello with that code pairs, then it answers its channel list and takes key and channel
 * commands. Records each command it receives ("name k=v ...") in received.
 */
public final class LgBox {
    public static final String UDN = "uuid:5a7e11b0-0000-4000-8000-000000001900";
    /** major, minor, sourceIndex, physicalNum, name of each channel. */
    static final Object[][] CHANNELS = { { 1, 1, 1, 35, "TF1" }, { 2, 1, 1, 35, "France 2" }, { 3, 1, 1, 37, "France 3" },
        { 5, 1, 1, 26, "France 5" }, { 6, 1, 1, 33, "M6" }, { 7, 1, 1, 29, "Arte" }, { 8, 1, 1, 30, "C8" } };

    public static final BlockingQueue<String> received = Boxes.received("LG Smart TV");
    private static volatile String shownKey;
    private static volatile String pairedKey;
    private static boolean started;

    private LgBox() {}

    /** The code the TV shows after the last showKey. */
    public static String shownKey() {
        return shownKey;
    }

    public static void reset() {
        shownKey = pairedKey = null;
        received.clear();
    }

    public static synchronized void start() throws IOException {
        if (started)
            return;
        started = true;
        Boxes.start();
        Boxes.announce("/lg/desc.xml", Boxes.description("urn:schemas-udap:device:UDAPServer:1", "LG Smart TV", "LG Electronics",
            UDN, ""), UDN);
        Boxes.http("/udap/api/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                String path = ex.getRequestURI().getPath();
                if (path.equals("/udap/api/data")) {
                    if (pairedKey == null || !"target=channel_list".equals(ex.getRequestURI().getQuery())) {
                        Boxes.send(ex, 401, "text/plain", "");
                        return;
                    }
                    StringBuilder list = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><envelope><dataList name=\"channel_list\">");
                    for (Object[] c : CHANNELS)
                        list.append("<data><chtype>terrestrial</chtype><sourceIndex>").append(c[2]).append("</sourceIndex><physicalNum>")
                            .append(c[3]).append("</physicalNum><major>").append(c[0]).append("</major><displayMajor>").append(c[0])
                            .append("</displayMajor><minor>").append(c[1]).append("</minor><displayMinor>").append(c[1])
                            .append("</displayMinor><chname>").append(c[4]).append("</chname></data>");
                    Boxes.send(ex, 200, "text/xml; charset=utf-8", list.append("</dataList></envelope>").toString());
                    return;
                }
                String body = Boxes.body(ex);
                String name = Boxes.element(body, "name");
                StringBuilder log = new StringBuilder(String.valueOf(name));
                for (String arg : new String[] { "value", "port", "major", "minor", "sourceIndex", "physicalNum" })
                    if (Boxes.element(body, arg) != null)
                        log.append(' ').append(arg).append('=').append(Boxes.element(body, arg));
                received.add(log.toString());
                boolean ok;
                if (path.equals("/udap/api/pairing") && "showKey".equals(name)) {
                    shownKey = Boxes.show(String.format("%06d", new Random().nextInt(1000000)));
                    ok = true;
                } else if (path.equals("/udap/api/pairing") && "hello".equals(name)) {
                    String value = Boxes.element(body, "value");
                    ok = value != null && (value.equals(shownKey) || value.equals(pairedKey));
                    if (ok)
                        pairedKey = value;
                } else if (path.equals("/udap/api/pairing") && "byebye".equals(name)) {
                    ok = true;
                } else {
                    ok = path.equals("/udap/api/command") && pairedKey != null
                        && ("HandleKeyInput".equals(name) || "HandleChannelChange".equals(name));
                }
                Boxes.send(ex, ok ? 200 : 401, "text/xml; charset=utf-8", "");
            }
        });
    }
}
