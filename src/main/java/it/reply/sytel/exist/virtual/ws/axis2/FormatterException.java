/*
 * Reports a failure while converting between EBData and a SOAP message; the constructors that take
 * a cause call EBException without it and then attach it through initCause, so getCause returns
 * it.
 */
package it.reply.sytel.exist.virtual.ws.axis2;

import it.reply.sytel.exist.data.EBException;

/**
 * Error during EBData <--> SOAPEnvelope transformation
 * 
 */
public class FormatterException extends EBException {
	private static final long serialVersionUID = 2026626207467040385L;

	public FormatterException(String idMessage) {
		super(idMessage);
	}

	public FormatterException(String idMessage, String[][] params) {
		super(idMessage, params);
	}

	public FormatterException(String idMessage, Throwable cause) {
		super(idMessage);
		initCause(cause);
	}

	public FormatterException(String idMessage, String[][] params, Throwable cause) {
		super(idMessage, params);
		initCause(cause);
	}

}
