/*
 * Runs multicast DNS over the process-wide JmmDNS singleton and leaves subclasses to register
 * services on it through configure. A static initializer installs two factory delegates: one makes
 * interface discovery IPv4-filtered, and the other gives every per-interface JmDNS a name built
 * from its address. start registers an interface-change logger on the singleton and then calls
 * configure on the same instance. If configure fails, start closes the singleton and throws
 * SchillerLinkException. stop closes the factory singleton. The requested IPv4 address is static
 * state in IPv4NetworkTopologyDiscoveryImpl, so every manager in the process shares it.
 */
package ch.schiller.schillerlink.mdns;

import ch.schiller.schillerlink.SchillerLinkException;

import java.io.IOException;
import java.net.InetAddress;

import javax.jmdns.JmDNS;
import javax.jmdns.JmmDNS;
import javax.jmdns.NetworkTopologyDiscovery;
import javax.jmdns.NetworkTopologyEvent;
import javax.jmdns.NetworkTopologyListener;
import javax.jmdns.impl.JmDNSImpl;
import javax.jmdns.impl.JmmDNSImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manager for multi-cast DNS on top of {@link JmmDNS}. This manager class logs
 * interface changes and broadcasts a multi-cast service announcement.
 */
public abstract class AbstractMdnsManager {
    private static final Logger LOG = LoggerFactory.getLogger(AbstractMdnsManager.class);

    static {
        // The delegates only affect instances the factories create afterwards, so they are
        // installed when this class is first loaded, before start can call
        // JmmDNS.Factory.getInstance.
        NetworkTopologyDiscovery.Factory.setClassDelegate(new IPv4NetworkTopologyDiscoveryImpl.IPv4NetworkTopologyDiscoveryFactoryDelegate());
        // Use a custom factory for the JmDNS instances
        JmmDNS.Factory.setClassDelegate(() -> new JmmDNSImpl() {
            @Override
            protected JmDNS createJmDnsInstance(InetAddress address) throws IOException {
                // Passing null makes createJmDNS derive the name from the interface address.
                return createJmDNS(address, null);
            }
        });
    }

    private final String name;
    /**
     * Set only after configure succeeds, so a failed start leaves it false and a later start tries
     * again; stop does nothing unless it is true.
     */
    private boolean isStarted = false;

    public AbstractMdnsManager(String name) {
        this.name = name;
    }

    public void setUserRequestedIpV4Address(String address) {
        // Null maps to AUTO, which sends discovery back to automatic interface selection instead
        // of an exact address match.
        String addr = address == null ? IPv4NetworkTopologyDiscoveryImpl.AUTO_RESOLVE_IP_ADDRESS : address;
        IPv4NetworkTopologyDiscoveryImpl.setUserRequestedIpV4Address(addr);
    }

    public void start() {
        if (!isStarted) {
            LOG.info("Starting passive multicast DNS for device: {}", name);
            try {
                // Both getInstance calls return the same singleton, so the logger and the services
                // from configure live on one JmmDNS.
                JmmDNS.Factory.getInstance().addNetworkTopologyListener(new InterfaceChangeLogger());
                configure(JmmDNS.Factory.getInstance());
                this.isStarted = true;
            } catch (IOException ex) {
                // Closing drops the partly configured singleton, so a retry of start gets a new
                // instance from the factory.
                stopJmmDNS();
                throw new SchillerLinkException(String.format("Configuration of multi-cast DNS failed for %s", getServiceName()), ex);
            }
        }
    }

    public void stop() {
        if (isStarted) {
            stopJmmDNS();
            this.isStarted = false;
        }
    }

    private void stopJmmDNS() {
        try {
            LOG.info("Stopping multicast DNS for device: {}", name);
            // This closes the factory-held singleton, which holds the services of every manager in
            // the process, not just this one.
            JmmDNS.Factory.close();
        } catch (IOException ex) {
            LOG.error("Error while closing multicast DNS", ex);
        }
    }

    public String getServiceName() {
        return this.name;
    }

    /**
     * Returns null instead of throwing when JmDNS cannot report its interface, so callers must
     * handle a null result.
     */
    protected final InetAddress getInetAddress(JmDNS mdns) {
        try {
            return mdns.getInetAddress();
        } catch (IOException ex) {
            LOG.error("Cannot get interface from JmDNS", ex);
            return null;
        }
    }

    protected abstract void configure(JmmDNS mdns) throws IOException;

    /**
     * {@link NetworkTopologyListener} for the sake of logging interface changes
     * that are delegated to JmmDNS.
     */
    private static final class InterfaceChangeLogger implements NetworkTopologyListener {
        @Override
        public void inetAddressAdded(NetworkTopologyEvent event) {
            LOG.info("mDNS interface added: {}", event.getInetAddress());
        }

        @Override
        public void inetAddressRemoved(NetworkTopologyEvent event) {
            LOG.info("mDNS interface removed: {}", event.getInetAddress());
        }
    }

    private static JmDNS createJmDNS(InetAddress addr, String name) throws IOException {
        String instanceName = name != null ? name : "SchillerLink-" + addr.getHostAddress();
        LOG.info("Create new multi-cast DNS object {} on address {}", instanceName, addr.getHostAddress());
        return new JmDNSImpl(addr, instanceName);
    }
}
