package it.reply.sytel.exist.j2ee.jms.formatter;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.data.EBData;
import it.reply.sytel.exist.data.EBException;
import it.reply.sytel.exist.internal.InternalEBData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Session;

/**
 * A JMS formatter that produces and consumes BytesMessage having this layout:
 *
 * [Serialized EBData object]
 *
 */
public class JMSSerializedBytesMsgFormatter extends JMSFormatter {
    private final static int DEFAULT_BUFFER_SIZE = 4;
    private final static String TRUSTED_CLASSES = "java.lang.**;java.util.**;it.reply.sytel.exist.**;!*";

    private byte[] buffer = null;
    // Byte array output stream for message creation
    private ByteArrayOutputStream baos = null;
    
    /**
     * Initializes the buffers used during serialization/deserialization,
     * sized in KB by the internal-buffer-size attribute
     */
    public void init(Configuration configuration) throws JMSFormatterException {
        super.init(configuration);
        int bufferSize = configuration.getInteger("@internal-buffer-size", DEFAULT_BUFFER_SIZE) * 1024;
        buffer = new byte[bufferSize];
        baos = new ByteArrayOutputStream(bufferSize);
    }
    
    public void init(HashMap properties) throws JMSFormatterException {
        super.init(properties);
        String size = (String)properties.get("internal-buffer-size");
        int bufferSize = DEFAULT_BUFFER_SIZE * 1024;
        if (size != null) {
            bufferSize = Integer.parseInt(size) * 1024;
        }
        buffer = new byte[bufferSize];
        baos = new ByteArrayOutputStream(bufferSize);
    }

    public void init() {
        super.init();
        int bufferSize = DEFAULT_BUFFER_SIZE * 1024;
        buffer = new byte[bufferSize];
        baos = new ByteArrayOutputStream(bufferSize);
    }
    
    public String getTypeProperty(){
        return "EBData-Serialized-BytesMessage";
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
        javax.jms.Message message = createMessage(data, session);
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
        EBData data = createEBData(message);
        try {
            setEBDataProperties(message, data, model);
            return data;
        }catch(EBException exc) {
            throw new JMSFormatterException("J2EE_JMS_FORMATTER_ERROR", new String[][]{{"cause", exc.getMessage()}});
        }
    }
    
    /**
     * Converts an InternalEBData instance into a javax.jms.Message
     *
     * @param data the InternalEBData to convert
     *
     * @result the javax.jms.Message
     */
    public javax.jms.Message internalEbDataToMessage(InternalEBData data, Session session) throws JMSException, JMSFormatterException {
        javax.jms.Message message = createMessage(data.getPublicEBData(), session);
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
        InternalEBData data = new InternalEBData(createEBData(message));
        try {
            setInternalEBDataProperties(message, data, model);
            return data;
        }catch(EBException exc) {
            throw new JMSFormatterException("J2EE_JMS_FORMATTER_ERROR", new String[][]{{"cause", exc.getMessage()}});
        }
    }

    /**
     * Effective creation of the message
     */
    public javax.jms.Message createMessage(EBData data, Session session) throws JMSException, JMSFormatterException {
        try {
            baos.reset();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(data);
            oos.flush();
            BytesMessage message = session.createBytesMessage();
            message.writeBytes(baos.toByteArray());
            return message;
        }catch(IOException exc){
            throw new JMSFormatterException("J2EE_JMS_FORMATTER_ERROR", new String[][]{{"cause", exc.getMessage()}});
        }
    }
    
    /**
     * Effective creation of the EBData
     */
    public EBData createEBData(javax.jms.Message message) throws JMSException, JMSFormatterException {
        baos.reset();
        if (!(message instanceof BytesMessage)) {
            throw new JMSFormatterException("J2EE_INVALID_MESSAGE_TYPE_ERROR", new String[][]{{"type", message.getClass().getName()},{"required", BytesMessage.class.getName()}});
        }
        BytesMessage msg = (BytesMessage)message;
        int size;
        while ((size = msg.readBytes(buffer)) != -1) {
            baos.write(buffer, 0 ,size);
        }
        EBData data = null;
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
            ObjectInputStream ois = new ObjectInputStream(bais);
            // Only the packages that jndi.xml trusts for ObjectMessages are read.
            ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter(TRUSTED_CLASSES));
            data = (EBData)ois.readObject();
            bais.close();
            return data;
        }catch(Exception exc) {
            throw new JMSFormatterException("J2EE_JMS_FORMATTER_ERROR", new String[][]{{"cause", exc.getMessage()}});
        }
    }
}
