package it.reply.sytel.exist.data.providers.mina;

import it.reply.sytel.exist.data.providers.InputDataProvider;

/**
 * This is an input data provider to supply 'throwable' data
 */

public class MinaExceptionInputDataProvider extends InputDataProvider {
	/**
	 * Set only by the constructor and never changed afterwards.
	 */
	private Throwable	throwable;

	public Throwable getThrowable() {
		return throwable;
	}

	// Same as getThrowable
	public Throwable getException() {
		return throwable;
	}

	public MinaExceptionInputDataProvider(final Throwable event) {
		this.throwable = event;
	}

}
