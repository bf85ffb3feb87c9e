/*
 * Calls the Semadirect server over the connection held by ServerConnectionUtil. It uploads a
 * recording with its patient metadata as one multipart request and reads the server's clock and
 * time zone. Both time getters request the time resource afresh on each call and return null when
 * the server answers 404.
 */
package ch.schiller.schillerlink.client;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.ecg.pdms.dto.v1.PatientItemDTO;
import ch.schiller.schillerlink.SchillerLinkException;
import ch.schiller.semaserver.util.EServerInterfaceType;
import ch.schiller.semaserver.util.MultipartContent;
import ch.schiller.semaserver.util.ServerConnectionUtil;
import ch.schiller.semaserver.util.exception.WebServiceException;
import ch.schiller.server.dto.v2.ServerTimeDTO;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SchillerLinkServices {
  private static final String RESOURCE_VERSION = "v1";
  private static final String RESOURCE_SERVERTIME = "time";
  private static final String MULTIPART_METADATA = "metadata";
  private static final String MULTIPART_RECORDING = "recording";
  private static final Logger LOG = LoggerFactory.getLogger(SchillerLinkServices.class);

  /**
   * Export metadata and recording file to Semadirect server.
   * 
   * @param patientItemDTO
   *          Patient metadata
   * @param filePath
   *          Recording file
   */
  public void doExport(PatientItemDTO patientItemDTO, Path filePath) throws IOException {
    // lookup device name
    String exportResource = ServiceLookup.lookupOptional(SchillerLinkManager.class)
        .map(mgr -> "export/" + mgr.getDeviceName())
        .orElse("");
    // With no SchillerLinkManager registered, exportResource is empty; with one whose mDNS is
    // stopped, it is "export/" with an empty name. The stream stays open until the POST returns.
    try (InputStream recordingFileInput = Files.newInputStream(filePath)) {
      // The metadata part uses the media type configured for the current connection; the recording
      // is sent as raw bytes.
      MultipartContent content = MultipartContent.create()
          .addPart(MULTIPART_METADATA, patientItemDTO,
              ServerConnectionUtil.getServerConnection().getServerConnectionConfig().getMediaType().getValue())
          .addPart(MULTIPART_RECORDING, recordingFileInput, MediaType.APPLICATION_OCTET_STREAM_TYPE)
          .build();
      ServerConnectionUtil.getServerConnection()
          .postMultipartData(EServerInterfaceType.Private, exportResource, RESOURCE_VERSION, content);
    }
  }

  /**
   * @return current date time of semadirect server
   */
  public ZonedDateTime getServerDateTime() {
    // Each call makes its own request, so calling both getters in a row asks the server twice.
    ServerTimeDTO serverTimeDTO = getTimeInfo();
    if (serverTimeDTO != null) {
      return serverTimeDTO.getLocal();
    }
    return null;
  }

  /**
   * @return configured time zone of semadirect server
   */
  public ZoneId getServerTimeZone() {
    ServerTimeDTO serverTimeDTO = getTimeInfo();
    if (serverTimeDTO != null) {
      // The zone is taken from the server's local date-time, not from a separate field.
      return serverTimeDTO.getLocal().getZone();
    }
    return null;
  }

  private ServerTimeDTO getTimeInfo() {
    LOG.debug("REST: Get server time");
    try {
      return ServerConnectionUtil.getServerConnection()
          .getData(EServerInterfaceType.Private, RESOURCE_SERVERTIME, RESOURCE_VERSION, ServerTimeDTO.class);
    } catch (WebServiceException ex) {
      // A 404 is taken to mean the server offers no time resource, and callers get null; any other
      // status becomes a SchillerLinkException.
      if (ex.getStatusCode() == 404) {
        return null;
      }
      throw new SchillerLinkException("Get server time failed", ex);
    }
  }
}
