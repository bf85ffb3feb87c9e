package ch.schiller.semaserver.util;

import ch.schiller.commons.lookup.ServiceLookup;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stands in for the maker's library: keeps the one connection to the central server in
 * {@link ServiceLookup}.
 */
public final class ServerConnectionUtil {
  private static final Logger LOG = LoggerFactory.getLogger(ServerConnectionUtil.class);

  private ServerConnectionUtil() {
  }

  public static IServerConnection getServerConnection() {
    return ServiceLookup.lookupOptional(IServerConnection.class)
        .orElseThrow(() -> new IllegalStateException("No connection to the server"));
  }

  public static void clearServerConnections() {
    ServiceLookup.lookupOptional(ServerConnection.class).ifPresent(ServerConnection::close);
    ServiceLookup.remove(IServerConnection.class);
  }

  /**
   * Registers a connection with the config in place of the current one, when the server answers with
   * its version id and that is at least the required version. Otherwise logs why and registers
   * nothing.
   */
  public static void createOrUpdateConnection(ServerConnectionConfig config) {
    ServerConnection connection = new ServerConnection(config);
    try {
      Long version = connection.getData(EServerInterfaceType.Private, "version", "v1", Long.class);
      if (config.requiredVersion == null || version >= config.requiredVersion) {
        clearServerConnections();
        ServiceLookup.add(connection);
        return;
      }
      LOG.error("Server {} has version {}, below the required {}", config.hostName, version, config.requiredVersion);
    } catch (RuntimeException ex) {
      LOG.error("Server {}:{} cannot be reached", config.hostName, config.port, ex);
    }
    connection.close();
  }
}
