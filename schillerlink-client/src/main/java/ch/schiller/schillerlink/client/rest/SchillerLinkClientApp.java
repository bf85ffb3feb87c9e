/*
 * Hands JAX-RS exactly two resource classes, InfoResourceV1 and OrderResourceV1, so the runtime
 * serves those and nothing else.
 */
package ch.schiller.schillerlink.client.rest;

import java.util.Set;

import javax.ws.rs.core.Application;

/**
 * The client's JAX-RS application. JSON and XML come from the providers on the class path.
 */
public class SchillerLinkClientApp extends Application {
  @Override
  public Set<Class<?>> getClasses() {
    return Set.of(InfoResourceV1.class, OrderResourceV1.class);
  }
}
