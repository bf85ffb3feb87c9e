/*
 * Checks which interface addresses the discovery accepts. With an address requested it takes only
 * that address; in auto mode it takes an IPv4 address but refuses the IPv6 fe80::1.
 */
package ch.schiller.schillerlink.mdns;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.NetworkInterface;

import org.junit.jupiter.api.Test;

class IPv4NetworkTopologyDiscoveryImplTest {
    @Test
    void takesOnlyTheRequestedOrInAutoAnyUsableIPv4Address() throws Exception {
        NetworkInterface slc0 = NetworkInterface.getByName("slc0");
        NetworkInterface slc1 = NetworkInterface.getByName("slc1");
        InetAddress first = InetAddress.getByName("10.77.0.1");
        IPv4NetworkTopologyDiscoveryImpl discovery = new IPv4NetworkTopologyDiscoveryImpl();
        try {
            // The requested address is static, so it also applies to the instance created above.
            IPv4NetworkTopologyDiscoveryImpl.setUserRequestedIpV4Address("10.77.0.2");
            assertTrue(discovery.useInetAddress(slc1, InetAddress.getByName("10.77.0.2")));
            assertFalse(discovery.useInetAddress(slc0, first));

            IPv4NetworkTopologyDiscoveryImpl.setUserRequestedIpV4Address(IPv4NetworkTopologyDiscoveryImpl.AUTO_RESOLVE_IP_ADDRESS);
            assertTrue(discovery.useInetAddress(slc0, first));
            assertFalse(discovery.useInetAddress(slc0, InetAddress.getByName("fe80::1")));
        } finally {
            IPv4NetworkTopologyDiscoveryImpl.setUserRequestedIpV4Address("10.77.0.1");
        }
    }
}
