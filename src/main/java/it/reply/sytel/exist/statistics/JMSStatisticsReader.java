/*
 * Receives statistics records from a JMS queue and passes them to a writer plugin chosen in the
 * configuration file. init reads the JMS reader entry and the Connections section, then loads the
 * JMS parameters for the source store. It also instantiates and initialises the writer class
 * configured for the target store, starts the queue listener and registers for configuration
 * change events. Delivered messages arrive in onMessage and go through handleMessage to the
 * writer: single records are stored online and sets are stored in a batch. A change event only
 * sets a flag. The next readMessages call or incoming message then re-runs init, which replaces
 * the connection and the writer.
 */
package it.reply.sytel.exist.statistics;

import it.reply.sytel.exist.configuration.ConfigurationEvent;
import it.reply.sytel.exist.configuration.ConfigurationListener;
import it.reply.sytel.exist.configuration.XMLConfig;
import it.reply.sytel.exist.configuration.XMLConfigException;
import it.reply.sytel.exist.log.EAILogger;
import it.reply.sytel.exist.statistics.plugin.JMSConnectionParam;

import java.io.Serializable;
import java.util.HashSet;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.naming.InitialContext;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

/**
 *         Reads statistics data from a JMS queue and hands it
 *         to the configured statistics writer plugin
 */
public class JMSStatisticsReader implements ConfigurationListener, StatisticsReaderInterface, MessageListener {

    private static Logger                logger                 = EAILogger.getLogger(JMSStatisticsReader.class);

    private static final String          DEFAULT_CONF_FILE_NAME = "StatisticsConfig.xml";

    /**
     * Configuration file name. It is also the value compared with the file of change events.
     */
    private String                       confFileName           = null;
    private JMSConnectionParam           jmsConnectionParam     = new JMSConnectionParam();

    /**
     * Null until init gets past writer creation. readMessages uses this to decide whether the
     * reader still needs starting.
     */
    private StatisticsWriterInterface    statisticsWriter       = null;

    /**
     * Current connection. Each run of startJMSConnection hands the previous connection to
     * closeJMSConnection and replaces it.
     */
    private QueueConnection              jmsConnection;
    private QueueSession                 qsession;
    private Queue                        queue;

    private String                       source                 = null;
    private String                       target                 = null;
    /**
     * Set by configurationChanged and cleared by init only after the new connection and listener
     * are in place.
     */
    private boolean                      confChangedFlag        = false;


    /**
     * JMSStatisticsReader
     */
    public JMSStatisticsReader() {
        this(DEFAULT_CONF_FILE_NAME);
    }


    /**
     * JMSStatisticsReader
     * 
     * @param confFileName
     */
    public JMSStatisticsReader(String confFileName) {
        // A null name falls back to the default file, so confFileName is never null after
        // construction.
        if (confFileName != null)
            this.confFileName = confFileName;
        else
            this.confFileName = DEFAULT_CONF_FILE_NAME;
    }


    public void init() throws EBStatisticsException {
        logger.debug("JMSStatisticsReader init");
        Node connectionNode;
        Node readerNode;
        // Matches any element under ReaderParam whose type attribute is JMS.
        String readerXPath = "/StatisticsConfiguration/ReaderParam//*[@type='JMS']";
        try {
            readerNode = XMLConfig.getNode(confFileName, readerXPath);
            // source selects which store's JMS parameters are loaded. target selects the store
            // whose writer plugin class is used.
            source = XMLConfig.get(readerNode, "@source_store");
            target = XMLConfig.get(readerNode, "@target_store");

            connectionNode = XMLConfig.getNode(confFileName, "/StatisticsConfiguration/Connections");
            // The JMS parameters must be loaded before startJMSConnection, which takes its naming
            // context, connection, session and queue from them.
            jmsConnectionParam.loadConfiguration(connectionNode, source);

            // The writer is assigned before the listener is registered, so messages delivered on
            // the new connection find the new writer.
            statisticsWriter = getWriterInterface(connectionNode);
            startJMSConnection();
            // Cleared only after the connection has started, so a failed reload leaves the flag
            // set and a later call retries init.
            confChangedFlag = false;
            XMLConfig.addConfigurationListener(this, confFileName);
        } catch (XMLConfigException xmlConfigException) {
            logger.error("Error reading JMSStatisticsReader parameter into = " + confFileName, xmlConfigException);
            // Configuration read errors are logged and rethrown as EBSTATISTICS_CONFIG_ERROR.
            // Other EBStatisticsException errors from the steps above pass through unchanged.
            throw new EBStatisticsException("EBSTATISTICS_CONFIG_ERROR", new String[][] {
                new String[] {
                    "cause",
                    "for JMSStatisticsReader" },
                new String[] {
                    "exception",
                    xmlConfigException.getMessage() } });
        }
    }


