/*
 * Signals a failed web-service invocation; perform wraps every exception it catches in this type,
 * and each constructor only forwards its error id, message parameters and cause to
 * EBVMCallException.
 */
package it.reply.sytel.exist.virtual.ws.axis2;

import it.reply.sytel.exist.virtual.EBVMCallException;

/**
 * Error during Web Service call
 * 
 */
public class EBWSCallException extends EBVMCallException {
    private static final long serialVersionUID = 8953358531223593149L;

    public EBWSCallException(String errorId) {
	super(errorId);
    }

    public EBWSCallException(String errorId, String[][] params) {
	super(errorId, params);
    }

    public EBWSCallException(String errorId, Throwable exc) {
	super(errorId, exc);
    }

    public EBWSCallException(String errorId, String[][] params, Throwable exc) {
	super(errorId, params, exc);
    }
}
