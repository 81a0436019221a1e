/*
 * Reads formatter and reply-to handler class names from the attributes of a Configuration and
 * keeps them as mutable strings. Only the request formatter must be present; the other three stay
 * null when their attribute is absent.
 */
package it.reply.sytel.exist.axis2.container;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.ConfigurationException;

/**
 * Class used to store the configuration for the the classes formatting the messages (ie. generating EBData 
 * objects from Axis2 <code>MessageContext</code> or generating Axis2 <code>MessageContext</code> from EBData 
 * objects) or for the class used for handling replyto fields.
 * 
 */
public class HandlerConfiguration {

	private String requestFormatter = null;
	private String responseFormatter = null;
	private String faultFormatter = null;
	private String replyToHandler = null;
	
	public HandlerConfiguration(Configuration config) throws ConfigurationException, Axis2ContainerException {
		requestFormatter = config.get("@request-formatter");
		// A missing request-formatter attribute aborts construction with Axis2ContainerException.
		// A newly built instance therefore has a non-null request formatter, though the setter can
		// later replace it with null.
		if (requestFormatter == null) {
			throw new Axis2ContainerException("request-formatter is mandatory");
		}
		// The two-argument get is given null as its default, so an absent optional attribute
		// leaves its field null instead of failing.
		responseFormatter = config.get("@response-formatter", null);
		faultFormatter = config.get("@fault-formatter", null);
		replyToHandler = config.get("@replyto-handler", null);
	}
	
    @Override
    public String toString() {
        // Prints each field quoted on its own line, so a field that was never configured shows as
        // 'null'.
        StringBuilder sb = new StringBuilder();
        sb.append("HandlerConfiguration:\n");
        sb.append("    requestFormatter:  '").append(requestFormatter).append("'\n");
        sb.append("    responseFormatter: '").append(responseFormatter).append("'\n");
        sb.append("    faultFormatter:    '").append(faultFormatter).append("'\n");
        sb.append("    replyToHandler:    '").append(replyToHandler);
        return sb.toString();
    }

	public String getRequestFormatter() {
		return requestFormatter;
	}

	public void setRequestFormatter(String requestFormatter) {
		this.requestFormatter = requestFormatter;
	}

	public String getResponseFormatter() {
		return responseFormatter;
	}

	public void setResponseFormatter(String responseFormatter) {
		this.responseFormatter = responseFormatter;
	}

	public String getFaultFormatter() {
		return faultFormatter;
	}

	public void setFaultFormatter(String faultFormatter) {
		this.faultFormatter = faultFormatter;
	}

	public String getReplyToHandler() {
		return replyToHandler;
	}

	public void setReplyToHandler(String replyToHandler) {
		this.replyToHandler = replyToHandler;
	}

}
