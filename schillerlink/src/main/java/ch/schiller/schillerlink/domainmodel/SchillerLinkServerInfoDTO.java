/*
 * Carries protocol, host, port, context path and credentials from the serverinfo JSON. There are
 * only getters, so the JSON reader fills the private fields, and an absent port stays 0.
 */
package ch.schiller.schillerlink.domainmodel;

/**
 * Where and as whom a device reaches the central server, sent to the device as JSON.
 */
public class SchillerLinkServerInfoDTO {
    private String protocol;
    private String hostName;
    private int port;
    private String contextPath;
    private String userName;
    private String password;

    public String getProtocol() {
        return protocol;
    }

    public String getHostName() {
        return hostName;
    }

    public int getPort() {
        return port;
    }

    public String getContextPath() {
        return contextPath;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }
}