    /**
     * @throws EBStatisticsException
     */
    private void startJMSConnection() throws EBStatisticsException {
        // The previous connection, if any, is handed to closeJMSConnection before a new one is
        // opened. That close runs on its own thread.
        closeJMSConnection(jmsConnection);
        jmsConnection = null;
        InitialContext context = jmsConnectionParam.getInitialContext();
        // started records success, so the finally block closes a half-built connection on any
        // failure. The naming context is closed in every case.
        boolean started = false;
        try {
            jmsConnection = jmsConnectionParam.createJMSConnection(context);
            qsession = jmsConnectionParam.createQsession(jmsConnection);
            queue = jmsConnectionParam.createQueue(context);

            try {
                jmsConnectionParam.getReceiver(jmsConnection, qsession, queue).setMessageListener(this);
            } catch (JMSException exc) {
                throw new EBStatisticsException("EBSTATISTICS_JMS_QUEUERECEIVER_CREATE_ERROR", exc);
            }
            started = true;
        } finally {
            if (!started) {
                closeJMSConnection(jmsConnection);
                jmsConnection = null;
            }
            // The context is needed only for lookups, so it is released once the connection,
            // session and queue have been obtained.
            jmsConnectionParam.closeContext(context);
            context = null;
        }
    }


    /**
     * Closes the given connection on its own thread, since a message
     * listener must not close its own connection.
     * 
     * @param connection
     */
    private void closeJMSConnection(final QueueConnection connection) {
        if (connection == null)
            return;
        // The thread is not joined, so the caller continues before the close completes. Close
        // errors only reach the log as warnings.
        new Thread() {
            public void run() {
                try {
                    connection.close();
                } catch (JMSException exc) {
                    logger.warn("Error closing JMS connection", exc);
                }
            }
        }.start();
    }


    /**
     * @param connectionNode
     * @return
     * @throws EBStatisticsException
     */
    private StatisticsWriterInterface getWriterInterface(Node connectionNode) throws EBStatisticsException {
        // Resolves the class configured for the target store, creates it with its no-argument
        // constructor, and initialises it with the Connections node and the target store id.
        Class writerPlugin = getPlugInClass(connectionNode);
        StatisticsWriterInterface statisticsWriterPlugIn = null;
        try {
            // Any failure here, including a class that does not implement
            // StatisticsWriterInterface, is wrapped as EBSTATISTICS_PLUGIN_INSTANTIATION_ERROR.
            statisticsWriterPlugIn = (StatisticsWriterInterface) writerPlugin.newInstance();
        } catch (Exception exc) {
            logger.error("Error during instantiation the StatisticsWriter : ", exc);
            throw new EBStatisticsException("EBSTATISTICS_PLUGIN_INSTANTIATION_ERROR", new String[][] {
                new String[] {
                    "class",
                    writerPlugin.toString() },
                new String[] {
                    "exception",
                    exc.getMessage() } });
        }
        // The writer's init runs outside the try, so its own EBStatisticsException passes through
        // unwrapped.
        statisticsWriterPlugIn.init(connectionNode, target);
        return statisticsWriterPlugIn;
    }


