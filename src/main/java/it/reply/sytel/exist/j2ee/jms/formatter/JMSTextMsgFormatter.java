/*
 * Converts between EBData byte payloads and JMS TextMessages. Outgoing bytes are decoded to text
 * with a character encoding, and incoming text is encoded back to bytes. One of the three init
 * variants must run first: each sets up the base class, then the default encoding and the name of
 * the field that can override it. The four conversion methods build or read the payload through
 * createMessage or createEBData, then copy properties with inherited helpers. Each dumps the
 * message after building it or before reading it.
 */
package it.reply.sytel.exist.j2ee.jms.formatter;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.ConfigurationException;
import it.reply.sytel.exist.data.EBData;
import it.reply.sytel.exist.data.EBException;
import it.reply.sytel.exist.internal.InternalEBData;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TextMessage;

/**
 * Implements JMSFormatter for TextMessage.
 *
 */
public class JMSTextMsgFormatter extends JMSFormatter
{
	/**
	 * Used encoding.
	 */
	private String encoding="";
	
	/**
	 * Used encoding field name.
	 */
	private String encodingFieldName="";

	/**
	* @see it.reply.sytel.exist.j2ee.jms.formatter.JMSFormatter#init(Configuration)
	 */
	public void init(Configuration configuration) throws JMSFormatterException
	{
		// The base class is set up before this class reads its own attributes, so a base failure
		// stops init before the encoding is read.
		super.init(configuration);
		try
		{
			encoding=configuration.get("@encoding");
			if (encoding==null)
				throw new ConfigurationException("missing @encoding");
		}
		catch (ConfigurationException exc)
		{
			// A missing @encoding and any ConfigurationException raised while reading it both
			// become the same missing-parameter error, which reports the XPath of the node being
			// read.
			throw new JMSFormatterException("J2EE_MISSED_CFG_PARAM_ERROR",
				new String[][]
				{
					{ "name", "@encoding" },
					{ "node", configuration.buildXPath() } });
		}
		// Optional, so when the attribute is absent the field name stays empty.
		encodingFieldName=
			configuration.get("@encoding-field-name", "");
	}

	/**
	 * Same as super interface method. The parameters are taken from
	 * <code>properties</code> values.
	 */
	public void init(HashMap properties) throws JMSFormatterException
	{
		super.init(properties);
		// Map keys drop the @ prefix used by the configuration variant. Encoding is required here
		// too, and a missing one is reported with node "-" because no configuration node exists.
		encoding=(String)properties.get("encoding");
		if (encoding==null)
			throw new JMSFormatterException("J2EE_MISSED_CFG_PARAM_ERROR",
				new String[][]
				{
					{ "name", "encoding" },
					{ "node", "-" } });
		// A missing field name becomes empty, as in the configuration variant.
		encodingFieldName=(String)properties.get("encoding-field-name");
		if (encodingFieldName==null)
			encodingFieldName="";
	}

	/**
	 * @see it.reply.sytel.exist.j2ee.jms.formatter.JMSFormatter#init()
	 */
	public void init()
	{
		super.init();
		// Defaults used when no configuration is supplied: UTF-8, overridable through a field
		// named encoding.
		encoding="UTF-8";
		encodingFieldName="encoding";
	}

	/**
	 * Always returns <code>"EBData-TextMessage"</code>.
	 * @see it.reply.sytel.exist.j2ee.jms.formatter.JMSFormatter#getTypeProperty()
	 */
	public String getTypeProperty()
	{
		return "EBData-TextMessage";
	}

	/**
	 * @see it.reply.sytel.exist.j2ee.jms.formatter.JMSFormatter#ebDataToMessage(EBData, Session)
	 */
	public Message ebDataToMessage(EBData ebdata, Session session)
		throws JMSException, JMSFormatterException
	{
		// The payload is built first so that properties are set on the created message, and the
		// dump runs last so it shows the finished message.
		Message message=createMessage(ebdata, session);
		setMessageProperties(message, ebdata);
		dumpMessage(message, 2);
		return message;
	}

	/**
	 * @see it.reply.sytel.exist.j2ee.jms.formatter.JMSFormatter#messageToEBData(Message, EBData)
	 */
	public EBData messageToEBData(Message message, EBData base)
		throws JMSException, JMSFormatterException
	{
		// The incoming message is dumped before conversion, so it is logged even when conversion
		// later fails.
		dumpMessage(message, 1);
		EBData ebdata=createEBData(message);
		try
		{
			// An EBException from the property copy is rethrown as a formatter error that carries
			// only the original message text.
			setEBDataProperties(message, ebdata, base);
		}
		catch (EBException exc)
		{
			throw new JMSFormatterException("J2EE_JMS_FORMATTER_ERROR",
				new String[][]
				{ { "cause", exc.getMessage() } });
		}
		return ebdata;
	}

