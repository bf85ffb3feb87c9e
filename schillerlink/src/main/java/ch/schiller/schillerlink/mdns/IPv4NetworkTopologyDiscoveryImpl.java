/*
 * Narrows JmDNS interface discovery to IPv4 addresses. An address that passes the base class check
 * and is IPv4 is then judged in one of two modes. If a specific address was requested, it must
 * equal that address exactly. In AUTO mode its interface must support multicast and be neither
 * virtual nor loopback. The requested address is a static field set through AbstractMdnsManager,
 * so every discovery instance shares it. The nested delegate is what AbstractMdnsManager installs
 * so that the JmDNS factory builds this class.
 */
package ch.schiller.schillerlink.mdns;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;

import javax.jmdns.NetworkTopologyDiscovery;
import javax.jmdns.impl.NetworkTopologyDiscoveryImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * IPv4 network topology discovery. Only network interfaces with an IPv4
 * address that is not virtual, not a loopback and that support multi-cast
 * will be returned.
 */
public final class IPv4NetworkTopologyDiscoveryImpl extends NetworkTopologyDiscoveryImpl {
    private static final Logger LOG = LoggerFactory.getLogger(IPv4NetworkTopologyDiscoveryImpl.class);

    public static final String AUTO_RESOLVE_IP_ADDRESS = "AUTO";
    private static String userRequestedIpV4Address = AUTO_RESOLVE_IP_ADDRESS;

    public static final class IPv4NetworkTopologyDiscoveryFactoryDelegate implements Factory.ClassDelegate {
        @Override
        public NetworkTopologyDiscovery newNetworkTopologyDiscovery() {
            return new IPv4NetworkTopologyDiscoveryImpl();
        }
    }

    public static void setUserRequestedIpV4Address(String address) {
        userRequestedIpV4Address = address;
    }

    @Override
    public boolean useInetAddress(NetworkInterface networkInterface, InetAddress address) {
        // A rejection by the base class ends the check before any IPv4 or mode test.
        if (super.useInetAddress(networkInterface, address)) {
            if (!(address instanceof Inet4Address)) {
                LOG.debug("Network interface is not IP version 4: {}", address.getClass());
                return false;
            }

            // In explicit mode the multicast, virtual and loopback tests are skipped, so a
            // requested loopback address is accepted.
            if (!autoResolveIpAddress()) {
                LOG.debug("Checking for user requested interface. Current v4 address: {}, name: {}",
                        address.getHostAddress(), address.getHostName());
                return isUserRequestedNetworkInterface(address.getHostAddress());
            }

            LOG.debug("Auto-resolving network interface.");
            return areNetworkInterfacePropertiesValid(networkInterface, address);
        }
        return false;
    }

    private boolean autoResolveIpAddress() {
        return AUTO_RESOLVE_IP_ADDRESS.equals(userRequestedIpV4Address);
    }

    private boolean isUserRequestedNetworkInterface(String ipAddress) {
        return userRequestedIpV4Address.equals(ipAddress);
    }

    private boolean areNetworkInterfacePropertiesValid(NetworkInterface networkInterface, InetAddress address) {
        try {
            if (!networkInterface.supportsMulticast()) {
                LOG.debug("Network interface does not support multicast: {}", address.getHostAddress());
                return false;
            }
            if (networkInterface.isVirtual()) {
                LOG.debug("Network interface is virtual: {}", address.getHostAddress());
                return false;
            }
            if (networkInterface.isLoopback()) {
                LOG.debug("Network interface is a loopback: {}", address.getHostAddress());
                return false;
            }
            return true;
        } catch (SocketException ex) {
            LOG.error("Error while checking network interface properties for {}", address, ex);
            return false;
        }
    }
}
