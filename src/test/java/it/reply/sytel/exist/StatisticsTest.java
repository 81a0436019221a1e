/*
 * Checks that statistics rows reach the SERVICE_INFORMATIONS table, first from ExistBUS calls and
 * then through the JMS writer and reader configured by StatisticsConfig-jms.xml. JndiLoader binds
 * the data source and the JMS names once before the tests. The rows helper reads the table back
 * through the same jdbc/ExistDS name and polls, because a row may be written after the call that
 * caused it has returned. Each call carries its own TID, and rows are selected by TID.
 */
package it.reply.sytel.exist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import it.reply.sytel.exist.configuration.XMLConfig;
import it.reply.sytel.exist.core.ExistBUS;
import it.reply.sytel.exist.data.EBData;
import it.reply.sytel.exist.data.EBPublicException;
import it.reply.sytel.exist.data.TID;
import it.reply.sytel.exist.j2ee.jndi.JndiLoader;
import it.reply.sytel.exist.statistics.JMSStatisticsReader;
import it.reply.sytel.exist.statistics.StatisticsData;
import it.reply.sytel.exist.statistics.StatisticsRecorder;
import it.reply.sytel.exist.statistics.plugin.JMSStatisticsWriter;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.junit.BeforeClass;
import org.junit.Test;

/** Statistics rows in SERVICE_INFORMATIONS: from ExistBUS (shipped StatisticsConfig.xml, JDBC) and through JMS. */
public class StatisticsTest {

    private static final String JMS_CONFIG = "statistics/StatisticsConfig-jms.xml";

    @BeforeClass
    public static void bind() throws Exception {
        // Called only to bind the names, so that ExistBUS, the statistics classes and rows can
        // look them up.
        JndiLoader.instance(); // jdbc/ExistDS, jms/ExistCF, jms/StatisticsQueue of jndi.xml
    }

    /**
     * Every record made here has system STATS; the text becomes the payload bytes, in UTF-8.
     */
    private static EBData data(String service, String tid, String text) throws Exception {
        EBData data = new EBData();
        data.setService(service);
        data.setSystem("STATS");
        data.setTID(new TID(tid));
        data.setData(text.getBytes(StandardCharsets.UTF_8));
        return data;
    }

    /** "SERVICE STATE ERROR_CODE PROCESS_NAME SERVER_NAME PROCESS_TIME STOP_DATE=STOP_TIME;" per row of the TIDs, waiting for n rows. */
    private static String rows(int n, String... tids) throws Exception {
        DataSource ds = (DataSource) new InitialContext().lookup("jdbc/ExistDS");
        String sql = "SELECT * FROM SERVICE_INFORMATIONS WHERE TID IN ('" + String.join("','", tids) + "') ORDER BY TID";
        // Tries up to 101 times with 100 ms pauses, about 10 seconds, until at least n rows match;
        // after the last try it returns whatever it found, so a missing row shows up as a failing
        // comparison rather than an exception.
        for (int wait = 0; ; wait++) {
            StringBuilder out = new StringBuilder();
            int found = 0;
            try (Connection con = ds.getConnection(); ResultSet rs = con.createStatement().executeQuery(sql)) {
                // The last field of each row is true only when STOP_DATE in milliseconds equals
                // STOP_TIME, so a mismatch between the two columns shows up as false in the
                // string.
                for (; rs.next(); found++)
                    out.append(rs.getString("SERVICE") + " " + rs.getString("STATE") + " " + rs.getString("ERROR_CODE") + " "
                            + rs.getString("PROCESS_NAME") + " " + rs.getString("SERVER_NAME") + " " + rs.getLong("PROCESS_TIME") + " "
                            + (rs.getTimestamp("STOP_DATE").getTime() == rs.getLong("STOP_TIME")) + ";");
            }
            if (found >= n || wait == 100)
                return out.toString();
            Thread.sleep(100);
        }
    }

    @Test
    public void busCallsLeaveARowEachWithTheirStatus() throws Exception {
        ExistBUS bus = new ExistBUS();
        bus.init();
        try {
            bus.requestReply(data("DUMMY", "S-OK", "hello"));
            try {
                bus.requestReply(data("NOSUCH", "S-KO", "x"));
                fail("service not on the bus");
            } catch (EBPublicException expected) {
            }
        } finally {
            bus.destroy();
        }
        // The expected SERVER_NAME comes from the exist.server.name system property.
        String server = System.getProperty("exist.server.name");
        // The trailing process time and stop-date flag are cut off because the time varies; the
        // failed call is expected with STATE 1 and ERROR_CODE -1, and the successful DUMMY call
        // with 0 and 0.
        assertEquals("NOSUCH 1 -1 RequestReply " + server + " ", rows(1, "S-KO").replaceAll("\\d+ true;$", ""));
        assertEquals("DUMMY 0 0 RequestReply " + server + " ", rows(1, "S-OK").replaceAll("\\d+ true;$", ""));
    }

    @Test
    public void jmsWriterReaderAndJdbcWriterStoreOneAndABatch() throws Exception {
        // The reader is started before anything is recorded, so the statistics sent by the
        // recorder with the same JMS configuration can become the J-1 row.
        new JMSStatisticsReader(JMS_CONFIG).readMessages();
        new StatisticsRecorder(JMS_CONFIG).record(data("ONE", "J-1", "EXIST9"), "TEST", "request", System.currentTimeMillis(), null);
        // Per the expected row, the argument "request" ends up as PROCESS_NAME and the payload
        // text EXIST9 as SERVER_NAME.
        assertEquals("ONE 0 0 request EXIST9 ", rows(1, "J-1").replaceAll("\\d+ true;$", ""));

        JMSStatisticsWriter writer = new JMSStatisticsWriter();
        writer.init(XMLConfig.getNode(JMS_CONFIG, "/StatisticsConfiguration/Connections"), "JMS");
        // A SERVER_NAME entry with a null value gives null in that column for both batch rows.
        LinkedHashMap extended = new LinkedHashMap();
        extended.put("SERVER_NAME", null);
        // Worked through the expected rows: B1 runs from 1000 to 5000, PROCESS_TIME 4000, and
        // NO_STATUS leaves STATE and ERROR_CODE null even though 7 is passed; B2 runs from 2000 to
        // 2500, PROCESS_TIME 500, and STATUS_FAILED gives STATE 1 with ERROR_CODE 7. The set has
        // no order, which does not matter since rows sorts by TID.
        writer.batchStoreStatisticsData(new HashSet(Arrays.asList(
                new StatisticsData(data("B1", "J-B1", ""), "TEST", "batch", 1000, 5000, StatisticsData.NO_STATUS, 7, extended),
                new StatisticsData(data("B2", "J-B2", ""), "TEST", "batch", 2000, 2500, StatisticsRecorder.STATUS_FAILED, 7, extended))));
        assertEquals("every row of the batch, stop date from the stop time",
                "B1 null null batch null 4000 true;B2 1 7 batch null 500 true;", rows(2, "J-B1", "J-B2"));
        // Closes the writer's connections once its batch has been checked.
        writer.closeConnections();
    }
}
