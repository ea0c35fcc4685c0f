package stubs.boxes;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

/**
 * Stand-in for a box that takes HID key reports over UDP and advertises itself over mDNS as
 * _hid._udp on 127.0.0.1. Speaks the datagrams of stubs/native/foils_hid.c: answers hello 'H'
 * with welcome 'W', and records each report 'R' page usage as "page usage" (hex usage) in received,
 * and "bye" on 'B'.
 */
public final class FreeBox {
    public static final String NAME = "Freebox Player";
    public static final BlockingQueue<String> received = Boxes.received(NAME);
    private static boolean started;

    private FreeBox() {}

    public static synchronized void start() throws Exception {
        if (started)
            return;
        started = true;
        final DatagramSocket socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
        Thread receiver = new Thread("freebox-hid") {
            public void run() {
                byte[] b = new byte[64];
                while (true) {
                    try {
                        DatagramPacket packet = new DatagramPacket(b, b.length);
                        socket.receive(packet);
                        if (b[0] == 'H') {
                            socket.send(new DatagramPacket(new byte[] { 'W' }, 1, packet.getSocketAddress()));
                        } else if (b[0] == 'R' && packet.getLength() == 4) {
                            received.add(b[1] + " " + Integer.toHexString((b[2] & 0xff) | (b[3] & 0xff) << 8));
                        } else if (b[0] == 'B') {
                            received.add("bye");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        receiver.setDaemon(true);
        receiver.start();
        JmDNS mdns = JmDNS.create(InetAddress.getByName("127.0.0.1"), "freebox-player");
        mdns.registerService(ServiceInfo.create("_hid._udp.local.", NAME, socket.getLocalPort(), "Freebox remote"));
    }
}
