package ch.schiller.schillerlink.mdns;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.net.InetAddress;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import org.junit.jupiter.api.Test;

class ClientMdnsManagerTest {
    static final String TYPE = "_schillerlink-client._tcp.local.";

    /**
     * Waits up to 30 s until a JmDNS on the other end of the veth pair resolves the service with its
     * properties, or no longer resolves it.
     */
    static ServiceInfo await(JmDNS listener, String name, boolean announced) throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            ServiceInfo info = listener.getServiceInfo(TYPE, name, 1000);
            // A resolution counts as announced only when it has at least one property. The loop
            // returns once this matches the wanted state, so with announced false it may return
            // null.
            if ((info != null && info.getPropertyNames().hasMoreElements()) == announced) {
                return info;
            }
            Thread.sleep(1000);
        }
        // fail always throws, so this return is never reached.
        return fail(name + (announced ? " not announced" : " still announced"));
    }

    @Test
    void announcesOnThePinnedAddressUntilStopped() throws Exception {
        ClientMdnsManager manager = new ClientMdnsManager("Device-1", 7171, Map.of("ModelName", "AT-1"));
        manager.setUserRequestedIpV4Address("10.77.0.1");
        // Before start the manager reports port -1 and an empty ModelName, although the map given
        // to the constructor holds AT-1.
        assertEquals(-1, manager.getServicePortNumber());
        assertEquals("", manager.getProperty("ModelName"));

        try (JmDNS listener = JmDNS.create(InetAddress.getByName("10.77.0.2"), "listener")) {
            manager.start();
            assertEquals("AT-1", manager.getProperty("ModelName"));
            ServiceInfo info = await(listener, "Device-1", true);
            assertEquals(7171, info.getPort());
            assertEquals("AT-1", info.getPropertyString("ModelName"));

            manager.stop();
            await(listener, "Device-1", false);
            manager.start();
            await(listener, "Device-1", true);
        } finally {
            // Stops the manager even when an assertion fails; on success this stops the second
            // start.
            manager.stop();
        }
    }
}
