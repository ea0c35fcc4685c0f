package stubs.boxes;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for the TV boxes' local network: the SSDP responder the boxes share (on
 * ssdp.address:ssdp.port, 127.0.0.1:1900 here) and the HTTP server on 127.0.0.1:8080 that serves
 * the boxes' descriptions, SOAP controls and key endpoints.
 */
public final class Boxes {
    /** Description URL to unique service name, for each announced root device. */
    private static final Map<String, String> DEVICES = new ConcurrentHashMap<String, String>();
    private static HttpServer http;
    private static volatile String shownCode;

    private Boxes() {}

    /** The home network with each family's box on it. */
    public static void startAll() throws Exception {
        CanalsatBox.start();
        OrangeBox.start();
        LgBox.start();
        LaBox.start();
        FreeBox.start();
    }

    static synchronized void start() throws IOException {
        if (http != null)
            return;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 50);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        InetAddress address = InetAddress.getByName(System.getProperty("ssdp.address", "127.0.0.1"));
        final DatagramSocket ssdp = new DatagramSocket(new InetSocketAddress(address, Integer.getInteger("ssdp.port", 1900)));
        Thread responder = new Thread("ssdp") {
            public void run() {
                byte[] buffer = new byte[2048];
                while (true) {
                    try {
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        ssdp.receive(packet);
                        if (!new String(buffer, 0, packet.getLength(), "US-ASCII").startsWith("M-SEARCH"))
                            continue;
                        for (Map.Entry<String, String> device : DEVICES.entrySet()) {
                            byte[] answer = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\n"
                                + "LOCATION: " + device.getKey() + "\r\nST: upnp:rootdevice\r\n"
                                + "USN: " + device.getValue() + "::upnp:rootdevice\r\n\r\n").getBytes("US-ASCII");
                            ssdp.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        responder.setDaemon(true);
        responder.start();
    }

    /** A box's record of what it received, each item also printed as the box's reaction on the TV. */
    static <T> BlockingQueue<T> received(final String box) {
        return new LinkedBlockingQueue<T>() {
            @Override
            public boolean add(T item) {
                System.out.println("[" + box + "] received " + item);
                return super.add(item);
            }
        };
    }

    /** Shows a pairing code on the TV: printed, and kept for whoever reads the TV (the start's @tv). */
    static String show(String code) {
        System.out.println("[TV] pairing code " + code);
        return shownCode = code;
    }

    /** The pairing code the TV showed last. */
    public static String shownCode() {
        return shownCode;
    }

    /** Serves path (and below) on 127.0.0.1:8080. */
    static synchronized void http(String path, HttpHandler handler) throws IOException {
        start();
        http.createContext(path, handler);
    }

    /** Serves a device description at path and answers SSDP searches with it. */
    static void announce(String path, final String description, String udn) throws IOException {
        page(path, "text/xml", description);
        DEVICES.put("http://127.0.0.1:8080" + path, udn);
    }

    static void page(String path, final String type, final String body) throws IOException {
        http(path, new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                send(ex, 200, type, body);
            }
        });
    }

    static String description(String deviceType, String name, String manufacturer, String udn, String services) {
        return "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major>"
            + "<minor>0</minor></specVersion><device><deviceType>" + deviceType + "</deviceType><friendlyName>" + name
            + "</friendlyName><manufacturer>" + manufacturer + "</manufacturer><modelName>" + name + "</modelName>"
            + "<UDN>" + udn + "</UDN><serviceList>" + services + "</serviceList></device></root>";
    }

    static String body(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;)
            out.write(buffer, 0, n);
        return out.toString("UTF-8");
    }

    static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    /** Text of the first element named tag in xml, or null. */
    static String element(String xml, String tag) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("<(?:\\w+:)?" + tag + "(?:\\s[^>]*)?>([^<]*)</").matcher(xml);
        return m.find() ? m.group(1).trim() : null;
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