	/**
	 * @see it.reply.sytel.exist.j2ee.jms.formatter.JMSFormatter#internalEbDataToMessage(InternalEBData, Session)
	 */
	public Message internalEbDataToMessage(
		InternalEBData internalEbData,
		Session session)
		throws JMSException, JMSFormatterException
	{
		// Only the public part supplies the payload, while the properties come from the whole
		// internal object.
		EBData ebdata=internalEbData.getPublicEBData();
		Message message=createMessage(ebdata, session);
		setMessageProperties(message, internalEbData);
		dumpMessage(message, 2);
		return message;
	}

	/**
	 * @see it.reply.sytel.exist.j2ee.jms.formatter.JMSFormatter#messageToInternalEBData(Message, InternalEBData)
	 */
	public InternalEBData messageToInternalEBData(
		Message message,
		InternalEBData internalEbData)
		throws JMSException, JMSFormatterException
	{
		dumpMessage(message, 1);
		// The returned object is always a new InternalEBData, and the passed one only serves as
		// the base argument to the property copy.
		InternalEBData newInternalEbData=
			new InternalEBData(createEBData(message));
		try
		{
			setInternalEBDataProperties(
				message,
				newInternalEbData,
				internalEbData);
		}
		catch (EBException exc)
		{
			throw new JMSFormatterException("J2EE_JMS_FORMATTER_ERROR",
				new String[][]
				{ { "cause", exc.getMessage() } });
		}
		return newInternalEbData;
	}

	/**
	 * Creates a TextMessage with the <code>ebdata</code> content.
	 * @param	ebdata The EBData to be placed in a Message.
	 * @param	session A JMS session to be used to create the
	 *			message object.
	 * @return	A JMS message object.
	 */
	public Message createMessage(EBData ebdata, Session session)
		throws JMSException, JMSFormatterException
	{
		String realEncoding="";
		String encFieldName=encodingFieldName;
		// A value in the EBData field named by encodingFieldName overrides the configured encoding
		// for this message. For example, after the no-argument init, a field encoding=ISO-8859-1
		// makes the bytes decode as ISO-8859-1 instead of UTF-8.
		realEncoding=ebdata.getField(encFieldName);
		if (realEncoding==null)
			realEncoding=encoding;
		TextMessage mess=session.createTextMessage();
		try
		{
			// An unknown charset name, whether it came from the field or from the default, raises
			// a formatter encoding error that names that charset.
			mess.setText(new String(ebdata.getData(), realEncoding));
		}
		catch (UnsupportedEncodingException exc)
		{
			throw new JMSFormatterException(
				"J2EE_JMS_FORMATTER_ENCODING_ERROR",
				new String[][]
				{
					{ "encoding", realEncoding },
					{ "cause", exc.getMessage()}
				});
		}
		return mess;
	}

	/**
	 *  Extracts an EBData from a TextMessage.
	 * @param	message The TextMessage received from JMS
	 *			queue or from another JMS source.
	 * @return	An EBData object.
	 */
	public EBData createEBData(Message message)
		throws JMSException, JMSFormatterException
	{
		// Only TextMessage payloads are accepted, and any other JMS message type is rejected with
		// its class name.
		if (!(message instanceof TextMessage))
			throw new JMSFormatterException(
				"J2EE_INVALID_MESSAGE_TYPE_ERROR",
				new String[][]
				{
					{ "type", message.getClass().getName() },
					{ "required", TextMessage.class.getName() }
				}
			);
		String realEncoding="";
		// The override is read from a string property named e$ followed by the field name. With
		// field name encoding the property is e$encoding, and if it is absent the default encoding
		// applies.
		String prop="e$"+encodingFieldName;
		realEncoding=message.getStringProperty(prop);
		if (realEncoding==null)
			realEncoding=encoding;
		String sData=((TextMessage)message).getText();
		EBData ebdata=null;
		try
		{
			ebdata=new EBData();
			// The text is encoded back into bytes with the chosen charset, the reverse of the step
			// in createMessage.
			ebdata.setData(sData.getBytes(realEncoding));
		}
		catch (EBException exc)
		{
			throw new JMSFormatterException("J2EE_JMS_FORMATTER_ERROR",
				new String[][]
				{
					{ "cause", exc.getMessage() }
				});
		}
		catch (UnsupportedEncodingException exc)
		{
			throw new JMSFormatterException(
				"J2EE_JMS_FORMATTER_ENCODING_ERROR",
				new String[][]
				{
					{ "encoding", realEncoding },
					{ "cause", exc.getMessage()}
				});
		}
		return ebdata;
	}
}
