/* Stand-in for the Cling UPnP library (org.teleal.cling): the control point. search() sends an
 * SSDP M-SEARCH, reads each answering device's description and service descriptions into the
 * registry; execute() posts a SOAP action call and reads the answer. The SSDP address and port
 * are settings: system properties ssdp.address (default 239.255.255.250) and ssdp.port (1900). */
package org.teleal.cling.controlpoint;

import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.message.UpnpResponse;
import org.teleal.cling.model.meta.Action;
import org.teleal.cling.model.meta.DeviceDetails;
import org.teleal.cling.model.meta.ManufacturerDetails;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.model.meta.RemoteDeviceIdentity;
import org.teleal.cling.model.meta.RemoteService;
import org.teleal.cling.model.types.DeviceType;
import org.teleal.cling.model.types.ServiceId;
import org.teleal.cling.model.types.ServiceType;
import org.teleal.cling.model.types.UDN;
import org.teleal.cling.registry.Registry;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

public class ControlPoint {

    private static final int MX = 3;

    private final Registry registry;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public ControlPoint(Registry registry) {
        this.registry = registry;
    }

    /** Searches for all devices; each one found goes to the registry. */
    public void search() {
        executor.execute(new Runnable() {
            public void run() {
                try {
                    searchNow();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Returns nothing here, so a caller cannot wait on or cancel the call; Cling's
     * ControlPoint.execute returns a Future.
     */
    public void execute(final ActionCallback callback) {
        executor.execute(new Runnable() {
            public void run() {
                invoke(callback);
            }
        });
    }

    public void shutdown() {
        executor.shutdownNow();
    }

    private void searchNow() throws Exception {
        String address = System.getProperty("ssdp.address", "239.255.255.250");
        int port = Integer.getInteger("ssdp.port", 1900);
        byte[] request = ("M-SEARCH * HTTP/1.1\r\nHOST: " + address + ":" + port + "\r\n"
            + "MAN: \"ssdp:discover\"\r\nMX: " + MX + "\r\nST: ssdp:all\r\n\r\n").getBytes("US-ASCII");
        DatagramSocket socket = new DatagramSocket();
        try {
            socket.send(new DatagramPacket(request, request.length, InetAddress.getByName(address), port));
            Set<String> locations = new HashSet<String>();
            long end = System.currentTimeMillis() + MX * 1000L;
            byte[] buffer = new byte[4096];
            // Only answers that arrive within the MX window of this one M-SEARCH are read, and
            // this stub never listens for multicast NOTIFY or byebye announcements. So a device
            // that appears later needs another search(), and no device is ever removed, whereas
            // Cling's control point also learns of devices from those announcements.
            while (System.currentTimeMillis() < end) {
                socket.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException e) {
                    break;
                }
                final String location = header(new String(packet.getData(), 0, packet.getLength(), "US-ASCII"), "LOCATION");
                if (location != null && locations.add(location)) {
                    executor.execute(new Runnable() {
                        public void run() {
                            try {
                                registry.addDevice(describe(new URL(location)));
                            } catch (Exception e) {
                                System.err.println("UPnP: no device at " + location + ": " + e);
                            }
                        }
                    });
                }
            }
        } finally {
            socket.close();
        }
    }

    private static String header(String message, String name) {
        for (String line : message.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name))
                return line.substring(colon + 1).trim();
        }
        return null;
    }

    /** Reads a device description and the descriptions of its services. */
    static RemoteDevice describe(URL location) throws Exception {
        Element root = parse(location.openStream());
        String urlBase = text(root, "URLBase");
        URL base = urlBase != null ? new URL(urlBase) : location;
        // Only the first device element becomes a RemoteDevice, and getElementsByTagName searches
        // all descendants, so services of embedded devices are merged into it; Cling keeps
        // embedded devices as separate devices of their parent.
        Element device = (Element) root.getElementsByTagName("device").item(0);
        List<RemoteService> services = new ArrayList<RemoteService>();
        NodeList serviceNodes = device.getElementsByTagName("service");
        for (int i = 0; i < serviceNodes.getLength(); i++) {
            Element s = (Element) serviceNodes.item(i);
            RemoteService service = new RemoteService(ServiceType.valueOf(text(s, "serviceType")),
                new ServiceId(text(s, "serviceId")), new URL(base, text(s, "controlURL")));
            readActions(service, parse(new URL(base, text(s, "SCPDURL")).openStream()));
            services.add(service);
        }
        return new RemoteDevice(new RemoteDeviceIdentity(new UDN(text(device, "UDN")), location),
            new DeviceType(text(device, "deviceType")),
            new DeviceDetails(text(device, "friendlyName"), new ManufacturerDetails(text(device, "manufacturer"))),
            services.toArray(new RemoteService[services.size()]));
    }

    private static void readActions(RemoteService service, Element scpd) {
        NodeList variables = scpd.getElementsByTagName("stateVariable");
        NodeList actions = scpd.getElementsByTagName("action");
        for (int i = 0; i < actions.getLength(); i++) {
            Element a = (Element) actions.item(i);
            Action action = new Action(text(a, "name"), service);
            NodeList arguments = a.getElementsByTagName("argument");
            for (int j = 0; j < arguments.getLength(); j++) {
                Element argument = (Element) arguments.item(j);
                String variable = text(argument, "relatedStateVariable");
                String type = "string";
                for (int k = 0; k < variables.getLength(); k++)
                    if (text((Element) variables.item(k), "name").equals(variable))
                        type = text((Element) variables.item(k), "dataType");
                Map<String, String> list = "out".equals(text(argument, "direction")) ? action.getOutputs() : action.getInputs();
                list.put(text(argument, "name"), type);
            }
            service.addAction(action);
        }
    }

    /** Posts the SOAP call, then answers the callback with the outputs or the failure. */
    private static void invoke(ActionCallback callback) {
        ActionInvocation invocation = callback.getActionInvocation();
        Action action = invocation.getAction();
        String serviceType = action.getService().getServiceType().toString();
        try {
            StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>");
            body.append("<u:").append(action.getName()).append(" xmlns:u=\"").append(serviceType).append("\">");
            for (String name : action.getInputs().keySet()) {
                Object value = invocation.getInput(name) == null ? null : invocation.getInput(name).getValue();
                if (value instanceof Boolean)
                    value = ((Boolean) value) ? "1" : "0";
                body.append('<').append(name).append('>').append(escape(value == null ? "" : value.toString()))
                    .append("</").append(name).append('>');
            }
            body.append("</u:").append(action.getName()).append("></s:Body></s:Envelope>");
            byte[] bytes = body.toString().getBytes("UTF-8");

            HttpURLConnection conn = (HttpURLConnection) action.getService().getControlURL().openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
            conn.setRequestProperty("SOAPACTION", "\"" + serviceType + "#" + action.getName() + "\"");
            OutputStream out = conn.getOutputStream();
            out.write(bytes);
            out.close();
            int code = conn.getResponseCode();
            UpnpResponse response = new UpnpResponse(code, conn.getResponseMessage());
            // The SOAP fault body of an error answer is not read, so the callback sees only the
            // HTTP status; Cling parses the fault's UPnP error code and description.
            if (code != HttpURLConnection.HTTP_OK) {
                callback.failure(invocation, response, "Error: " + response);
                return;
            }
            Element answer = (Element) parse(conn.getInputStream()).getElementsByTagNameNS("*", action.getName() + "Response").item(0);
            if (answer == null) {
                callback.failure(invocation, response, "Error: no " + action.getName() + "Response");
                return;
            }
            for (Map.Entry<String, String> output : action.getOutputs().entrySet()) {
                String value = text(answer, output.getKey());
                if (value == null) {
                    callback.failure(invocation, response, "Error: missing output argument " + output.getKey());
                    return;
                }
                invocation.setOutput(output.getKey(), convert(value, output.getValue()));
            }
        } catch (Exception e) {
            callback.failure(invocation, null, "Error: " + e);
            return;
        }
        callback.success(invocation);
    }

    /**
     * Converts only boolean (any text other than 1, true or yes gives false) and i1, i2, i4, int,
     * ui1, ui2 and ui4, all to Integer; Cling rejects an unknown boolean text, uses its own
     * unsigned-integer types and also converts r4 and r8.
     */
    private static Object convert(String value, String type) {
        if (type.equals("boolean"))
            return value.equals("1") || value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes");
        if (type.matches("u?i[124]|int"))
            return Integer.valueOf(value);
        return value;
    }

    private static Element parse(InputStream in) throws Exception {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document document = factory.newDocumentBuilder().parse(in);
            return document.getDocumentElement();
        } finally {
            in.close();
        }
    }

    /** Text of the first element of that (local) name under parent, or null. */
    private static String text(Element parent, String name) {
        NodeList nodes = parent.getElementsByTagNameNS("*", name);
        if (nodes.getLength() == 0)
            return null;
        Node node = nodes.item(0);
        return node.getTextContent().trim();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
