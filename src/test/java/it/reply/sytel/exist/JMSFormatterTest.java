/*
 * Checks that each JMS formatter turns EBData into a JMS message and back again after a real trip
 * through a temporary queue on the broker behind jms/ExistCF. One connection, session and
 * temporary queue are opened once for the class and shared by every test. travel sends a message
 * and receives it back, so each test reads the message as a consumer would. Formatters come either
 * from an entry of jms/formatters.xml picked by id, or from a bare class name. assertSame then
 * compares the payload, TID, service, routing, return code and the extended field that data sets.
 */
package it.reply.sytel.exist;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.data.EBData;
import it.reply.sytel.exist.internal.InternalEBData;
import it.reply.sytel.exist.j2ee.jms.formatter.JMSFormatter;
import it.reply.sytel.exist.j2ee.jms.formatter.JMSFormatterException;
import it.reply.sytel.exist.jmx.JMXEntryPoint;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.InitialContext;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Each JMS formatter both ways, through a temporary queue of the jms/ExistCF broker. */
public class JMSFormatterTest {

    /**
     * Shared by every test. It is created once in open and released when close shuts the
     * connection.
     */
    private static Connection connection;
    private static Session session;
    private static Queue queue;

    @BeforeClass
    public static void open() throws Exception {
        // The JMX entry point is initialized before the lookup; JMSTest notes that this binds the
        // JNDI names from jndi.xml, which jms/ExistCF needs.
        JMXEntryPoint.instance();
        connection = ((ConnectionFactory) new InitialContext().lookup("jms/ExistCF")).createConnection();
        // Without start the connection delivers nothing, so every receive in travel would time out
        // and return null.
        connection.start();
        // Non-transacted with auto-acknowledge: a message is acknowledged as receive returns, so
        // nothing received stays behind on the queue for the next test.
        session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        queue = session.createTemporaryQueue();
    }

    @AfterClass
    public static void close() throws Exception {
        // Closing the connection also closes the session, its producers and consumers, and ends
        // the temporary queue.
        connection.close();
    }

    private static JMSFormatter formatter(String id) throws Exception {
        return JMSFormatter.getFormatter(new Configuration("jms/formatters.xml", "/formatters/Formatter[@id='" + id + "']"), null);
    }

    /**
     * The property map holds only the class key; for example, "JMSBytesMsgFormatter" becomes
     * it.reply.sytel.exist.j2ee.jms.formatter.JMSBytesMsgFormatter.
     */
    private static JMSFormatter byClass(String cls) throws Exception {
        HashMap properties = new HashMap();
        properties.put("class", "it.reply.sytel.exist.j2ee.jms.formatter." + cls);
        return JMSFormatter.getFormatter(properties, null);
    }

    /**
     * The consumer is created after the send, and the queue holds the message until then. If
     * nothing arrives within 2000 ms, receive returns null and the caller's cast or assertion
     * fails. Closing the consumer in finally matters: a consumer left open on the shared queue
     * could take the next test's message.
     */
    private static Message travel(Message message) throws Exception {
        session.createProducer(queue).send(message);
        MessageConsumer consumer = session.createConsumer(queue);
        try {
            return consumer.receive(2000);
        } finally {
            consumer.close();
        }
    }

    /**
     * Starts from JMSTest.data (system S1, service SRV, TID T-F). It then replaces the payload and
     * adds extended field k=v and return code 3, the two fixed values that assertSame expects.
     */
    private static EBData data(byte[] payload) throws Exception {
        EBData data = JMSTest.data("SRV", "T-F", "");
        data.setData(payload);
        data.setExtendedField("k", "v");
        data.setApplicationRetCode(3);
        return data;
    }

    /**
     * This compares values field by field, not identity. TIDs are compared by their string form.
     * The return code and field k are checked against the constants 3 and "v", so in must come
     * from data.
     */
    private static void assertSame(EBData in, EBData out) {
        assertArrayEquals(in.getData(), out.getData());
        assertEquals(in.getTID().toString(), out.getTID().toString());
        assertEquals(in.getService(), out.getService());
        assertEquals(in.getRouting(), out.getRouting());
        assertEquals(3, out.getApplicationRetCode());
        assertEquals("v", out.getField("k"));
    }

