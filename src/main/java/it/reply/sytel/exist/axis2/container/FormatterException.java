/*
 * Signals a formatting failure as an EBException. It is built from a message id, optional
 * String[][] params and an optional cause.
 */
package it.reply.sytel.exist.axis2.container;

import it.reply.sytel.exist.data.EBException;

/**
 * Exception thrown in case of errors in the formatters.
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
    
	/**
	 * The cause is attached with initCause after super, because the super constructors called here
	 * take only the id and params.
	 */
	public FormatterException(String idMessage, Throwable cause) {
		super(idMessage);
		this.initCause(cause);
	}
	
	public FormatterException(String idMessage, String[][] params, Throwable cause) {
		super(idMessage, params);
		this.initCause(cause);
	}

}
