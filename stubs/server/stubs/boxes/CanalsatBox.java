package stubs.boxes;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.BlockingQueue;

/**
 * Stand-in for a satellite TV box driven over UPnP/SOAP (device type urn:nds-com:device:STBUPNP:1):
 * phones register with a pairing code the box shows, then read its channel list, select channels
 * and send keys. Records every action it receives ("Action arg=value ...") in received.
 */
public final class CanalsatBox {
    public static final String UDN = "uuid:5a7e11b0-0000-4000-8000-00000000ca11";
    static final String NS = "urn:schemas-nds-com:service:";
    static final String CHANNEL_LIST_ID = "CL-1";
    /** Channel numbers the box holds; each one's locator is "dvb://1.<number>". */
    static final int[] CHANNELS = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 40, 42, 100 };

    public static final BlockingQueue<String> received = Boxes.received("Canalsat box");
    private static final Set<String> registered = Collections.synchronizedSet(new HashSet<String>());
    private static volatile String pairingCode;
    private static boolean started;

    // service -> actions, each "Name in1,in2 -> out1,out2"
    private static final String[][] SERVICES = {
        { "Registration", "IsRegisteredSmartPhone uuid -> executionStatus", "RequestPairing uuid -> executionStatus",
            "RegisterSmartPhone uuid,pairingData -> executionStatus" },
        { "Remote-Control", "SendKey uuid,key -> executionStatus" },
        { "Channel-List", "GetChannelListInfo uuid -> executionStatus,channnelListInfo",
            "GetChannelListDetail uuid,channelListId -> executionStatus,channelListDetail" },
        { "Channel-Selection", "SetSelectedChannel uuid,channelListId,locator,channelNumber -> executionStatus" },
    };

    private CanalsatBox() {}

    /** The code the box shows on the TV after the last pairing request. */
    public static String pairingCode() {
        return pairingCode;
    }

    /** Forgets every registered phone. */
    public static void reset() {
        registered.clear();
        received.clear();
    }

    public static synchronized void start() throws IOException {
        if (started)
            return;
        started = true;
        Boxes.start();
        StringBuilder services = new StringBuilder();
        for (String[] service : SERVICES) {
            String name = service[0];
            services.append("<service><serviceType>").append(NS).append(name).append(":1</serviceType><serviceId>urn:nds-com:serviceId:")
                .append(name).append("</serviceId><SCPDURL>/canalsat/scpd/").append(name).append(".xml</SCPDURL><controlURL>/canalsat/control/")
                .append(name).append("</controlURL><eventSubURL>/canalsat/event/").append(name).append("</eventSubURL></service>");
            Boxes.page("/canalsat/scpd/" + name + ".xml", "text/xml", scpd(service));
        }
        Boxes.announce("/canalsat/desc.xml", Boxes.description("urn:nds-com:device:STBUPNP:1", "Canalsat box", "NDS", UDN,
            services.toString()), UDN);
        Boxes.http("/canalsat/control/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                String soapAction = ex.getRequestHeaders().getFirst("SOAPACTION").replace("\"", "");
                String action = soapAction.substring(soapAction.indexOf('#') + 1);
                String type = soapAction.substring(0, soapAction.indexOf('#'));
                String out = call(action, Boxes.body(ex));
                Boxes.send(ex, 200, "text/xml; charset=\"utf-8\"", "<?xml version=\"1.0\"?><s:Envelope "
                    + "xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><u:" + action + "Response xmlns:u=\""
                    + type + "\">" + out + "</u:" + action + "Response></s:Body></s:Envelope>");
            }
        });
    }

    /** Runs an action; answers its output elements. Status "0" is success. */
    static String call(String action, String body) {
        String uuid = Boxes.element(body, "uuid");
        StringBuilder log = new StringBuilder(action);
        for (String arg : new String[] { "uuid", "pairingData", "channelListId", "locator", "channelNumber", "key" })
            if (Boxes.element(body, arg) != null)
                log.append(' ').append(arg).append('=').append(Boxes.element(body, arg));
        received.add(log.toString());
        boolean known = uuid != null && registered.contains(uuid);
        if (action.equals("IsRegisteredSmartPhone"))
            return status(known ? 0 : 1);
        if (action.equals("RequestPairing")) {
            pairingCode = Boxes.show(String.format("%04d", new Random().nextInt(10000)));
            return status(0);
        }
        if (action.equals("RegisterSmartPhone")) {
            String code = Boxes.element(body, "pairingData");
            if (pairingCode == null || !pairingCode.equals(code))
                return status(2);
            registered.add(uuid);
            pairingCode = null;
            return status(0);
        }
        if (!known)
            return status(3);
        if (action.equals("GetChannelListInfo"))
            return status(0) + "<channnelListInfo>" + Boxes.escape("<channelListInfo><channelListId>" + CHANNEL_LIST_ID
                + "</channelListId></channelListInfo>") + "</channnelListInfo>";
        if (action.equals("GetChannelListDetail")) {
            if (!CHANNEL_LIST_ID.equals(Boxes.element(body, "channelListId")))
                return status(4) + "<channelListDetail></channelListDetail>";
            StringBuilder list = new StringBuilder("<channelList>");
            for (int number : CHANNELS)
                list.append("<entry><number>").append(number).append("</number><locator>dvb://1.").append(number).append("</locator></entry>");
            return status(0) + "<channelListDetail>" + Boxes.escape(list.append("</channelList>").toString()) + "</channelListDetail>";
        }
        if (action.equals("SetSelectedChannel"))
            return status(("dvb://1." + Boxes.element(body, "channelNumber")).equals(Boxes.element(body, "locator")) ? 0 : 5);
        return status(0); // SendKey
    }

    private static String status(int status) {
        return "<executionStatus>" + status + "</executionStatus>";
    }

    private static String scpd(String[] service) {
        StringBuilder actions = new StringBuilder();
        Set<String> variables = new HashSet<String>();
        for (int i = 1; i < service.length; i++) {
            String[] parts = service[i].split(" -> |\\s", 3);
            actions.append("<action><name>").append(parts[0]).append("</name><argumentList>");
            for (int d = 1; d <= 2; d++)
                for (String arg : parts[d].split(",")) {
                    variables.add(arg);
                    actions.append("<argument><name>").append(arg).append("</name><direction>").append(d == 1 ? "in" : "out")
                        .append("</direction><relatedStateVariable>").append(arg).append("</relatedStateVariable></argument>");
                }
            actions.append("</argumentList></action>");
        }
        StringBuilder table = new StringBuilder();
        for (String variable : variables)
            table.append("<stateVariable sendEvents=\"no\"><name>").append(variable).append("</name><dataType>")
                .append(variable.equals("key") || variable.equals("channelNumber") ? "i4" : "string").append("</dataType></stateVariable>");
        return "<?xml version=\"1.0\"?><scpd xmlns=\"urn:schemas-upnp-org:service-1-0\"><specVersion><major>1</major><minor>0</minor>"
            + "</specVersion><actionList>" + actions + "</actionList><serviceStateTable>" + table + "</serviceStateTable></scpd>";
    }
}
