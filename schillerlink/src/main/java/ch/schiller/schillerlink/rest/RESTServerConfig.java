/*
 * Mutable settings holder, package-private so only the builder and the server touch it. httpsPort
 * defaults to 8443 and every other field starts as null.
 */
package ch.schiller.schillerlink.rest;

import javax.ws.rs.core.Application;

final class RESTServerConfig {
    private Class<? extends Application> applicationClass;
    private String contextPath;
    /**
     * Used whenever withHttpsPort is never called.
     */
    private int httpsPort = 8443;
    private String basicAuthenticationUserName;
    private String basicAuthenticationPassword;
    private String keystorePassword;
    /**
     * A classpath resource name, read by RESTServer.getKeyStore; null means the SSL context gets
     * no key material.
     */
    private String keystorePath;

    String getContextPath() {
        return contextPath;
    }

    void setContextPath(String contextPath) {
        this.contextPath = contextPath;
    }

    Class<? extends Application> getApplicationClass() {
        return this.applicationClass;
    }

    void setApplicationClass(Class<? extends Application> applicationClass) {
        this.applicationClass = applicationClass;
    }

    int getHttpsPort() {
        return httpsPort;
    }

    void setHttpsPort(int httpsPort) {
        this.httpsPort = httpsPort;
    }

    boolean supportBasicAuthentication() {
        // Basic authentication is on exactly when a user name is set, whether or not a password
        // is.
        return basicAuthenticationUserName != null;
    }

    String getBasicAuthenticationUserName() {
        return this.basicAuthenticationUserName;
    }

    void setBasicAuthenticationUserName(String userName) {
        this.basicAuthenticationUserName = userName;
    }

    String getBasicAuthenticationPassword() {
        return this.basicAuthenticationPassword;
    }

    void setBasicAuthenticationPassword(String password) {
        this.basicAuthenticationPassword = password;
    }

    String getKeystorePassword() {
        return keystorePassword;
    }

    void setKeystorePassword(String keystorePassword) {
        this.keystorePassword = keystorePassword;
    }

    String getKeystorePath() {
        return keystorePath;
    }

    void setKeystorePath(String keystorePath) {
        this.keystorePath = keystorePath;
    }
}
