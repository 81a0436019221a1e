package it.reply.sytel.exist.virtual.j2ee;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.data.EBData;
import it.reply.sytel.exist.j2ee.jms.formatter.JMSFormatter;
import it.reply.sytel.exist.log.EAILogger;
import it.reply.sytel.exist.virtual.EBVMConnectionException;
import it.reply.sytel.exist.virtual.EBVMInitializationException;
import it.reply.sytel.exist.virtual.Operation;
import it.reply.sytel.exist.virtual.OperationKey;

import javax.jms.Queue;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * Common part of the JMS operations: the configuration element names the JNDI names of the
 * connection factory and of the queue, and may hold the <code>Formatter</code> element given to
 * JMSFormatter.getFormatter (without it, JMSBytesMsgFormatter):
 * <pre>
 * &lt;Operation type="enqueue" class="it.reply.sytel.exist.virtual.j2ee.JMSEnqueue"
 *            connection-factory="jms/ExistCF" queue="jms/ExistRequestQueue"&gt;
 *   &lt;Formatter class="it.reply.sytel.exist.j2ee.jms.formatter.JMSTextMsgFormatter" encoding="UTF-8"/&gt;
 * &lt;/Operation&gt;
 * </pre>
 * Connections are taken from the JMSConnectionManager and given back after each use.
 */
public abstract class JMSOperation implements Operation {

    protected Logger logger = EAILogger.getLogger(getClass());
    protected OperationKey key = null;
    protected JMSConnectionKey connectionKey;
    protected String queueName;
    protected JMSFormatter formatter;

    public void init(Configuration configuration) throws EBVMInitializationException {
        try {
            connectionKey = new JMSConnectionKey(configuration.get("@connection-factory"));
            queueName = configuration.get("@queue");
            formatter = JMSFormatter.getFormatter(configuration.getSubConfiguration("Formatter"), logger);
        } catch (Exception exc) {
            throw new EBVMInitializationException("EBVM_JMS_INIT_ERROR",
                new String[][]{{"class", getClass().getName()}, {"cause", "" + exc.getMessage()}}, exc);
        }
        if (connectionKey.getConnectionFactory() == null || queueName == null)
            throw new EBVMInitializationException("EBVM_JMS_INIT_ERROR",
                new String[][]{{"class", getClass().getName()}, {"cause", "@connection-factory and @queue are required"}});
    }

    /** @return a connection of the configured factory, to give back to the JMSConnectionManager */
    protected JMSData takeConnection() throws EBVMConnectionException {
        try {
            return JMSConnectionManager.instance().getConnection(connectionKey);
        } catch (Exception exc) {
            throw new EBVMConnectionException("EBVM_JMS_CONNECTION_ERROR",
                new String[][]{{"connection-factory", connectionKey.getConnectionFactory()}, {"cause", "" + exc.getMessage()}}, exc);
        }
    }

    /** @return the queue, looked up by its JNDI name */
    protected Queue lookupQueue() throws NamingException {
        return (Queue) new InitialContext().lookup(queueName);
    }

    public void cleanUp() {
    }

    public void setKey(OperationKey key) {
        this.key = key;
    }

    public String getServiceAlias(EBData data) {
        return data.getService();
    }
}
