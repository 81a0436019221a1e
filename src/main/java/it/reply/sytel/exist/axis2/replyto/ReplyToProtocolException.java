/*
 * Carries reply-to failures from extraction, storage and lookup, passing message and parameter
 * table to EBException.
 */
package it.reply.sytel.exist.axis2.replyto;

import it.reply.sytel.exist.data.EBException;

public class ReplyToProtocolException extends EBException {
	
	private static final long serialVersionUID = 2026626207467040385L;

	public ReplyToProtocolException(String idMessage) {
		super(idMessage);
	}
	
	public ReplyToProtocolException(String idMessage, String[][] params) {
		super(idMessage, params);
	}

	/**
	 * The cause is attached with initCause after the superclass constructor runs.
	 */
	public ReplyToProtocolException (String idMessage, Throwable cause) {
		super(idMessage);
		this.initCause(cause);
	}

	public ReplyToProtocolException (String idMessage, String[][] params, Throwable cause) {
		super(idMessage, params);
		this.initCause(cause);
	}
}
