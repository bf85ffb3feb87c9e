/*
 * Duplicates are kept; lookup returns the earliest match, and remove drops all matches.
 */
package ch.schiller.commons.lookup;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the maker's library: a process-wide registry of service instances, found by type.
 */
public final class ServiceLookup {
  private static final List<Object> SERVICES = new CopyOnWriteArrayList<>();

  private ServiceLookup() {
  }

  public static void add(Object service) {
    SERVICES.add(service);
  }

  public static void remove(Class<?> type) {
    SERVICES.removeIf(type::isInstance);
  }

  public static boolean exists(Class<?> type) {
    return lookupOptional(type).isPresent();
  }

  /**
   * @return the first registered instance of the type
   */
  public static <T> Optional<T> lookupOptional(Class<T> type) {
    return SERVICES.stream().filter(type::isInstance).map(type::cast).findFirst();
  }
}
