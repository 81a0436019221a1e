package it.reply.sytel.exist.virtual.j2ee;

import javax.jms.Connection;

/**
 * A connection handed out by the JMSConnectionManager: the connection, its key and the time it
 * was handed out. It is given back with JMSConnectionManager.release.
 */
public class JMSData {

    private JMSConnectionKey key;
    private Connection connection;
    private long timestamp;

    JMSData(JMSConnectionKey key, Connection connection) {
        this.key = key;
        this.connection = connection;
        this.timestamp = System.currentTimeMillis();
    }

    /** @return the key of the connection */
    public JMSConnectionKey getKey() {
        return key;
    }

    /** @return the started connection */
    public Connection getConnection() {
        return connection;
    }

    /** @return when the connection was handed out, in milliseconds */
    public long getTimestamp() {
        return timestamp;
    }
}
