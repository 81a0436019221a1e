/*
 * Exercises the EXist bus over JMS on the broker behind jms/ExistCF. It covers a request and reply
 * round trip with an EBJ built without arguments, and acknowledgement on
 * jms/EBConnectorConfig-jms.xml, checked through the counters of the JMSConnectionInfo MBean. It
 * also checks that broker messages reach a listener and a message-driven bean as EBData. bindJndi
 * runs before any test so that JNDI names resolve. data builds the EBData each test sends and is
 * also used by JMSFormatterTest.
 */
package it.reply.sytel.exist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.connector.EBJ;
import it.reply.sytel.exist.connector.mdb.EXistMDB;
import it.reply.sytel.exist.connector.mdb.EXistMessageListener;
import it.reply.sytel.exist.data.EBData;
import it.reply.sytel.exist.data.EBPublicException;
import it.reply.sytel.exist.data.TID;
import it.reply.sytel.exist.j2ee.jms.formatter.JMSFormatter;
import it.reply.sytel.exist.j2ee.jms.formatter.JMSFormatterException;
import it.reply.sytel.exist.jmx.JMXEntryPoint;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.ejb.MessageDrivenContext;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.InitialContext;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The JMS operations on the broker of jms/ExistCF (vm://exist, made in this JVM): the bus round
 * trip of the shipped configuration, acknowledgement (jms/EBConnectorConfig-jms.xml) and the 013
 * connection MBeans.
 */
public class JMSTest {

    @BeforeClass
    public static void bindJndi() throws Exception {
        JMXEntryPoint.instance(); // RegisterJndiLoader binds jndi.xml
    }

    /**
     * The system is always S1. The text is encoded as UTF-8 and text() decodes it the same way, so
     * payloads compare as strings; an empty text gives a zero-byte payload.
     */
    static EBData data(String service, String tid, String text) throws Exception {
        EBData data = new EBData();
        data.setService(service);
        data.setSystem("S1");
        data.setTID(new TID(tid));
        data.setData(text.getBytes(StandardCharsets.UTF_8));
        return data;
    }

    private static String text(EBData data) {
        return new String(data.getData(), StandardCharsets.UTF_8);
    }

    /**
     * Reads one numeric attribute of the JMSConnectionInfo MBean for jms/ExistCF. The query must
     * match exactly one name, so a second registration fails the test. Casting through Number
     * accepts any numeric attribute type.
     */
    private static long counter(String attribute) throws Exception {
        MBeanServer server = JMXEntryPoint.instance().getMBeanServer();
        Set names = server.queryNames(new ObjectName("ExistBUS:name=JMSConnectionInfo,Connection=jms/ExistCF,*"), null);
        assertEquals(1, names.size());
        return ((Number) server.getAttribute((ObjectName) names.iterator().next(), attribute)).longValue();
    }

    @Test
    public void requestAndReplyRoundTripThroughTheBus() throws Exception {
        EBJ ebj = new EBJ();
        try {
            EBData request = data("JMS", "T-BUS", "question");
            request.setExtendedField("k", "v");
            ebj.request(request);
            // The model's TID "ignored" does not come back; the returned request carries the
            // sender's TID, T-BUS.
            EBData got = ebj.getRequest(data("JMS", "ignored", ""));
            assertEquals("question", text(got));
            assertEquals("T-BUS", got.getTID().toString());
            assertEquals("v", got.getField("k"));
            assertEquals("routing never set on either side", "", got.getRouting());
            // The reply for T-OTHER is sent first. getReply for T-BUS must still return "answer",
            // so replies are matched by TID, not by arrival order.
            ebj.sendReply(data("JMS", "T-OTHER", "other answer"));
            ebj.sendReply(data("JMS", "T-BUS", "answer"));
            EBData reply = ebj.getReply(data("JMS", "T-BUS", ""));
            assertEquals("answer", text(reply));
            assertEquals("T-BUS", reply.getTID().toString());
            assertEquals("other answer", text(ebj.getReply(data("JMS", "T-OTHER", ""))));
            assertFalse("the bus acknowledges on receipt", ebj.needsAcknowledge());
        } finally {
            ebj.destroy();
        }
        // The connection manager MBean is still registered after the EBJ is destroyed.
        assertTrue(JMXEntryPoint.instance().getMBeanServer().isRegistered(new ObjectName("ExistBUS:name=JMSConnectionInfoManager")));
    }

    @Test
    public void receivedMessagesStayOnTheQueueUntilAcknowledged() throws Exception {
        EBJ ebj = new EBJ("jms/EBConnectorConfig-jms.xml");
        try {
            ebj.request(data("ACK", "T-A", "first"));
            ebj.request(data("ACK", "T-B", "second"));
            // Requests minus returned is the number of connections currently taken out. It is
            // recorded as a baseline because other tests use the same MBean.
            long taken = counter("requests") - counter("returned");
            EBData a = ebj.getRequest(data("ACK", "x", ""));
            assertEquals("T-A", a.getTID().toString());
            assertTrue(ebj.needsAcknowledge(a));
            // While message T-A is unacknowledged, one more connection stays taken out.
            assertEquals("the connection stays out until the acknowledge", taken + 1, counter("requests") - counter("returned"));
            ebj.disconnect("JMS"); // drops the unacknowledged message back on the queue
            // After the disconnect the count is back at the baseline, and the broker reports
            // messages available again.
            assertEquals(taken, counter("requests") - counter("returned"));
            assertTrue(counter("available") > 0);
            a = ebj.getRequest(data("ACK", "x", ""));
            assertEquals("T-A", a.getTID().toString());
            assertEquals("first", text(a));
            // T-B can be received while T-A is still held, so two connections are now out: taken +
            // 2.
            EBData b = ebj.getRequest(data("ACK", "x", ""));
            assertEquals("second, while the first is held", "T-B", b.getTID().toString());
            assertEquals(taken + 2, counter("requests") - counter("returned"));
            // Acknowledging a clears only a; b still needs its acknowledge until acknowledgeAll.
            ebj.acknowledge(a);
            assertFalse(ebj.needsAcknowledge(a));
            assertTrue(ebj.needsAcknowledge(b));
            ebj.acknowledgeAll();
            assertFalse(ebj.needsAcknowledge());
            ebj.disconnect("JMS");
            // Both messages were acknowledged before this disconnect, so the queue is empty and
            // getRequest returns null.
            assertNull(ebj.getRequest(data("ACK", "x", "")));
            assertEquals(taken, counter("requests") - counter("returned"));
            try {
                // getReply with this configuration must throw an EBPublicException whose message
                // contains EBVM_JMS_CONNECTION_ERROR.
                ebj.getReply(data("ACK", "T-A", ""));
                fail("unbound connection factory");
            } catch (EBPublicException exc) {
                assertTrue(exc.getMessage(), exc.getMessage().contains("EBVM_JMS_CONNECTION_ERROR"));
            }
        } finally {
            ebj.destroy();
        }
    }

    /** The README's example: a listener handed each broker message as EBData. */
    static class OrderListener extends EXistMessageListener {
        /**
         * Holds both the EBData received and any exception reported, in arrival order, so the test
         * can poll both from one queue.
         */
        final BlockingQueue<Object> received = new LinkedBlockingQueue<Object>();
        OrderListener() throws Exception { super("orders"); }
        protected void onMessage(EBData ebData) { received.add(ebData); }
        protected void onException(Message message, Exception exc) { received.add(exc); }
    }

    static class OrderMDB extends EXistMDB {
        final BlockingQueue<EBData> received = new LinkedBlockingQueue<EBData>();
        protected void onMessage(EBData ebData) { received.add(ebData); }
        /**
         * Left empty.
         */
        public void ejbRemove() { }
    }

    @Test
    public void listenerAndMessageDrivenBeanReceiveBrokerMessagesAsEBData() throws Exception {
        Connection connection = ((ConnectionFactory) new InitialContext().lookup("jms/ExistCF")).createConnection();
        try {
            connection.start();
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            // The sender has its own session: once a session has message listeners, the provider's
            // delivery thread owns it, and it must not also be used to send from the test thread.
            Session sender = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            Queue queue = session.createTemporaryQueue();
            Queue mdbQueue = session.createTemporaryQueue();
            OrderListener listener = new OrderListener();
            session.createConsumer(queue).setMessageListener(listener);
            OrderMDB mdb = new OrderMDB();
            // no container transaction: getUserTransaction refuses, as for a bean-managed MDB without one
            mdb.setMessageDrivenContext((MessageDrivenContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{MessageDrivenContext.class}, (proxy, method, args) -> { throw new IllegalStateException(); }));
            session.createConsumer(mdbQueue).setMessageListener(mdb);

            // The producer has no fixed destination; each send names its queue.
            MessageProducer producer = sender.createProducer(null);
            producer.send(queue, JMSFormatter.getFormatter((Configuration) null, null).ebDataToMessage(data("ORD", "T-L", "order 1"), sender));
            // A plain text message with no TYPE cannot be turned into EBData, so the listener must
            // report a JMSFormatterException through onException.
            producer.send(queue, sender.createTextMessage("no TYPE, not an ObjectMessage"));
            // The MDB's queue receives an ObjectMessage that holds the EBData itself.
            producer.send(mdbQueue, sender.createObjectMessage(data("ORD", "T-M", "order 2")));
            // Each poll waits up to 5 seconds. A null result would fail at text or at the
            // instanceof check. The two listener messages share one queue, so they arrive in send
            // order.
            EBData got = (EBData) listener.received.poll(5, TimeUnit.SECONDS);
            assertEquals("order 1", text(got));
            assertEquals("T-L", got.getTID().toString());
            assertTrue(listener.received.poll(5, TimeUnit.SECONDS) instanceof JMSFormatterException);
            got = mdb.received.poll(5, TimeUnit.SECONDS);
            assertEquals("order 2", text(got));
            assertEquals("T-M", got.getTID().toString());
        } finally {
            connection.close();
        }
    }
}
