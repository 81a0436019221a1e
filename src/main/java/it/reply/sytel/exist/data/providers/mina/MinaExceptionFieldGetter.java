/*
 * Reads one piece of text from the Throwable held by a MinaExceptionInputDataProvider. init maps
 * the @api value to the public method getCause or getMessage by reflection and keeps it in theApi.
 * evaluateField then invokes that stored method for each provider it is given. init must succeed
 * first, or evaluateField returns null.
 */
package it.reply.sytel.exist.data.providers.mina;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.InitializationException;
import it.reply.sytel.exist.data.providers.FieldGetter;
import it.reply.sytel.exist.data.providers.InputDataProvider;
import it.reply.sytel.exist.data.providers.ODPField;
import it.reply.sytel.exist.data.providers.ObjectDataProviderException;
import it.reply.sytel.exist.data.providers.StringBasedODPField;
import it.reply.sytel.exist.log.EAILogger;

import java.lang.reflect.Method;

import org.apache.log4j.Logger;

/**
 *  This getter can get information from Throwable objects for logging purposes
 *  Check the configuration parameters for more details.
 *  @see MinaExceptionInputDataProvider
 */

public class MinaExceptionFieldGetter implements FieldGetter {
	private static Logger			logger		= EAILogger
														.getLogger(MinaExceptionFieldGetter.class);
	/**
	 * Null until init succeeds, then fixed for every later evaluateField call.
	 */
	private Method					theApi;							// holder
																		// for
																		// getter
																		// method

	public void init(Configuration configNode) throws InitializationException {
		logger.debug("MinaExceptionFieldGetter::init");
		try {
			String exceptionApi = configNode.get("@api");
			// Upper-casing makes the match case-insensitive, so get_exception_message selects the
			// same getter as GET_EXCEPTION_MESSAGE.
			exceptionApi = exceptionApi.toUpperCase();

			// Find matching API and set according getter afterwards
			final Class[] parameterTypes = { MinaExceptionInputDataProvider.class };

			// getMethod finds only public methods, so each getter below must be public and take
			// exactly one MinaExceptionInputDataProvider.
			if (exceptionApi.equals("GET_EXCEPTION_CAUSE"))
				theApi = this.getClass().getMethod("getCause", parameterTypes);
			if (exceptionApi.equals("GET_EXCEPTION_MESSAGE"))
				theApi = this.getClass().getMethod("getMessage", parameterTypes);
			// With no match theApi stays null. This exception, like any reflection failure, is
			// caught below and rethrown wrapped in InitializationException.
			if (theApi == null)
				throw new ObjectDataProviderException("Invalid value for @api: " + exceptionApi);

		}
		catch (Exception exc) {
			logger.error("Can't initialize EBDataFieldGetter", exc);
			throw new InitializationException("Can't initialize EBDataFieldGetter", exc);
		}

	}

	/**
	 * Returns null rather than throwing when the provider has another type, when init set no
	 * method, or when the invoked getter fails; failures are only logged.
	 */
	public ODPField evaluateField(InputDataProvider inputDataProvider) {
		try {
			if (!(inputDataProvider instanceof MinaExceptionInputDataProvider))
				return null;

			if (theApi == null)
				return null;

			MinaExceptionInputDataProvider minaExceptionInputDataProvider = (MinaExceptionInputDataProvider) inputDataProvider;

			Object args[] = { minaExceptionInputDataProvider };
			return (ODPField) theApi.invoke(this, args);

		}
		catch (Exception exc) {
			logger.error("Can't evaluate Exception method '" + theApi.getName() + "'", exc);
		}
		return null;

	}

	// GET_EXCEPTION_CAUSE
	public ODPField getCause(MinaExceptionInputDataProvider inputDataProvider) throws Exception {
		Throwable exception = inputDataProvider.getThrowable();

		if (exception == null || exception.getCause() == null)
			return null;

		// Throwable.toString yields the cause's class name followed by its message, not the bare
		// message.
		return new StringBasedODPField(exception.getCause().toString());
	}

	// GET_EXCEPTION_MESSAGE
	public ODPField getMessage(MinaExceptionInputDataProvider inputDataProvider) throws Exception {
		Throwable exception = inputDataProvider.getThrowable();

		if (exception == null)
			return null;

		return new StringBasedODPField(exception.getMessage());
	}

}
