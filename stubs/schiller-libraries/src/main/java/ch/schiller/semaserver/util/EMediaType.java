/*
 * Only one constant: the JSON media type.
 */
package ch.schiller.semaserver.util;

import javax.ws.rs.core.MediaType;

/**
 * Stands in for the maker's library: the media type in which a server connection exchanges data.
 */
public enum EMediaType {
  Json(MediaType.APPLICATION_JSON_TYPE);

  private final MediaType value;

  EMediaType(MediaType value) {
    this.value = value;
  }

  public MediaType getValue() {
    return value;
  }
}
