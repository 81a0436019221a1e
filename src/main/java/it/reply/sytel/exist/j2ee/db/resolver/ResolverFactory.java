package it.reply.sytel.exist.j2ee.db.resolver;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.Factory;
import it.reply.sytel.exist.j2ee.db.EBDBException;
import it.reply.sytel.exist.log.EAILogger;

import org.apache.log4j.Logger;

/**
 * Factory to obtain <code>ParamResolver</code> objects using the
 * configuration informations.
 *
 */
public final class ResolverFactory {
	
	private static final Logger logger = EAILogger.getLogger(ResolverFactory.class);
	
	/**
	 * One Factory instance is shared by all create calls.
	 */
	private static Factory factory = new Factory(ResolverFactory.logger);
	
	/**
	 * Creates a new instance of ResolverFactory.
	 */
	private ResolverFactory() {
	}

	/**
	 * Create a new instance of <code>ParamResolver</code>.
	 *
	 * @param configuration
	 *            The configuration for the resolver to be instantiated
	 * @throws EBDBException
	 * @return ParamResolver the created <code>ParamResolver</code> object
	 */
	public static ParamResolver create(Configuration configuration)
	        throws EBDBException {
		try {
			ParamResolver paramResolver = null;
			logger.debug("create: Start");
			
			try {
				// If the created object is not a ParamResolver, the cast throws
				// ClassCastException, which is reported below as EBDBException.
				paramResolver = (ParamResolver) factory.createObject(configuration);
				logger.debug("create param resolver: " + paramResolver.getClass().getName());
			} catch (Throwable exc) {
				logger.error("create - Error while creating class", exc);
				throw new EBDBException("EB_GENERIC_ERROR", new String[][] {
				        { "message", "DB Generic Error" + exc },
				        { "cause", exc.getMessage() } }, exc);
			}
			logger.debug("create: End");
			
			return paramResolver;
		} finally {
			// The configuration is closed whether creation succeeds or fails, so callers must not
			// use it after create.
			configuration.close();
		}
	}
}
