/*
 * Marks errors from the database layer as their own subtype of EBInternalException. Each of the
 * four constructors passes an error id, optional String[][] parameters and an optional cause
 * straight to the matching parent constructor.
 */
package it.reply.sytel.exist.j2ee.db;

import it.reply.sytel.exist.internal.EBInternalException;

public class EBDBException extends EBInternalException {
	
	/**
	 * A fixed serial id keeps serialized instances readable as long as this value is unchanged.
	 */
	private static final long serialVersionUID = 5095982416327375395L;
	
	public EBDBException(String errorId) {
		super(errorId);
	}
	
	public EBDBException(String errorId, String[][] params) {
		super(errorId, params);
	}

	public EBDBException(String errorId, Throwable exc) {
		super(errorId, exc);
	}

	public EBDBException(String errorId, String[][] params, Throwable exc) {
		super(errorId, params, exc);
	}
	
}
