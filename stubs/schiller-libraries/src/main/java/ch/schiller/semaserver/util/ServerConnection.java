/*
 * Builds one JAX-RS client per configuration. It trusts the key store from the class path when a
 * path is set and sends basic credentials on every request. URLs join protocol, host, port,
 * context path, lower-case interface type, version and resource. Any non-2xx status throws
 * WebServiceException carrying that status.
 */
package ch.schiller.semaserver.util;

import ch.schiller.semaserver.util.exception.WebServiceException;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Locale;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status.Family;

import org.jboss.resteasy.client.jaxrs.internal.BasicAuthentication;

/**
 * Stands in for the maker's library: HTTP(S) connection to the central server with basic
 * authentication, trusting the certificates of the configured key store.
 */
final class ServerConnection implements IServerConnection {
  private final ServerConnectionConfig config;
  private final Client client;

  ServerConnection(ServerConnectionConfig config) {
    this.config = config;
    ClientBuilder builder = ClientBuilder.newBuilder();
    if (config.keyStorePath != null) {
      builder.trustStore(loadKeyStore());
    }
    this.client = builder.register(new BasicAuthentication(config.userName, config.password)).build();
  }

  private KeyStore loadKeyStore() {
    try (InputStream in = getClass().getClassLoader().getResourceAsStream(config.keyStorePath)) {
      KeyStore keyStore = KeyStore.getInstance(config.keyStoreType);
      keyStore.load(in, config.keyStorePassword.toCharArray());
      return keyStore;
    } catch (IOException | GeneralSecurityException ex) {
      throw new IllegalStateException("Cannot load key store " + config.keyStorePath, ex);
    }
  }

  @Override
  public ServerConnectionConfig getServerConnectionConfig() {
    return config;
  }

  @Override
  public <T> T getData(EServerInterfaceType type, String resource, String version, Class<T> responseType) {
    try (Response response = target(type, resource, version).request(config.getMediaType().getValue()).get()) {
      return checked(response).readEntity(responseType);
    }
  }

  @Override
  public void postMultipartData(EServerInterfaceType type, String resource, String version, MultipartContent content) {
    try (Response response = target(type, resource, version).request()
        .post(Entity.entity(content.getOutput(), MediaType.MULTIPART_FORM_DATA_TYPE))) {
      checked(response);
    }
  }

  void close() {
    client.close();
  }

  private WebTarget target(EServerInterfaceType type, String resource, String version) {
    return client.target(config.protocol + "://" + config.hostName + ":" + config.port).path(config.contextPath)
        .path(type.name().toLowerCase(Locale.ROOT)).path(version).path(resource);
  }

  private static Response checked(Response response) {
    if (response.getStatusInfo().getFamily() != Family.SUCCESSFUL) {
      throw new WebServiceException(response.getStatus(), "Server answered " + response.getStatusInfo());
    }
    return response;
  }
}
