package it.reply.sytel.exist.j2ee.jms.formatter;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.data.EBData;
import it.reply.sytel.exist.data.EBException;
import it.reply.sytel.exist.internal.InternalEBData;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

/**
 * A bytes message formatter.
 *
 * Every non-payload field is stored in the corresponding BytesMessage's property.
 * The message payload is a copy of the original payload.
 */
public class JMSBytesMsgFormatter extends JMSFormatter {

	/**
	 * The size is given in KB and multiplied by 1024. For example, the default of 4 gives 4096
	 * bytes.
	 */
	private static final int DEFAULT_BUFFER_SIZE = 4; // in KB
	private byte[] buffer= null;
	private ByteArrayOutputStream baos= null;
	
	public void init(Configuration configuration) throws JMSFormatterException {
		
		// calls superclass' init()
		super.init(configuration);
		
		// sets buffers
		int bufferSize= configuration.getInteger(
				"@internal-buffer-size", 
				DEFAULT_BUFFER_SIZE) * 1024;
		// buffer and baos belong to the instance and are reused by every createEBData() call. One
		// instance must therefore not convert two messages at the same time.
		buffer= new byte[bufferSize];
		baos= new ByteArrayOutputStream(bufferSize);
	}

	public void init() {
		
		// calls superclass' init()
		super.init();
		
		// sets buffers
		int bufferSize= DEFAULT_BUFFER_SIZE * 1024;
		buffer= new byte[bufferSize];
		baos= new ByteArrayOutputStream(bufferSize);
	}
	
	public void init(HashMap properties) throws JMSFormatterException {
		
		super.init(properties);
		
		// sets buffers
		int bufferSize= DEFAULT_BUFFER_SIZE * 1024;
		String size= (String)properties.get("internal-buffer-size");
		if (size != null) {
			// A non-numeric value throws NumberFormatException out of this method. The base-class
			// init has already run by then.
			bufferSize= Integer.parseInt(size) * 1024;
		}
		buffer= new byte[bufferSize];
		baos= new ByteArrayOutputStream(bufferSize);
	}
	
	public String getTypeProperty() {
		return "EBData-BytesMessage";
	}

	/* (non-Javadoc)
	 * @see it.reply.sytel.exist.j2ee.jms.formatter.JMSFormatter#ebDataToMessage(it.reply.sytel.exist.data.EBData, javax.jms.Session)
	 */
	public Message ebDataToMessage(EBData data, Session session) 
	throws JMSException, JMSFormatterException {

		// creates a message
		Message message= createMessage(data, session);
		
		// sets all properties
		setMessageProperties(message, data);

		// calls dump routine (no-op if disabled)
		dumpMessage(message, JMSFormatter.DUMP_OUTPUT);

		// returns new message
		return message;

	} // ebDataToMessage

	/* (non-Javadoc)
	 * @see it.reply.sytel.exist.j2ee.jms.formatter.JMSFormatter#messageToEBData(javax.jms.Message, it.reply.sytel.exist.data.EBData)
	 */
	public EBData messageToEBData(Message message, EBData model) 
	throws JMSException, JMSFormatterException {
		
		// calls dump routine (no-op if disabled)
		dumpMessage(message, JMSFormatter.DUMP_INPUT);

		// creates data object
		EBData data= createEBData(message);
		
		// gets message properties
		try {
			// An EBException is wrapped, and only its message text is kept as the "cause"
			// parameter.
			setEBDataProperties(message, data, model);
		} catch (EBException exc) {
			throw new JMSFormatterException(
				"J2EE_JMS_FORMATTER_ERROR",
				new String[][] { {"cause", exc.getMessage()} });
		}
		
		// returns EBData object
		return data;
		
	} // messageToEBData

	/* (non-Javadoc)
	 * @see it.reply.sytel.exist.j2ee.jms.formatter.JMSFormatter#internalEbDataToMessage(it.reply.sytel.exist.internal.InternalEBData, javax.jms.Session)
	 */
	public Message internalEbDataToMessage(InternalEBData data, Session session) 
	throws JMSException, JMSFormatterException {

		// creates message
		Message message= createMessage(data.getPublicEBData(), session);
		
		// sets all properties
		setMessageProperties(message, data);
		
		// calls dump routine (no-op if disabled)
		dumpMessage(message, JMSFormatter.DUMP_OUTPUT);
		
		// returns new message
		return message;
		
	} // internalEbDataToMessage

	/* (non-Javadoc)
	 * @see it.reply.sytel.exist.j2ee.jms.formatter.JMSFormatter#messageToInternalEBData(javax.jms.Message, it.reply.sytel.exist.internal.InternalEBData)
	 */
	public InternalEBData messageToInternalEBData(Message message, InternalEBData model) 
	throws JMSException, JMSFormatterException {
		
		// calls dump routine (no-op if disabled)
		dumpMessage(message, JMSFormatter.DUMP_INPUT);
		
		// creates data object
		InternalEBData data= new InternalEBData(createEBData(message));
		
		// gets message properties
		try {
			setInternalEBDataProperties(message, data, model);
		} catch (EBException exc) {
			throw new JMSFormatterException(
				"J2EE_JMS_FORMATTER_ERROR",
				new String[][] { {"cause", exc.getMessage()} });
		}

		// returns InternalEBData object
		return data;
		
	} // messageToInternalEBData

	public Message createMessage(
			EBData data, 
			Session session) 
	throws JMSException, JMSFormatterException {
		
		// The whole payload is written in one call, and no properties are set here. Callers set
		// them afterwards through setMessageProperties().
		BytesMessage message= session.createBytesMessage();
		message.writeBytes(data.getData());
		return message;
		
	} // createMessage

	public EBData createEBData(Message message) 
	throws JMSException, JMSFormatterException {
		
		// The stream is reset before the type check, so the previous payload never leaks into this
		// one.
		baos.reset();
		if ( !(message instanceof BytesMessage) ) {
			throw new JMSFormatterException(
				"J2EE_INVALID_MESSAGE_TYPE_ERROR",
				new String[][] { { "type", message.getClass().getName() }, { "required", BytesMessage.class.getName() } });
		}
		BytesMessage msg= (BytesMessage)message;

		// creates data object
		EBData data= null;
		try {
			data= new EBData();
		} catch (EBException exc) {
			throw new JMSFormatterException(
					"J2EE_JMS_FORMATTER_ERROR",
					new String[][] { {"cause", exc.getMessage()} });
		}
		
		// loads content
		int size;
		// The body is copied in chunks of at most buffer.length bytes until readBytes() returns
		// -1. Any body size works, and an empty body gives an empty array.
		while ((size= msg.readBytes(buffer)) != -1) {
			baos.write(buffer, 0, size);
		}
		
		// sets data in EBData object
		try {
			// toByteArray() copies the content, so the following reset() does not touch data that
			// has already been returned.
			data.setData(baos.toByteArray());
		} catch (EBException exc) {
			throw new JMSFormatterException(
					"J2EE_JMS_FORMATTER_ERROR",
					new String[][] { {"cause", exc.getMessage()} });
		}

		// returns EBData object
		return data;
		
	} // createEBData

} // JMSBytesMsgFormatter
