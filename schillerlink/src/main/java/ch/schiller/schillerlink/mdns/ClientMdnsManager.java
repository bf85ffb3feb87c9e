/*
 * Advertises this device over mDNS as a _schillerlink-client TCP service on the given port, with
 * weight and priority fixed at 1 and the properties as TXT data. The getters report the
 * unconfigured state until configure has run: -1 for the port and an empty string for any key.
 * After that they return the constructor values, and get on the properties map gives null for an
 * absent key.
 */
package ch.schiller.schillerlink.mdns;

import java.io.IOException;
import java.util.Map;

import javax.jmdns.JmmDNS;
import javax.jmdns.ServiceInfo;

public final class ClientMdnsManager extends AbstractMdnsManager {
    private static final String SCHILLERLINK_CLIENT = "_schillerlink-client._tcp.local.";
    private static final int WEIGHT = 1;
    private static final int PRIORITY = 1;
    private final int port;
    private final Map<String, String> properties;
    private ServiceInfo serviceInfo;

    public ClientMdnsManager(String name, int port, Map<String, String> properties) {
        super(name);
        this.port = port;
        this.properties = properties;
    }

    public int getServicePortNumber() {
        return this.serviceInfo == null ? -1 : port;
    }

    public String getProperty(String key) {
        return this.serviceInfo == null ? "" : properties.get(key);
    }

    @Override
    protected void configure(JmmDNS mdns) throws IOException {
        serviceInfo = ServiceInfo.create(SCHILLERLINK_CLIENT, getServiceName(), port, WEIGHT, PRIORITY, properties);
        mdns.registerService(serviceInfo);
    }
}
