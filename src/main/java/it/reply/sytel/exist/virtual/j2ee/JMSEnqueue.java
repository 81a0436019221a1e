/*
 * Sends data to a JMS queue: perform takes a pooled connection, opens an auto-acknowledged
 * session, has the formatter build the message and sends it, then closes the session and gives the
 * connection back whatever happened.
 */
package it.reply.sytel.exist.virtual.j2ee;

import it.reply.sytel.exist.data.EBData;
import it.reply.sytel.exist.internal.InternalEBData;
import it.reply.sytel.exist.virtual.EBVMConnectionException;
import it.reply.sytel.exist.virtual.EBVMEnqueueException;
import it.reply.sytel.exist.virtual.EnqueueOperation;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;

/**
 * Enqueue operation: sends the data to the configured queue as the message its formatter makes
 * (see JMSOperation), and returns the data unchanged.
 */
public class JMSEnqueue extends JMSOperation implements EnqueueOperation {

    /**
     * Sends the public data.
     */
    public InternalEBData internalPerform(InternalEBData data) throws EBVMConnectionException, EBVMEnqueueException {
        // perform returns its input unchanged, so its result is dropped and the same internal data
        // is returned.
        perform(data.getPublicEBData());
        return data;
    }

    public EBData perform(EBData data) throws EBVMConnectionException, EBVMEnqueueException {
        JMSData jmsData = takeConnection();
        boolean valid = false;
        Session session = null;
        try {
            session = jmsData.getConnection().createSession(false, Session.AUTO_ACKNOWLEDGE);
            Message message = formatter.ebDataToMessage(data, session);
            MessageProducer producer = session.createProducer(lookupQueue());
            producer.send(message);
            valid = true;
        } catch (Exception exc) {
            // A non-JMS failure, such as one in the formatter, leaves the connection reusable; a
            // JMSException marks it broken so release closes it.
            valid = !(exc instanceof JMSException);
            throw new EBVMEnqueueException("EBVM_JMS_ENQUEUE_ERROR",
                new String[][]{{"queue", queueName}, {"cause", "" + exc.getMessage()}}, exc);
        } finally {
            try {
                if (session != null) session.close();
            } catch (JMSException exc) {
                // A failed close also marks the connection broken, even after a successful send.
                valid = false;
            }
            JMSConnectionManager.instance().release(jmsData, valid);
        }
        return data;
    }

    public void destroy() {
    }
}
