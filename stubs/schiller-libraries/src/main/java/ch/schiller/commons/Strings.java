/*
 * Null counts as blank here.
 */
package ch.schiller.commons;

/**
 * Stands in for the maker's library: string checks.
 */
public final class Strings {
  private Strings() {
  }

  public static boolean isBlank(String value) {
    return value == null || value.isBlank();
  }

  public static boolean isNotBlank(String value) {
    return !isBlank(value);
  }
}
