/*
 * Fluent builder that fills one RESTServerConfig and passes it to a new RESTServer. create is the
 * only entry point and sets the application class. Options left unset keep the config defaults:
 * port 8443, no Basic authentication and no keystore. build hands the same config object to each
 * server it builds, so later with-calls also change servers built earlier.
 */
package ch.schiller.schillerlink.rest;

import javax.ws.rs.core.Application;

public final class RESTServerBuilder {

    private final RESTServerConfig config = new RESTServerConfig();

    private RESTServerBuilder() {
    }

    public static RESTServerBuilder create(Class<? extends Application> application) {
        RESTServerBuilder builder = new RESTServerBuilder();
        builder.config.setApplicationClass(application);
        return builder;
    }

    public RESTServerBuilder withContextPath(String contextPath) {
        this.config.setContextPath(contextPath);
        return this;
    }

    public RESTServerBuilder withHttpsPort(int httpsPort) {
        this.config.setHttpsPort(httpsPort);
        return this;
    }

    public RESTServerBuilder withBasicAuthentication(String username, String password) {
        this.config.setBasicAuthenticationUserName(username);
        this.config.setBasicAuthenticationPassword(password);
        return this;
    }

    public RESTServerBuilder withKeystore(String keystorePath, String keystorePassword) {
        this.config.setKeystorePath(keystorePath);
        this.config.setKeystorePassword(keystorePassword);
        return this;
    }

    public RESTServer build() {
        return new RESTServer(config);
    }
}
