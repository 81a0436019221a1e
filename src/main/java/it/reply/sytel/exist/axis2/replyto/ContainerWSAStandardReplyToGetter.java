package it.reply.sytel.exist.axis2.replyto;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.InitializationException;

import org.apache.axis2.context.MessageContext;

/**
 * Axis2 specific ContainerReplyToIDGetter&ContainerReplyToAddressGetter  implementation.
 * Extracts both the correlationID and the EndPointReference using the standard
 * WS-Addressing features of the axis2 MessageContext object.
 * 
 * @see ContainerXPathEnvelopeReplyToGetter
 * @see ContainerReplyToGetter
 * 
 */
public class ContainerWSAStandardReplyToGetter implements ContainerReplyToIDGetter, ContainerReplyToAddressGetter {
	
    /**
     * Method extracting a replyTo correlationID.
     * 
     * @param msgContext The current axis2 MessageContext object.
     * @return the WS-Addressing message ID, as a String object
     */
	public String getReplyToID(MessageContext msgContext) {
		// This is the WS-Addressing MessageID header value. ReplyToInfo later rejects it if it is
		// null or empty.
		return msgContext.getMessageID();
	}
	
    /**
     * Method extracting a replyTo endpoint reference.
     * 
     * @param msgContext The current axis2 MessageContext object.
     * @return the WS-Addressing ReplyTo address, as a String object
     */
	public String getReplyToAddress(MessageContext msgContext) {
		// When used through ContainerReplyToGetter, a runtime exception thrown here reaches the
		// caller as a ReplyToProtocolException.
		return msgContext.getReplyTo().getAddress();
	}
	
	/**
	 * There is nothing to configure, because both values come from the MessageContext's own
	 * WS-Addressing properties.
	 */
	public void init(Configuration config) throws InitializationException {
		// no config here to init 
	}
}
