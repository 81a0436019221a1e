package it.reply.sytel.exist.virtual.j2ee;

import it.reply.sytel.exist.log.EAILogger;
import it.reply.sytel.exist.virtual.j2ee.jmx.JMSConnectionInfoManager;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * Pool of started JMS connections, one list of free connections per connection factory (looked
 * up by its JNDI name). A connection is taken with getConnection and given back with release;
 * each hand-out and return is reported to the JMSConnectionInfoManager.
 */
public class JMSConnectionManager {

    private static Logger logger = EAILogger.getLogger(JMSConnectionManager.class);

    private static JMSConnectionManager _instance = new JMSConnectionManager();

    /** free connections by key */
    private Map available = new HashMap();

    private JMSConnectionManager() {
    }

    /**
     * @return the single instance
     */
    public static JMSConnectionManager instance() {
        return _instance;
    }

    /**
     * Hands out a free connection of the key's factory, or a new started one.
     *
     * @param key the connection factory
     * @return the connection, to give back with release
     * @throws NamingException if the factory is not bound
     * @throws JMSException if the connection cannot be made
     */
    public JMSData getConnection(JMSConnectionKey key) throws NamingException, JMSException {
        Connection connection;
        synchronized (this) {
            LinkedList free = (LinkedList) available.get(key);
            connection = (free == null || free.isEmpty()) ? null : (Connection) free.removeFirst();
        }
        if (connection == null) {
            ConnectionFactory factory = (ConnectionFactory) new InitialContext().lookup(key.getConnectionFactory());
            connection = factory.createConnection();
            try {
                connection.start();
            } catch (JMSException exc) {
                try {
                    connection.close();
                } catch (JMSException closeExc) {
                    logger.warn("Closing a JMS connection that did not start: " + closeExc);
                }
                throw exc;
            }
        }
        try {
            JMSConnectionInfoManager.instance().connectionRequested(key);
        } catch (Exception exc) {
            logger.warn("JMS connection info not updated: " + exc);
        }
        return new JMSData(key, connection);
    }

    /**
     * Gives a connection back: a valid one becomes free again, a broken one is closed.
     *
     * @param data the connection handed out
     * @param valid false if the connection failed while in use
     */
    public void release(JMSData data, boolean valid) {
        if (valid) {
            synchronized (this) {
                LinkedList free = (LinkedList) available.get(data.getKey());
                if (free == null) {
                    free = new LinkedList();
                    available.put(data.getKey(), free);
                }
                free.addLast(data.getConnection());
            }
        } else {
            try {
                data.getConnection().close();
            } catch (JMSException exc) {
                logger.warn("Closing a broken JMS connection: " + exc);
            }
        }
        try {
            JMSConnectionInfoManager.instance().connectionReleased(data);
        } catch (Exception exc) {
            logger.warn("JMS connection info not updated: " + exc);
        }
    }

    /**
     * @param key the connection factory
     * @return the number of free connections of the factory
     */
    public synchronized int getAvailableConnections(JMSConnectionKey key) {
        LinkedList free = (LinkedList) available.get(key);
        return free == null ? 0 : free.size();
    }
}
