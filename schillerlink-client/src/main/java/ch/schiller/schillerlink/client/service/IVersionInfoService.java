/*
 * Single-method contract for obtaining a VersionDTO, usable as a lambda target.
 */
package ch.schiller.schillerlink.client.service;

import ch.schiller.schillerlink.domainmodel.VersionDTO;

@FunctionalInterface
public interface IVersionInfoService {

   VersionDTO getVersion();

}
