package it.reply.sytel.exist.virtual.j2ee;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.data.EBData;
import it.reply.sytel.exist.data.EBException;
import it.reply.sytel.exist.data.TID;
import it.reply.sytel.exist.internal.InternalEBData;
import it.reply.sytel.exist.j2ee.jms.formatter.JMSFormatter;
import it.reply.sytel.exist.virtual.DequeueOperation;
import it.reply.sytel.exist.virtual.EBVMException;
import it.reply.sytel.exist.virtual.EBVMInitializationException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;

/**
 * Dequeue operation: receives from the configured queue (see JMSOperation) the first message
 * matching the filter, a JMS message selector over the properties JMSFormatter writes, waiting
 * at most <code>@timeout</code> milliseconds (default 1000); null when none came. The message is
 * turned into data, with the input data as model, by the configured formatter or, without a
 * <code>Formatter</code> element, by the one its TYPE property names.<br>
 * With <code>@acknowledge="client"</code> (the default) the message stays unacknowledged, its
 * session and connection held, until acknowledge(TID) or acknowledgeAll; destroy gives unacknowledged
 * messages back to the queue. With <code>@acknowledge="auto"</code> it is acknowledged on receipt.
 */
public class JMSDequeue extends JMSOperation implements DequeueOperation {

    private String filter;
    private long timeout;
    private boolean clientAcknowledge;
    private boolean formatterByType;
    /** received messages not acknowledged yet, by TID */
    private Map pending = new HashMap();

    /** A received message with its session and connection. */
    private static class Received {
        JMSData jmsData;
        Session session;
        MessageConsumer consumer;
        Message message;
    }

    public void init(Configuration configuration) throws EBVMInitializationException {
        super.init(configuration);
        formatterByType = configuration.get("Formatter/@class", null) == null;
        timeout = configuration.getLong("@timeout", 1000L);
        clientAcknowledge = !"auto".equals(configuration.get("@acknowledge", "client"));
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public EBData perform(EBData data) throws EBVMException {
        Received received = receive();
        if (received == null) return null;
        try {
            JMSFormatter messageFormatter = formatterByType ? JMSFormatter.getFormatterByType(received.message, formatter) : formatter;
            EBData result = messageFormatter.messageToEBData(received.message, data);
            hold(result.getTID(), received);
            return result;
        } catch (Exception exc) {
            close(received, true);
            throw new EBVMException("EBVM_JMS_DEQUEUE_ERROR",
                new String[][]{{"queue", queueName}, {"cause", "" + exc.getMessage()}}, exc);
        }
    }

    /**
     * Runs perform on the public data and stores the result back (null when no message came).
     */
    public InternalEBData internalPerform(InternalEBData data) throws EBVMException {
        EBData result = perform(data.getPublicEBData());
        if (result == null) return null;
        try {
            data.setPublicEBData(result);
        } catch (EBException exc) {
            throw new EBVMException("EBVM_JMS_DEQUEUE_ERROR", new String[][]{{"cause", exc.getMessage()}}, exc);
        }
        return data;
    }

    /**
     * Receives the first message matching the filter, or null (its connection then given back).
     */
    private Received receive() throws EBVMException {
        Received received = new Received();
        received.jmsData = takeConnection();
        try {
            received.session = received.jmsData.getConnection().createSession(false,
                clientAcknowledge ? Session.CLIENT_ACKNOWLEDGE : Session.AUTO_ACKNOWLEDGE);
            received.consumer = received.session.createConsumer(lookupQueue(), filter);
            received.message = received.consumer.receive(timeout);
        } catch (Exception exc) {
            close(received, !(exc instanceof JMSException));
            throw new EBVMException("EBVM_JMS_DEQUEUE_ERROR",
                new String[][]{{"queue", queueName}, {"filter", filter}, {"cause", "" + exc.getMessage()}}, exc);
        }
        if (received.message == null) {
            close(received, true);
            return null;
        }
        return received;
    }

    /** Keeps a client-acknowledged message for acknowledge; gives the rest back at once. */
    private synchronized void hold(TID tid, Received received) {
        if (clientAcknowledge)
            pending.put(tid.toString(), received);
        else
            close(received, true);
    }

    /** Closes the session, so an unacknowledged message goes back to the queue, and gives back the connection. */
    private void close(Received received, boolean valid) {
        try {
            if (received.session != null) received.session.close();
        } catch (JMSException exc) {
            valid = false;
        }
        JMSConnectionManager.instance().release(received.jmsData, valid);
    }

    public synchronized void acknowledge(TID tid) throws EBVMException {
        Received received = (Received) pending.remove(tid.toString());
        if (received == null) return;
        try {
            received.message.acknowledge();
        } catch (JMSException exc) {
            close(received, false);
            throw new EBVMException("EBVM_JMS_ACKNOWLEDGE_ERROR",
                new String[][]{{"tid", tid.toString()}, {"cause", "" + exc.getMessage()}}, exc);
        }
        close(received, true);
    }

    public synchronized void acknowledgeAll() throws EBVMException {
        Iterator tids = new ArrayList(pending.keySet()).iterator();
        while (tids.hasNext())
            acknowledge(new TID((String) tids.next()));
    }

    public synchronized void destroy() {
        Iterator iterator = pending.values().iterator();
        while (iterator.hasNext())
            close((Received) iterator.next(), true);
        pending.clear();
    }
}
