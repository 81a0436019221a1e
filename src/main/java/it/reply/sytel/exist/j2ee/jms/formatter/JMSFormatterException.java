/*
 * Carries JMS formatter failures as an error id, optional name/value parameter pairs and an
 * optional cause, each constructor handing its arguments straight to EBInternalException.
 */
package it.reply.sytel.exist.j2ee.jms.formatter;

import it.reply.sytel.exist.internal.EBInternalException;

/**
 * Exceptions thrown by JMS formatters.
 */
public class JMSFormatterException extends EBInternalException {

	private static final long serialVersionUID= -3833578811695952735L;

	public JMSFormatterException(String errorId) {
		super(errorId);
	}
	
	/**
	 * Each row of params is a name/value pair, as the formatters pass it, such as {"cause",
	 * exc.getMessage()}.
	 */
	public JMSFormatterException(String errorId, String[][] params) {
		super(errorId, params);
	}
	
	public JMSFormatterException(String errorId, Throwable exc) {
		super(errorId, exc);
	}
	
	public JMSFormatterException(String errorId, String[][] params, Throwable exc) {
		super(errorId, params, exc);
	}
	
}
