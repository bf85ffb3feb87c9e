/*
 * Only one constant: Private.
 */
package ch.schiller.semaserver.util;

/**
 * Stands in for the maker's library: the interface of the central server that a resource belongs
 * to; its lower-case name is the first segment of the resource path.
 */
public enum EServerInterfaceType {
  Private
}
