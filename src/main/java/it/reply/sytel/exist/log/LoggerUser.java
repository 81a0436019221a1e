package it.reply.sytel.exist.log;

import org.apache.log4j.Logger;

/**
 * Interface implemented by all classes that need to inject a logger.
 */
public interface LoggerUser
{
	/**
	 * Injects a logger into the class.
	 * 
	 * Performs a dependency injection through a IoC (Inversion of Control)
	 * pattern.
	 * 
	 * @param logger
	 *            the logger to inject into the class.
	 */
	void injectLogger(Logger logger);

	/**
	 * Retrieves the logger.
	 * 
	 * @return the injected logger or {@code null}.
	 */
	Logger getInjectedLogger();
}
