/*
 * Checked error thrown by message formatters to wrap conversion failures. It carries a message id,
 * an optional parameter table and an optional cause.
 */
package it.reply.sytel.exist.mina.container;

import it.reply.sytel.exist.data.EBException;

public class FormatterException  extends EBException {

	/**
	 * serialVersionUID 
	 */
	private static final long serialVersionUID = 2026626207467040385L;

	public FormatterException(String idMessage ) {
		super(idMessage);
	}

	public FormatterException(String idMessage, String [][] params) {
		super(idMessage, params);
	}

	/**
	 * The superclass gets only the id, so the cause is attached afterwards with initCause.
	 */
	public FormatterException(String idMessage, Throwable cause) {
		super(idMessage);
		this.initCause(cause);
	}

	public FormatterException(String idMessage, String [][]params, Throwable cause) {
		super(idMessage, params);
		this.initCause(cause);
	}
}
