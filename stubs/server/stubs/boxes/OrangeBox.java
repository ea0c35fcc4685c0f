package stubs.boxes;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;

/**
 * Stand-in for an IPTV box found over UPnP (a service whose id holds X_OrangeSTBRemoteControl)
 * that takes keys as HTTP GETs on port 8080; two such boxes are announced. Records each key code it receives in received.
 */
public final class OrangeBox {
    public static final String UDN = "uuid:5a7e11b0-0000-4000-8000-0000000e000";
    public static final BlockingQueue<Integer> received = Boxes.received("Orange box");
    private static boolean started;

    private OrangeBox() {}

    public static synchronized void start() throws IOException {
        if (started)
            return;
        started = true;
        Boxes.start();
        Boxes.page("/orange/scpd.xml", "text/xml", "<?xml version=\"1.0\"?><scpd xmlns=\"urn:schemas-upnp-org:service-1-0\">"
            + "<specVersion><major>1</major><minor>0</minor></specVersion><actionList/><serviceStateTable/></scpd>");
        // Two boxes of a home, both taking keys at this machine's port 8080.
        for (int i = 1; i <= 2; i++) {
            String udn = UDN + i;
            Boxes.announce("/orange/desc" + i + ".xml", Boxes.description("urn:schemas-upnp-org:device:MediaRenderer:1",
                i == 1 ? "Decodeur TV" : "Decodeur TV " + i, "Orange", udn,
                "<service><serviceType>urn:schemas-orange-com:service:X_OrangeSTBRemoteControl:1</serviceType>"
                    + "<serviceId>urn:orange-com:serviceId:X_OrangeSTBRemoteControl</serviceId><SCPDURL>/orange/scpd.xml</SCPDURL>"
                    + "<controlURL>/orange/control</controlURL><eventSubURL>/orange/event</eventSubURL></service>"), udn);
        }
        Boxes.http("/remoteControl/cmd", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                String query = ex.getRequestURI().getQuery();
                java.util.regex.Matcher key = java.util.regex.Pattern.compile("(?:^|&)key=(\\d+)").matcher(query == null ? "" : query);
                if (!key.find() || !query.contains("operation=01")) {
                    Boxes.send(ex, 400, "application/json", "{\"result\":{\"responseCode\":\"-1\"}}");
                    return;
                }
                received.add(Integer.valueOf(key.group(1)));
                Boxes.send(ex, 200, "application/json", "{\"result\":{\"responseCode\":\"0\",\"message\":\"ok\"}}");
            }
        });
    }
}
