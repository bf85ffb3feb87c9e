/*
 * Holds shared keystore settings; RESTServer takes the keystore type from here when it creates its
 * KeyStore.
 */
package ch.schiller.schillerlink;

public final class SchillerLinkConstants {
    public static final String KEYSTORE_PASSWORD = "KEYSTORE_PASSWORD_PLACEHOLDER";
    public static final String KEYSTORE_TYPE = "jks";
    public static final String KEYSTORE_FILENAME = "schillerlink.jks";

    private SchillerLinkConstants() {
    }
}
