/*
 * Renders a JMS message as text for logging when toString is called: the optional description, the
 * standard headers, each property as name=value on its own line, then the body. Text bodies are
 * appended as is, bytes bodies as hex, object bodies through their toString.
 */
package it.reply.sytel.exist.j2ee.jms;

import java.util.Enumeration;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.TextMessage;

/**
 * A log4j message dumping a JMS message: the description, the headers, the properties and the
 * body. It is rendered only when the logger writes it.
 */
public class JMSMessageDump {

	private Message message;
	private String description;

	public JMSMessageDump(Message message, String description) {
		this.message= message;
		this.description= description;
	}

	public String toString() {
		StringBuffer dump= new StringBuffer();
		if (description != null) dump.append(description).append('\n');
		// A JMSException from any getter ends the dump early, keeping what was written so far,
		// followed by the error text.
		try {
			dump.append("JMSMessageID=").append(message.getJMSMessageID())
				.append(" JMSCorrelationID=").append(message.getJMSCorrelationID())
				.append(" JMSDestination=").append(message.getJMSDestination())
				.append(" JMSReplyTo=").append(message.getJMSReplyTo())
				.append(" JMSTimestamp=").append(message.getJMSTimestamp())
				.append(" JMSPriority=").append(message.getJMSPriority())
				.append(" JMSType=").append(message.getJMSType()).append('\n');
			for (Enumeration names= message.getPropertyNames(); names.hasMoreElements(); ) {
				String name= (String)names.nextElement();
				dump.append(name).append('=').append(message.getObjectProperty(name)).append('\n');
			}
			if (message instanceof TextMessage) {
				dump.append(((TextMessage)message).getText());
			} else if (message instanceof BytesMessage) {
				BytesMessage bytes= (BytesMessage)message;
				// an outgoing message is write-only until reset
				bytes.reset();
				byte[] body= new byte[(int)bytes.getBodyLength()];
				bytes.readBytes(body);
				// Rewinding again leaves the body readable from its start for whoever reads the
				// message after this dump.
				bytes.reset();
				// Each byte becomes two lowercase hex digits, high nibble first: 0x3A gives "3a",
				// and -1 gives "ff" because the mask drops the sign bits.
				for (int i= 0; i < body.length; i++)
					dump.append(Character.forDigit((body[i] >> 4) & 0xF, 16)).append(Character.forDigit(body[i] & 0xF, 16));
			} else if (message instanceof ObjectMessage) {
				dump.append(((ObjectMessage)message).getObject());
			}
		} catch (JMSException exc) {
			dump.append("[dump error: ").append(exc.getMessage()).append(']');
		}
		return dump.toString();
	}
}
