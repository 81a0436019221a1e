/*
 * General Mina error, built like FormatterException: a message id, an optional parameter table,
 * and a cause attached through initCause.
 */
package it.reply.sytel.exist.mina.container;

import it.reply.sytel.exist.data.EBException;

public class MinaException  extends EBException {

	/**
	 * serialVersionUID 
	 */
	private static final long serialVersionUID = 2026626207467040385L;

	public MinaException(String idMessage ) {
		super(idMessage);
	}

	public MinaException(String idMessage, String [][] params) {
		super(idMessage, params);
	}

	/**
	 * Only the id reaches the superclass, so the cause is set afterwards.
	 */
	public MinaException(String idMessage, Throwable cause) {
		super(idMessage);
		this.initCause(cause);
	}

	public MinaException(String idMessage, String [][]params, Throwable cause) {
		super(idMessage, params);
		this.initCause(cause);
	}
}
