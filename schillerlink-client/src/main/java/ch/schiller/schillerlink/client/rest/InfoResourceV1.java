/*
 * JAX-RS endpoints under /rest/v1, served by the client's REST server: simple liveness checks, the
 * version from the registered IVersionInfoService, and a POST through which the server pushes its
 * connection details. setServerInfo filters the pushed info and builds a connection config with
 * the key store and minimum server version. It replaces all server connections only when that
 * config differs from the active one.
 */
package ch.schiller.schillerlink.client.rest;

import ch.schiller.commons.Strings;
import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.schillerlink.SchillerLinkConstants;
import ch.schiller.schillerlink.client.SchillerLinkManager;
import ch.schiller.schillerlink.client.service.IVersionInfoService;
import ch.schiller.schillerlink.domainmodel.SchillerLinkServerInfoDTO;
import ch.schiller.semaserver.util.IServerConnection;
import ch.schiller.semaserver.util.ServerConnectionConfig;
import ch.schiller.semaserver.util.ServerConnectionUtil;

import java.time.ZonedDateTime;
import java.util.Objects;
import java.util.Optional;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resource for client information and server connection settings (REST).
 */
@Path("/rest/v1")
public class InfoResourceV1 {
  private static final Logger LOG = LoggerFactory.getLogger(InfoResourceV1.class);

  @GET
  @Path("/echo/{msg}")
  @Produces(MediaType.TEXT_PLAIN)
  public String getEcho(@PathParam("msg") String msg) {
    // Returns the path segment unchanged, so a caller can test a round trip.
    return msg;
  }

  @GET
  @Path("/info")
  @Produces(MediaType.TEXT_PLAIN)
  public String getInfo() {
    // The current local time plus SUCCESS, so each response differs and shows the server is live.
    return ZonedDateTime.now().toString() + " SUCCESS";
  }

  @GET
  @Path("/version")
  @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
  public Response getVersion() {
    Optional<IVersionInfoService> versionInfo = ServiceLookup.lookupOptional(IVersionInfoService.class);
    if (versionInfo.isPresent()) {
      // 200 with the version entity; with no IVersionInfoService registered the answer is 500 with
      // no body.
      return Response.status(Status.OK).entity(versionInfo.get().getVersion()).build();
    }
    return Response.status(Status.INTERNAL_SERVER_ERROR).build();
  }

  @POST
  @Path("/serverinfo")
  public Response setServerInfo(SchillerLinkServerInfoDTO serverInfo) {
    // Info that fails the filter (null, not HTTPS, or a blank host) is ignored but still answered
    // with 200.
    if (this.shouldUseServerInfo(serverInfo)) {
      LOG.debug("Received server info. {}:{}{}", serverInfo.getHostName(), serverInfo.getPort(), serverInfo.getContextPath());
      Optional<ServerConnectionConfig> activeConfig = ServiceLookup
          .lookupOptional(IServerConnection.class).map(IServerConnection::getServerConnectionConfig);
      // Compared with the active config by equals; when they are equal, the existing connection is
      // left as it is.
      ServerConnectionConfig config = this.buildConfig(serverInfo);
      
      // if config differs from last used, create a new server connection
      if (!activeConfig.isPresent() || !Objects.equals(activeConfig.get(), config)) {
        // All existing connections are dropped before the new one is made, so only the connection
        // to the latest server remains.
        ServerConnectionUtil.clearServerConnections();
        ServerConnectionUtil.createOrUpdateConnection(config);
        // The presence of an IServerConnection is the only check that creation worked; if none is
        // found the answer is 500.
        if (!ServiceLookup.exists(IServerConnection.class)) {
          LOG.error("Problem creating server connection");
          return Response.status(Status.INTERNAL_SERVER_ERROR).build();
        } else {
          LOG.info("Server connection created; {}:{}{}", serverInfo.getHostName(), serverInfo.getPort(),
              serverInfo.getContextPath());
        }
      }
    }
    return Response.ok().build();
  }
  
  private boolean shouldUseServerInfo(SchillerLinkServerInfoDTO serverInfo) {
    // only over HTTPS does the connection check the server against the key store that buildConfig sets
    return serverInfo != null && "https".equalsIgnoreCase(serverInfo.getProtocol())
        && Strings.isNotBlank(serverInfo.getHostName());
  }
  
  /**
   * Copies every connection field of the pushed info, credentials included, and adds the client's
   * own key store and minimum server version.
   */
  private ServerConnectionConfig buildConfig(SchillerLinkServerInfoDTO serverInfo) {
    ServerConnectionConfig config = new ServerConnectionConfig(serverInfo.getProtocol(), serverInfo.getHostName(),
        serverInfo.getPort(), serverInfo.getContextPath(), serverInfo.getUserName(), serverInfo.getPassword());
    config.setRequiredVersion(SchillerLinkManager.MIN_SERVER_VERSION_ID);
    config.setKeyStoreParameters(SchillerLinkConstants.KEYSTORE_FILENAME, "<keystore-password>",
        SchillerLinkConstants.KEYSTORE_TYPE);
    return config;
  }
}
