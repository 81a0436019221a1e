/*
 * Stand-in for the commercial JScape SFTP client API (com.jscape.inet.sftp.SftpException):
 * only the members called by this project, with the work handed to com.github.mwiede:jsch.
 */
package com.jscape.inet.sftp;

/** Raised by {@link Sftp} when a connection or file operation fails. */
public class SftpException extends Exception {
    private static final long serialVersionUID = 1L;

    public SftpException(String message) { super(message); }

    public SftpException(String message, Throwable cause) { super(message, cause); }
}
