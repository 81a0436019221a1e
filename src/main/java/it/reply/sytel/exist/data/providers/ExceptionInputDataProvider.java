/*
 * Wraps one EBException so that ExceptionFieldGetter can read it through the InputDataProvider
 * type.
 */
package it.reply.sytel.exist.data.providers;

import it.reply.sytel.exist.data.EBException;

public class ExceptionInputDataProvider extends InputDataProvider {
	
	private EBException exception;

	public ExceptionInputDataProvider(EBException exception) {
		super();
		this.exception = exception;
	}

	public EBException getException() {
		return exception;
	}

}
