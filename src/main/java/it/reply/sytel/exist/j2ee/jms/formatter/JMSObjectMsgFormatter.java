package it.reply.sytel.exist.j2ee.jms.formatter;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.data.EBData;
import it.reply.sytel.exist.internal.InternalEBData;

import java.util.HashMap;

import javax.jms.JMSException;
import javax.jms.ObjectMessage;
import javax.jms.Session;

/**
 * A formatter that converts between EBData and a jms ObjectMessage
 *
 */
public class JMSObjectMsgFormatter extends JMSFormatter {
    
    // Initializes the JMSObjectMsgFormatter
    public void init(Configuration configuration) throws JMSFormatterException {
        super.init(configuration);
        // ATTENTION: there is not any attribute/element to read
    }
    
    public void init(HashMap properties) throws JMSFormatterException {
        super.init(properties);
    }

    public void init() {
        super.init();
    }
    
    public String getTypeProperty(){
        return "EBData-ObjectMessage";
    }
    
    /**
     * Converts EBData into an instance of javax.jms.Message
     *
     * @param data the EBData to convert
     * @param session the jms session 
     *
     * @result the javax.jms.Message
     */
    public javax.jms.Message ebDataToMessage(EBData data, Session session) throws JMSException, JMSFormatterException {
        // Creates an ObjectMessage 
        javax.jms.Message message = session.createObjectMessage(data);
        setMessageProperties(message, data);
        dumpMessage(message, 2);
        return message;
    }

    /**
     * Converts an instance of javax.jms.Message into an EBData
     *
     * @param message the javax.jms.Message to convert
     *
     * @result the EBData
     */
    public EBData messageToEBData(javax.jms.Message message, EBData model) throws JMSException, JMSFormatterException {
        dumpMessage(message, 1);
        if (!(message instanceof ObjectMessage)) {
            throw new JMSFormatterException("J2EE_INVALID_MESSAGE_TYPE_ERROR", new String[][]{{"type", message.getClass().getName()},{"required", ObjectMessage.class.getName()}});
        }
        Object object = ((ObjectMessage)message).getObject();
        if (object.getClass() != EBData.class) {
            throw new JMSFormatterException("J2EE_INVALID_OBJECT_TYPE_ERROR", new String[][]{{"type", object.getClass().getName()},{"required", EBData.class.getName()}});
        }
        EBData data = (EBData)object;
        return data;
    }

    /**
     * Converts an InternalEBData instance into a javax.jms.Message
     *
     * @param data the InternalEBData to convert
     *
     * @result the javax.jms.Message
     */
    public javax.jms.Message internalEbDataToMessage(InternalEBData data, Session session) throws JMSException, JMSFormatterException {
        // Creates an ObjectMessage 
        javax.jms.Message message = session.createObjectMessage(data);
        setMessageProperties(message, data);
        dumpMessage(message, 2);
        return message;
    }

    /**
     * Converts a javax.jms.Message into an InternalEBData 
     *
     * @param message the javax.jms.Message to convert
     *
     * @result the InternalEBData
     */
    public InternalEBData messageToInternalEBData(javax.jms.Message message, InternalEBData model) throws JMSException, JMSFormatterException {
        dumpMessage(message, 1);
        if (!(message instanceof ObjectMessage)) {
            throw new JMSFormatterException("J2EE_INVALID_MESSAGE_TYPE_ERROR", new String[][]{{"type", message.getClass().getName()},{"required", ObjectMessage.class.getName()}});
        }
        Object object = ((ObjectMessage)message).getObject();
        if (object.getClass() != InternalEBData.class) {
            throw new JMSFormatterException("J2EE_INVALID_OBJECT_TYPE_ERROR", new String[][]{{"type", object.getClass().getName()},{"required", InternalEBData.class.getName()}});
        }
        InternalEBData data = (InternalEBData)object;
        return data;
    }
}
