/*
 * Wraps an Axis2 MessageContext so field setters can write into its SOAP envelope through the
 * generic OutputDataProvider type.
 */
package it.reply.sytel.exist.data.providers.axis2;

import it.reply.sytel.exist.data.providers.OutputDataProvider;

import org.apache.axis2.context.MessageContext;

public class Axis2MessageContextOutputDataProvider
	extends OutputDataProvider {

	private MessageContext messageContext;

	public MessageContext getMessageContext() {
		return messageContext;
	}

	public Axis2MessageContextOutputDataProvider(MessageContext messageContext) {
		this.messageContext = messageContext;
	}

}
