/*
 * Names of property keys for mDNS service information.
 */
package ch.schiller.schillerlink.mdns;

public enum EServiceInfoPropertyKey {
    ApplicationId,
    ModelName,
    SerialNumber,
    Version,
    VersionId
}
