/*
 * Wraps an Axis2 MessageContext so field getters can read it through the generic InputDataProvider
 * type.
 */
package it.reply.sytel.exist.data.providers.axis2;

import it.reply.sytel.exist.data.providers.InputDataProvider;

import org.apache.axis2.context.MessageContext;

public class Axis2MessageContextInputDataProvider
	extends InputDataProvider {

	private MessageContext messageContext;

	public MessageContext getMessageContext() {
		return messageContext;
	}

	public Axis2MessageContextInputDataProvider(MessageContext messageContext) {
		this.messageContext = messageContext;
	}

}
