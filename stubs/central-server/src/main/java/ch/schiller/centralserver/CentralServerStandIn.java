/*
 * Starts an HTTPS server with basic authentication that answers a version id and the current time
 * in a given zone, and that takes multipart exports. start keeps its arguments in a static field,
 * which the Resources constructor reads when the application is created, so start is synchronized.
 */
package ch.schiller.centralserver;

import ch.schiller.schillerlink.SchillerLinkConstants;
import ch.schiller.schillerlink.rest.RESTServer;
import ch.schiller.schillerlink.rest.RESTServerBuilder;
import ch.schiller.server.dto.v2.ServerTimeDTO;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Application;
import javax.ws.rs.core.MediaType;

import org.jboss.resteasy.plugins.providers.multipart.MultipartFormDataInput;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the central server, which is not to be had. Serves over HTTPS with basic
 * authentication the resources that a device's server connection uses: its version id, its time and
 * the export of recordings, which it stores in a folder per device.
 */
public class CentralServerStandIn extends Application {
  private static final Logger LOG = LoggerFactory.getLogger(CentralServerStandIn.class);
  private static final String USAGE =
      "Arguments: <port> <context path> <user> <password> <version id> <time zone> <export folder>";
  /** The command line of the server being started; its application takes it when it is deployed. */
  private static String[] starting;

  private final Resources resources = new Resources(starting);

  public static void main(String[] args) {
    if (args.length != 7) {
      System.err.println(USAGE);
      System.exit(2);
    }
    start(args);
  }

  /**
   * @param args
   *          as {@link #main}
   */
  public static synchronized RESTServer start(String... args) {
    starting = args;
    RESTServer server = RESTServerBuilder.create(CentralServerStandIn.class).withContextPath(args[1])
        .withHttpsPort(Integer.parseInt(args[0]))
        .withKeystore(SchillerLinkConstants.KEYSTORE_FILENAME, "<keystore-password>")
        .withBasicAuthentication(args[2], args[3]).build();
    server.start();
    LOG.info("Central server stand-in serves https://localhost:{}{}/private/v1 (version {}, zone {})", args[0],
        args[1], args[4], args[5]);
    return server;
  }

  @Override
  public Set<Object> getSingletons() {
    return Set.of(resources);
  }

  @javax.ws.rs.Path("/private/v1")
  public static class Resources {
    private final long versionId;
    private final ZoneId zone;
    private final Path exportFolder;

    Resources(String[] args) {
      this.versionId = Long.parseLong(args[4]);
      this.zone = ZoneId.of(args[5]);
      this.exportFolder = Path.of(args[6]);
    }

    @GET
    @javax.ws.rs.Path("/version")
    @Produces(MediaType.APPLICATION_JSON)
    public long getVersion() {
      return versionId;
    }

    @GET
    @javax.ws.rs.Path("/time")
    @Produces(MediaType.APPLICATION_JSON)
    public ServerTimeDTO getTime() {
      return new ServerTimeDTO(ZonedDateTime.now(zone));
    }

    /**
     * Stores the parts as the files {@code metadata} and {@code recording} in the device's folder,
     * replacing those of the device's last export.
     */
    @POST
    @javax.ws.rs.Path("/export/{device}")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    public void export(@PathParam("device") String device, MultipartFormDataInput input) throws IOException {
      Path folder = Files.createDirectories(exportFolder.resolve(device));
      for (String part : List.of("metadata", "recording")) {
        try (InputStream in = input.getFormDataMap().get(part).get(0).getBody(InputStream.class, null)) {
          Path file = folder.resolve(part);
          long size = Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
          LOG.info("Stored export of device {}: {} ({} bytes)", device, file, size);
        }
      }
    }
  }
}