    @Test
    public void bytesObjectAndSerializedBytes() throws Exception {
        // The payload includes 0 and 0xFF, so a formatter that treated the bytes as text or signed
        // values would fail the array comparison.
        EBData in = data(new byte[]{0, 1, (byte) 0xFF});
        // With a null configuration, getFormatter yields a formatter that writes a BytesMessage;
        // its length property must equal the payload size, 3.
        Message message = travel(JMSFormatter.getFormatter((Configuration) null, null).ebDataToMessage(in, session));
        assertTrue(message instanceof BytesMessage);
        assertEquals(3, message.getIntProperty(JMSFormatter.LENGTH_PROPERTY));
        // getFormatterByType chooses the reader from the received message itself, so the reading
        // side does not need to know which formatter wrote it.
        assertSame(in, JMSFormatter.getFormatterByType(message, null).messageToEBData(message, null));
        message = travel(byClass("JMSObjectMsgFormatter").ebDataToMessage(in, session));
        assertTrue(message instanceof ObjectMessage);
        assertSame(in, JMSFormatter.getFormatterByType(message, null).messageToEBData(message, null));
        // The serialized form also arrives as a BytesMessage, so it is read back with the same
        // formatter instance rather than chosen by message type.
        JMSFormatter serialized = byClass("JMSSerializedBytesMsgFormatter");
        message = travel(serialized.ebDataToMessage(in, session));
        assertTrue(message instanceof BytesMessage);
        assertSame(in, serialized.messageToEBData(message, null));
    }

    @Test
    public void textWithConfiguredAndPerMessageEncoding() throws Exception {
        JMSFormatter text = formatter("text");
        // "caffè" is encoded here as ISO-8859-1 and below as UTF-8, where è takes two bytes. Each
        // time the TextMessage must read "caffè", so the formatter has to decode with the matching
        // charset.
        EBData in = data("caff\u00e8".getBytes(StandardCharsets.ISO_8859_1));
        Message message = travel(text.ebDataToMessage(in, session));
        assertEquals("caff\u00e8", ((TextMessage) message).getText());
        assertSame(in, text.messageToEBData(message, null));
        in = data("caff\u00e8".getBytes(StandardCharsets.UTF_8));
        // The extended field enc carries the per-message encoding named in the test. The round
        // trip must still give back the UTF-8 bytes unchanged.
        in.setExtendedField("enc", "UTF-8");
        message = travel(text.ebDataToMessage(in, session));
        assertEquals("caff\u00e8", ((TextMessage) message).getText());
        assertSame(in, text.messageToEBData(message, null));
        try {
            // The "noencoding" entry has no @encoding, so creating its formatter must fail with an
            // error whose message starts with J2EE_MISSED_CFG_PARAM_ERROR.
            formatter("noencoding");
            fail("@encoding is required");
        } catch (JMSFormatterException exc) {
            assertTrue(exc.getMessage(), exc.getMessage().startsWith("J2EE_MISSED_CFG_PARAM_ERROR"));
        }
    }

    @Test
    public void internalFieldsTravelAsInternalProperties() throws Exception {
        InternalEBData in = new InternalEBData(data("x".getBytes(StandardCharsets.US_ASCII)));
        in.setInternalField("secret", "s1");
        JMSFormatter bytes = byClass("JMSBytesMsgFormatter");
        // Internal fields travel as string properties named INTERNAL_PROPERTY plus the field name.
        // The extended field k must not appear under that prefix.
        Message message = travel(bytes.internalEbDataToMessage(in, session));
        assertEquals("s1", message.getStringProperty(JMSFormatter.INTERNAL_PROPERTY + "secret"));
        assertNull(message.getStringProperty(JMSFormatter.INTERNAL_PROPERTY + "k"));
        // The model passed in is empty, so both the internal field and the extended field k seen
        // afterwards must have come from the message.
        InternalEBData out = bytes.messageToInternalEBData(message, new InternalEBData(data(new byte[0])));
        assertEquals("s1", out.getInternalField("secret"));
        assertEquals("v", out.getField("k"));
    }

