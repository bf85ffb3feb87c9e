/*
 * Unchecked exception for library failures; AbstractMdnsManager.start wraps a failed mDNS
 * configuration in it, keeping the IOException as cause.
 */
package ch.schiller.schillerlink;

public class SchillerLinkException extends RuntimeException {
    public SchillerLinkException(String message) {
        super(message);
    }

    public SchillerLinkException(String message, Throwable cause) {
        super(message, cause);
    }
}
