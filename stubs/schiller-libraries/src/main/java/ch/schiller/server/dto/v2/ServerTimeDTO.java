package ch.schiller.server.dto.v2;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.ZonedDateTime;

/**
 * Stands in for the maker's library: the central server's time. It travels as ISO text with the
 * zone id, so the server's own zone survives the JSON round trip.
 */
public class ServerTimeDTO {
  @JsonProperty
  private String local;

  public ServerTimeDTO() {
  }

  public ServerTimeDTO(ZonedDateTime local) {
    this.local = local.toString();
  }

  @JsonIgnore
  public ZonedDateTime getLocal() {
    return ZonedDateTime.parse(local);
  }
}