    @Test
    public void genericTakesTheConfiguredSystemAndServiceKeepingTheOriginals() throws Exception {
        EBData in = data("g".getBytes(StandardCharsets.US_ASCII));
        JMSFormatter generic = formatter("generic");
        // The generic formatter is inbound only: ebDataToMessage returns null.
        assertNull("inbound only", generic.ebDataToMessage(in, session));
        // The message is written by the bytes formatter and read by the generic one. System and
        // service are replaced with GSYS and GSRV, the originals S1 and SRV are kept in origSystem
        // and origService, source is set to "generic", and the TID is preserved.
        EBData out = generic.messageToEBData(travel(byClass("JMSBytesMsgFormatter").ebDataToMessage(in, session)), null);
        assertEquals("GSYS", out.getSystem());
        assertEquals("GSRV", out.getService());
        assertEquals("S1", out.getField("origSystem"));
        assertEquals("SRV", out.getField("origService"));
        assertEquals("generic", out.getField("source"));
        assertEquals("T-F", out.getTID().toString());
    }

    @Test
    public void newOdpTextAndBytesMapFieldsWithTheJmsGettersAndSetters() throws Exception {
        EBData in = data("body text".getBytes(StandardCharsets.UTF_8));
        JMSFormatter odp = formatter("odpText");
        // odpText sends the TID as the JMS correlation ID and the return code as the int property
        // CODE, as the assertions below require.
        Message message = travel(odp.ebDataToMessage(in, session));
        assertEquals("body text", ((TextMessage) message).getText());
        assertEquals("T-F", message.getJMSCorrelationID());
        assertEquals(3, message.getIntProperty("CODE"));
        // A model EBData is passed as the second argument; payload and return code must be filled
        // in from the message.
        EBData out = odp.messageToEBData(message, data(new byte[0]));
        assertEquals("body text", new String(out.getData(), StandardCharsets.UTF_8));
        assertEquals(3, out.getApplicationRetCode());

        // odpBytes writes a BytesMessage with the service copied into the string property SRV.
        odp = formatter("odpBytes");
        message = travel(odp.ebDataToMessage(in, session));
        assertTrue(message instanceof BytesMessage);
        assertEquals("SRV", message.getStringProperty("SRV"));
        EBData model = data(new byte[0]);
        model.setService("OTHER");
        // The model's service OTHER must be overwritten by SRV from the message: mapped fields
        // take priority over the model.
        out = odp.messageToEBData(message, model);
        assertArrayEquals(in.getData(), out.getData());
        assertEquals("SRV", out.getService());
    }

    @Test
    public void jmsPropertiesAndDumpMessage() throws Exception {
        StringWriter log = new StringWriter();
        // Output of the jms.dump logger is captured in memory. The appender is removed in finally
        // so later tests do not keep writing into this writer.
        WriterAppender capture = new WriterAppender(new SimpleLayout(), log);
        Logger.getLogger("jms.dump").addAppender(capture);
        try {
            JMSFormatter formatter = formatter("properties");
            Message message = travel(formatter.ebDataToMessage(data(new byte[]{(byte) 0xAB, 1}), session));
            assertEquals(7, message.getIntProperty("PRIO"));
            assertEquals("test", message.getStringProperty("ORIGIN"));
            formatter.messageToEBData(message, null);
        } finally {
            Logger.getLogger("jms.dump").removeAppender(capture);
        }
        String dump = log.toString();
        assertTrue(dump, dump.startsWith("INFO - dumped out"));
        // "ab01" is the hex form of the payload bytes 0xAB and 0x01.
        assertTrue(dump, dump.contains("PRIO=7") && dump.contains("TID=T-F") && dump.contains("ab01"));
        // Splitting with limit -1 keeps trailing empty pieces, so the pieces minus one counts the
        // occurrences of "dumped out". Exactly one means reading the message at messageToEBData
        // produced no dump.
        assertEquals("output only", 1, dump.split("dumped out", -1).length - 1);
    }
}
