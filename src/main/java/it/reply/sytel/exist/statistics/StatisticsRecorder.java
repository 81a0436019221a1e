package it.reply.sytel.exist.statistics;

import it.reply.sytel.exist.configuration.XMLConfig;
import it.reply.sytel.exist.data.EBData;
import it.reply.sytel.exist.data.EBException;
import it.reply.sytel.exist.log.EAILogger;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

/**
 * Records one StatisticsData per bus call and hands it to the writer of the store named by
 * /StatisticsConfiguration/WriterParam/@target_store (an element of Connections with that
 * store_id, its class and connection attributes); the DataMapping children of WriterParam give the
 * extended fields. The writer is made on the first call (and on later calls while making it
 * fails); a call whose statistics cannot be written is only logged, never failed.
 */
public class StatisticsRecorder {

    private static Logger                    logger        = EAILogger.getLogger(StatisticsRecorder.class);

    public static final int                  STATUS_DONE   = 0;
    public static final int                  STATUS_FAILED = 1;

    private static final StatisticsRecorder  instance      = new StatisticsRecorder("StatisticsConfig.xml");

    private final String                     confFileName;
    private StatisticsWriterInterface        writer        = null;
    private ExtendedDataWrapper              extendedData  = null;


    /**
     * @param confFileName the statistics configuration file
     */
    public StatisticsRecorder(String confFileName) {
        this.confFileName = confFileName;
    }


    /**
     * @return the recorder of the bus, on StatisticsConfig.xml
     */
    public static StatisticsRecorder instance() {
        return instance;
    }


    private void init() throws Exception {
        Node writerNode = XMLConfig.getNode(confFileName, "/StatisticsConfiguration/WriterParam");
        Node connections = XMLConfig.getNode(confFileName, "/StatisticsConfiguration/Connections");
        String store = XMLConfig.get(writerNode, "@target_store");
        Node detail = XMLConfig.getNode(connections, "//*[@store_id='" + store + "']");
        StatisticsWriterInterface plugin = (StatisticsWriterInterface) Class.forName(XMLConfig.get(detail, "@class")).newInstance();
        plugin.init(connections, store);
        extendedData = new ExtendedDataWrapper(writerNode);
        writer = plugin;
    }


    /**
     * Records a call that started at startTime and ends now.
     * 
     * @param data the request of the call
     * @param packageName where it ran (the bus's sub system)
     * @param processName the operation
     * @param startTime start of the call (ms)
     * @param failure the error it ended with, null if it was done
     */
    public synchronized void record(EBData data, String packageName, String processName, long startTime, EBException failure) {
        try {
            if (writer == null)
                init();
            writer.onLineStoreStatisticsData(new StatisticsData(data, packageName, processName, startTime,
                            System.currentTimeMillis(), failure == null ? STATUS_DONE : STATUS_FAILED,
                            failure == null ? 0 : failure.getErrorCode(), extendedData.resolveData(data)));
        } catch (Exception exc) {
            logger.error("Statistics of " + processName + " " + data.getTID() + " not written", exc);
        }
    }
}
