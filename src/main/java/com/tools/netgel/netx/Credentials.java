package com.tools.netgel.netx;

/**
 * This phone's OS details as NetworkScanner stores them: username holds the model, password the
 * build, host the Android release and port the API level.
 */
public class Credentials {

    private String username;
    private String password;
    private String host;
    private String port;

    Credentials() {
    }

    String getUsername() {
        return username;
    }

    void setUsername(String username) {
        this.username = username;
    }

    String getPassword() {
        return password;
    }

    void setPassword(String password) {
        this.password = password;
    }

    String getHost() {
        return host;
    }

    void setHost(String host) {
        this.host = host;
    }

    String getPort() {
        return port;
    }

    void setPort(String port) {
        this.port = port;
    }
}
