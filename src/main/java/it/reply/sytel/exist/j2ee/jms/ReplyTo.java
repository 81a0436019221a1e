package it.reply.sytel.exist.j2ee.jms;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;

/**
 * Class to hold ReplyTo destination information.
 *
 */
public class ReplyTo {
	/**
	 * The destination may be null. ReplyToEnvironment.save() ignores entries whose destination is
	 * null.
	 */
	private Destination destination;
	private String correlationId;
	
	
	/**
	 * Class constructor.
	 * 
	 * @param destination ReplyTo destination
	 * @param correlationId correlation id of original message
	 */
	public ReplyTo(Destination destination, String correlationId) {
		this.destination= destination;
		this.correlationId= correlationId;
	}
	
	/**
	 * Class constructor.
	 * 
	 * @param message an incoming message
	 * @throws JMSException
	 */
	public ReplyTo(Message message) throws JMSException {
		// Both values are taken as they are from the message headers. Either may be null when the
		// sender did not set it.
		this.destination= message.getJMSReplyTo();
		this.correlationId= message.getJMSCorrelationID();
	}

	/**
	 * @return Returns the correlationId.
	 */
	public String getCorrelationId() {
		return correlationId;
	}

	/**
	 * @return Returns the destination.
	 */
	public Destination getDestination() {
		return destination;
	}

	/**
	 * @param correlationId The correlationId to set.
	 */
	public void setCorrelationId(String correlationId) {
		this.correlationId = correlationId;
	}

	/**
	 * @param destination The destination to set.
	 */
	public void setDestination(Destination destination) {
		this.destination = destination;
	}
}
