package it.reply.sytel.exist.virtual.j2ee.jmx;

import it.reply.sytel.exist.jmx.JMXEntryPoint;
import it.reply.sytel.exist.virtual.j2ee.JMSConnectionKey;
import it.reply.sytel.exist.virtual.j2ee.JMSData;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 *
 * @jmx.mbean
 */
public class JMSConnectionInfoManager {
    
    private static JMSConnectionInfoManager _instance = null;

    /**
     * Access the singleton instance for this class.
     *
     * @return the singleton instance
     * @exception Exception if anything goes wrong
     */
    public synchronized static JMSConnectionInfoManager instance() throws Exception {
        // If the constructor throws, _instance stays null and the next call tries again.
        if (_instance == null) {
            _instance = new JMSConnectionInfoManager();
        }

        return _instance;
    }

    private Map connectionInfos;
    /**
     * Static and pre-incremented, so ids start at 1 and are never reused, even after a failed
     * registration.
     */
    private static long counter = 0;

    /**
     * Create a new JMSConnectionInfoManager.
     *
     * @exception Exception if anything goes wrong
     */
    private JMSConnectionInfoManager() throws Exception {
        JMXEntryPoint jmx = JMXEntryPoint.instance();

        try {
            // Clears any earlier registration under this name first. A failure, such as nothing
            // being registered, is ignored so that registration can go ahead.
            jmx.unregisterObject("JMSConnectionInfoManager");
        } catch (Exception exc) {
            // no op
        }

        jmx.registerObject(this, "JMSConnectionInfoManager");
        // Accessed only inside the synchronized getConnectionInfo.
        connectionInfos = new HashMap();
    }

    /**
     * Update internal data to represent a connection was requested.
     *
     * @param  key  the connection who was requested
     * @exception Exception if anything goes wrong
     */
    public void connectionRequested(JMSConnectionKey key) throws Exception {
        JMSConnectionInfo connectionInfo = getConnectionInfo(key);
        connectionInfo.connectionRequested();
    }

    /**
     * Update internal data to represent a xa connection was requested.
     *
     * @param  key  the connection who was requested
     * @exception Exception if anything goes wrong
     */
    public void xaConnectionRequested(JMSConnectionKey key) throws Exception {
        JMSConnectionInfo connectionInfo = getConnectionInfo(key);
        connectionInfo.xaConnectionRequested();
    }

    /**
     * Update data to represent that a connection was closed.
     *
     * @param jmsData the connection who was closed
     * @exception Exception if anything goes wrong
     */
    public void connectionReleased(JMSData jmsData) throws Exception {
        // A release for a key never requested still creates its info, with a request count of 0.
        JMSConnectionKey key = jmsData.getKey();
        JMSConnectionInfo connectionInfo = getConnectionInfo(key);
        connectionInfo.connectionReleased(jmsData);
    }

    /**
     * Update data to represent that a xa connection was closed.
     *
     * @param  jmsData  the connection who was closed
     * @exception Exception if anything goes wrong
     */
    public void xaConnectionReleased(JMSData jmsData) throws Exception {
        JMSConnectionKey key = jmsData.getKey();
        JMSConnectionInfo connectionInfo = getConnectionInfo(key);
        connectionInfo.xaConnectionReleased(jmsData);
    }

    /**
     * Get the connection info for the given key, creating it if needed.
     *
     * @param  key  the connection
     * @return the connection info for <var>key</var>
     *
     * @exception Exception if anything goes wrong
     */
    private synchronized JMSConnectionInfo getConnectionInfo(JMSConnectionKey key) throws Exception {
        String connectionFactory = key.getConnectionFactory();
        // Lookup uses JMSConnectionKey equality, so equal keys share one info object.
        JMSConnectionInfo connectionInfo = (JMSConnectionInfo) connectionInfos.get(key);

        if (connectionInfo == null) {
            long id = ++counter;
            connectionInfo = new JMSConnectionInfo(key, id);

            JMXEntryPoint jmx = JMXEntryPoint.instance();
            Hashtable props = new Hashtable();
            props.put("Connection", connectionFactory);
            // The id keeps the MBean name unique even when two keys share a connection factory.
            props.put("ID", "" + id);

            try {
                jmx.unregisterObject("JMSConnectionInfo", props);
            } catch (Exception exc) {
                // no op
            }

            // Registered before it is cached. If registration throws, the info is dropped, and the
            // next call retries with a new id; for example, 3 fails and 4 is used.
            jmx.registerObject(connectionInfo, "JMSConnectionInfo", props);
            connectionInfos.put(key, connectionInfo);
        }

        return connectionInfo;
    }

}
