package it.reply.sytel.exist.j2ee.jms.formatter;

import javax.jms.JMSException;
import javax.jms.Session;

/**
 * A JMS formatter that uses ODP to transform a message into a
 * EBData and viceversa
 *
 */
public class JMSNewODPBytesMsgFormatter extends JMSNewODPMsgFormatter {
    public javax.jms.Message createMessage(Session session) throws JMSException {
        return session.createBytesMessage();
    }
}