    /**
     * @param connectionNode
     * @return the Class
     * @throws EBStatisticsException
     */
    private Class getPlugInClass(Node connectionNode) throws EBStatisticsException {
        String className = null;
        Class pluginClass = null;
        try {
            // Searches the whole document for an element whose store_id equals the target store,
            // then reads that element's class attribute.
            Node connectionDetail = XMLConfig.getNode(connectionNode, "//*[@store_id='" + target + "']");
            className = XMLConfig.get(connectionDetail, "@class");
            pluginClass = Class.forName(className);
        } catch (XMLConfigException exc) {
            logger.error("Error reading statistics configuration file for STORE_ID = " + target, exc);
            throw new EBStatisticsException("EBSTATISTICS_CONFIG_ERROR", new String[][] {
                new String[] {
                    "cause",
                    "for STORE_ID = " + target },
                new String[] {
                    "exception",
                    exc.getMessage() } });
        } catch (ClassNotFoundException exc) {
            logger.error("Error creating the plugIn Class : " + className, exc);
            throw new EBStatisticsException("EBSTATISTICS_CLASS_NOT_FOUND_ERROR", new String[][] {
                new String[] {
                    "cause",
                    "Error creating the plugIn Class : " + className },
                new String[] {
                    "exception",
                    exc.getMessage() } });
        }
        return pluginClass;
    }


    /**
     * Starts reading: opens the source store on the first call and after a configuration change;
     * its messages then reach handleMessage through onMessage.
     */
    public void readMessages() {
        try {
            // init runs only on the first call, after a start that left the writer null, or after
            // a change event. Otherwise the call does nothing, because messages arrive through the
            // listener.
            if (confChangedFlag || statisticsWriter == null) {
                init();
            }
        } catch (EBStatisticsException exc) {
            // Failures are printed to standard error and not rethrown. A later call retries only
            // if the writer is still null or the flag is still set.
            exc.printStackTrace();
        }
    }


    /**
     * JMS listener callback. It cannot throw checked exceptions, so failures from handleMessage
     * are logged here.
     */
    public void onMessage(Message msg) {
        try {
            handleMessage(msg);
        } catch (EBStatisticsException exc) {
            logger.error("Statistics message not stored.", exc);
        }
    }


    public void handleMessage(Message msg) throws EBStatisticsException {
        // A pending reload is applied before this message is handled. init then closes the
        // connection this message came from, which is why closeJMSConnection closes on another
        // thread.
        if (confChangedFlag) {
            init();
        }
        try {
            // Messages that are not ObjectMessage are skipped without any log entry.
            if (msg instanceof ObjectMessage) {
                logger.debug("HandleMessage Start");
                Serializable object = ((ObjectMessage) msg).getObject();
                if (object instanceof StatisticsData) {
                    logger.debug("Message is StatisticsData");
                    StatisticsData statisticsData = (StatisticsData) object;
                    statisticsWriter.onLineStoreStatisticsData(statisticsData);
                    logger.debug("StatisticsData Received: " + statisticsData.toString());
                } else if (object instanceof HashSet) {
                    logger.debug("Message is HashSet");
                    HashSet statisticsDataSet = (HashSet) object;
                    statisticsWriter.batchStoreStatisticsData(statisticsDataSet);
                    logger.debug("StatisticsData Received: " + statisticsDataSet.toString());
                } else {
                    logger.error("MessageObject Received is not a StatisticsData object!");
                }
            }
        } catch (JMSException exc) {
            logger.error("An error occurred when reading JMS Message.", exc);
            throw new EBStatisticsException("EBSTATISTICS_JMS_MESSAGE_ERROR", new String[][] {
                new String[] {
                    "exception",
                    exc.getMessage() } });
        }
    }


    /*
     * (non-Javadoc)
     * @see
     * it.reply.sytel.exist.configuration.ConfigurationListener#configurationChanged
     * (it.reply.sytel.exist.configuration.ConfigurationEvent)
     */
    public void configurationChanged(ConfigurationEvent evt) {
        logger.info("BEGIN - Operation(reload Configuration)");
        // code 2 marks a configuration reload
        if (evt.getCode() == 2L
                        && evt.getFile().equals(confFileName)) {
            // Events for other files or other codes are ignored. Only the flag is set here, and
            // init runs later on the reader's own path.
            confChangedFlag = true;
        }
        logger.info("END - Operation(reload Configuration)");
    }

}
