/*
 * The builder adds named parts to one wrapped MultipartFormDataOutput, which the connection posts.
 */
package ch.schiller.semaserver.util;

import javax.ws.rs.core.MediaType;

import org.jboss.resteasy.plugins.providers.multipart.MultipartFormDataOutput;

/**
 * Stands in for the maker's library: named parts of a multipart/form-data request.
 */
public final class MultipartContent {
  private final MultipartFormDataOutput output = new MultipartFormDataOutput();

  private MultipartContent() {
  }

  public static Builder create() {
    return new Builder();
  }

  MultipartFormDataOutput getOutput() {
    return output;
  }

  public static final class Builder {
    private final MultipartContent content = new MultipartContent();

    public Builder addPart(String name, Object entity, MediaType mediaType) {
      content.output.addFormData(name, entity, mediaType);
      return this;
    }

    public MultipartContent build() {
      return content;
    }
  }
}
