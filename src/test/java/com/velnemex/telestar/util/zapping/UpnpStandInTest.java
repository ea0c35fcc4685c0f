package com.velnemex.telestar.util.zapping;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.controlpoint.ControlPoint;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.message.UpnpResponse;
import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.model.types.ServiceType;
import org.teleal.cling.registry.DefaultRegistryListener;
import org.teleal.cling.registry.Registry;

import stubs.boxes.CanalsatBox;

/** The UPnP path the zapping helpers stand on: SSDP search, description, SOAP call. */
public class UpnpStandInTest {

    @Test
    public void searchFindsTheBoxAndAnActionReachesIt() throws Exception {
        CanalsatBox.start();
        CanalsatBox.reset();
        final BlockingQueue<RemoteDevice> found = new ArrayBlockingQueue<RemoteDevice>(10);
        Registry registry = new Registry();
        registry.addListener(new DefaultRegistryListener() {
            @Override
            public void deviceAdded(Registry registry, Device device) {
                if (device.getType().toString().equals("urn:nds-com:device:STBUPNP:1"))
                    found.add((RemoteDevice) device);
            }
        });
        ControlPoint controlPoint = new ControlPoint(registry);
        controlPoint.search();
        RemoteDevice box = found.poll(5, TimeUnit.SECONDS);
        assertEquals(CanalsatBox.UDN, box.getIdentity().getUdn().toString());

        ActionInvocation invocation = new ActionInvocation(
            box.findService(new ServiceType("schemas-nds-com", "Registration")).getAction("IsRegisteredSmartPhone"));
        invocation.setInput("uuid", "uuid:nobody");
        final BlockingQueue<String> answer = new ArrayBlockingQueue<String>(1);
        controlPoint.execute(new ActionCallback(invocation) {
            @Override
            public void success(ActionInvocation invocation) {
                answer.add(invocation.getOutput("executionStatus").toString());
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                answer.add(defaultMsg);
            }
        });
        assertEquals("1", answer.poll(5, TimeUnit.SECONDS));
        assertEquals("IsRegisteredSmartPhone uuid=uuid:nobody", CanalsatBox.received.poll());
        controlPoint.shutdown();
    }
}
