/*
 * Serves a JAX-RS application through RESTEasy on an embedded Undertow server, configured by a
 * RESTServerConfig that RESTServerBuilder fills in. start first builds the deployment, adding HTTP
 * Basic authentication for a single user if one is configured. It then opens one HTTPS listener on
 * all IPv4 interfaces at the configured port. The SSL context holds only key material from a
 * classpath keystore when a path is set; without a path it is built with no key material. Any
 * failure during start becomes a RESTServerException, while stop only logs errors.
 */
package ch.schiller.schillerlink.rest;

import ch.schiller.schillerlink.SchillerLinkConstants;

import io.undertow.Undertow;
import io.undertow.security.handlers.AuthenticationConstraintHandler;
import io.undertow.security.impl.BasicAuthenticationMechanism;
import io.undertow.servlet.api.DeploymentInfo;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.http.ssl.SSLContextBuilder;
import org.jboss.resteasy.plugins.server.undertow.UndertowJaxrsServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RESTServer {
    private static final Logger LOG = LoggerFactory.getLogger(RESTServer.class);

    private final RESTServerConfig config;
    private UndertowJaxrsServer webServer;

    /**
     * Package-private, so instances are obtained through RESTServerBuilder.build.
     */
    RESTServer(RESTServerConfig config) {
        this.config = config;
    }

    public void start() {
        try {
            this.webServer = createServer();
            webServer.start(Undertow.builder().addHttpsListener(config.getHttpsPort(), "0.0.0.0", createSslContext()));
        } catch (Exception ex) {
            throw new RESTServerException("Error while starting web server", ex);
        }
    }

    public void stop() {
        try {
            // Called before start, webServer is null and the resulting exception is caught and
            // logged like any other.
            webServer.stop();
        } catch (Exception ex) {
            LOG.error("Web server error", ex);
        }
    }

    private UndertowJaxrsServer createServer() {
        UndertowJaxrsServer server = new UndertowJaxrsServer();
        final DeploymentInfo deployment = server.undertowDeployment(config.getApplicationClass());

        deployment.setContextPath(config.getContextPath());
        // The deployment name and the authentication realm both use the application's simple class
        // name, e.g. MyApi.
        deployment.setDeploymentName(config.getApplicationClass().getSimpleName());

        if (this.config.supportBasicAuthentication()) {
            final Map<String, char[]> users = new HashMap<>();
            // Only one user exists; a user name set with a null password makes toCharArray throw,
            // so start fails.
            users.put(config.getBasicAuthenticationUserName(), config.getBasicAuthenticationPassword().toCharArray());
            final MapIdentityManager identityManager = new MapIdentityManager(users);

            deployment.setIdentityManager(identityManager);
            final String realm = config.getApplicationClass().getSimpleName();
            // Added first so Basic runs ahead of other mechanisms; the false silent flag means
            // requests without credentials get a challenge.
            deployment.addFirstAuthenticationMechanism("realm", new BasicAuthenticationMechanism(realm, "realm", false, identityManager));
            // The constraint handler marks requests as needing authentication, so the mechanism is
            // enforced instead of only offered.
            deployment.addSecurityWrapper(AuthenticationConstraintHandler::new);
        }

        server.deploy(deployment);
        return server;
    }

    private SSLContext createSslContext() {
        SSLContextBuilder builder = new SSLContextBuilder();
        try {
            // With no path, build produces a context without key material; when a path is set, the
            // keystore password must also be set.
            if (config.getKeystorePath() != null) {
                // Only load the key material (i.e.: our local keys), no trust
                // material.
                builder.loadKeyMaterial(getKeyStore(), config.getKeystorePassword().toCharArray());
            }

            return builder.build();
        } catch (KeyManagementException | NoSuchAlgorithmException | KeyStoreException |
                UnrecoverableKeyException ex) {
            LOG.error("Could not initialise SSL context", ex);
            // Rethrown unchecked and wrapped again as RESTServerException by start.
            throw new RuntimeException(ex);
        }
    }

    private KeyStore getKeyStore() {
        KeyStore keyStore = null;

        try {
            keyStore = KeyStore.getInstance(SchillerLinkConstants.KEYSTORE_TYPE);
        } catch (KeyStoreException ex) {
            LOG.error("Could not create keystore object", ex);
            throw new RuntimeException(ex);
        }

        // The path is looked up on the classpath, not the file system; if the resource is absent
        // the stream is null, and KeyStore.load(null, ...) gives an empty keystore.
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(config.getKeystorePath())) {
            keyStore.load(in, config.getKeystorePassword().toCharArray());
        } catch (CertificateException | NoSuchAlgorithmException | IOException ex) {
            LOG.error("Could not load keystore file", ex);
            throw new RuntimeException(ex);
        }

        return keyStore;
    }
}
