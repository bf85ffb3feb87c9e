/*
 * Reads a resource into a type, or posts multipart content, as configured.
 */
package ch.schiller.semaserver.util;

import ch.schiller.semaserver.util.exception.WebServiceException;

/**
 * Stands in for the maker's library: a connection to the central server. The resource is found at
 * {@code <interface type>/<version>/<resource>} below the configured context path.
 */
public interface IServerConnection {
  ServerConnectionConfig getServerConnectionConfig();

  /**
   * @throws WebServiceException when the server does not answer with 2xx
   */
  <T> T getData(EServerInterfaceType type, String resource, String version, Class<T> responseType);

  /**
   * @throws WebServiceException when the server does not answer with 2xx
   */
  void postMultipartData(EServerInterfaceType type, String resource, String version, MultipartContent content);
}
