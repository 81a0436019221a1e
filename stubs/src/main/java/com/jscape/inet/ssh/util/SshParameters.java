/*
 * Stand-in for the commercial JScape SSH client API (com.jscape.inet.ssh.util.SshParameters):
 * only the members called by this project, with the work handed to com.github.mwiede:jsch.
 */
package com.jscape.inet.ssh.util;

/** Connection parameters: host, user and password; the port is the SSH default, 22. */
public class SshParameters {

    private final String hostname;
    private final String username;
    private final String password;
    private int port = 22;

    public SshParameters(String hostname, String username, String password) {
        this.hostname = hostname;
        this.username = username;
        this.password = password;
    }

    public String getHostname() { return hostname; }
    public String getUsername() { return username; }
    public String getPassword() { return password; }
    public int getPort() { return port; }
    public void setPort(int port) { this.port = port; }
}
