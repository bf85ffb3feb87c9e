package ch.schiller.semaserver.util;

import java.util.Arrays;
import java.util.List;

/**
 * Stands in for the maker's library: where and as whom to reach the central server. Equal when all
 * settings are equal.
 */
public class ServerConnectionConfig {
  final String protocol;
  final String hostName;
  final int port;
  final String contextPath;
  final String userName;
  final String password;
  Long requiredVersion;
  String keyStorePath;
  String keyStorePassword;
  String keyStoreType;

  public ServerConnectionConfig(String protocol, String hostName, int port, String contextPath, String userName,
      String password) {
    this.protocol = protocol;
    this.hostName = hostName;
    this.port = port;
    this.contextPath = contextPath;
    this.userName = userName;
    this.password = password;
  }

  /**
   * @param requiredVersion
   *          the lowest version id of the server that a connection accepts
   */
  public void setRequiredVersion(Long requiredVersion) {
    this.requiredVersion = requiredVersion;
  }

  /**
   * @param path
   *          class path resource of the key store whose certificates the connection trusts
   */
  public void setKeyStoreParameters(String path, String password, String type) {
    this.keyStorePath = path;
    this.keyStorePassword = password;
    this.keyStoreType = type;
  }

  public EMediaType getMediaType() {
    return EMediaType.Json;
  }

  private List<Object> settings() {
    return Arrays.asList(protocol, hostName, port, contextPath, userName, password, requiredVersion, keyStorePath,
        keyStorePassword, keyStoreType);
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof ServerConnectionConfig config && settings().equals(config.settings());
  }

  @Override
  public int hashCode() {
    return settings().hashCode();
  }
}
