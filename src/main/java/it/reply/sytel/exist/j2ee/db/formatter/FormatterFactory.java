/*
 * Builds a ResponseFormatter from a configuration by handing it to a Factory, and wraps
 * configuration and creation errors in an EBDBException with code EB_GENERIC_ERROR. The
 * configuration is closed in the finally block whether creation succeeds or fails, so callers must
 * not use it after this call.
 */
package it.reply.sytel.exist.j2ee.db.formatter;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.ConfigurationException;
import it.reply.sytel.exist.config.CreationException;
import it.reply.sytel.exist.config.Factory;
import it.reply.sytel.exist.j2ee.db.EBDBException;
import it.reply.sytel.exist.log.EAILogger;

import org.apache.log4j.Logger;

/**
 *  Utility to create instances of <code>it.reply.sytel.exist.j2ee.db.formatter.ResponseFormatter</code>, from <code>it.reply.sytel.exist.config.Factory</code>.
 *
 */
public final class FormatterFactory {
	
    /**
     * log4j Logger.
     */
	private static final Logger logger = EAILogger.getLogger(FormatterFactory.class);
	
    /**
     * Private constructor to hide from user.
     *
     */
	private FormatterFactory() {}

	/**
	 * Create a ResponseFormatter object instance by a <code>it.reply.sytel.exist.config.Configuration</code> object.
	 * The configuration is closed when done.
	 * @throws EBDBException
	 */
	public static ResponseFormatter create(Configuration configuration) throws EBDBException {
        // Declared before the try block so the CreationException handler can include the class
        // name in its log message.
        String className=null;
		logger.debug("create: Start");
		
		try {
			// The value read here is used only in the error log; the Factory receives the whole
			// configuration.
			className = configuration.get("@class");
			Factory factory = new Factory(logger);
			// If the created object is not a ResponseFormatter, the cast throws
			// ClassCastException, which is not wrapped in EBDBException.
			ResponseFormatter responseFormatter = (ResponseFormatter)factory.createObject(configuration);	
			return responseFormatter; 
		}
			catch (ConfigurationException exc) {
				logger.error("create - Error while accessing configuration informations via Configuration: " + exc);
				throw new EBDBException("EB_GENERIC_ERROR", 
						new String[][]{{"message","Error while accessing configuration informations via Configuration" + exc},
											{"cause",exc.getMessage()}}, exc);
			}
			catch (CreationException exc) {
				logger.error("create - Error while creating class" + className + " " + exc);
				throw new EBDBException("EB_GENERIC_ERROR", 
						new String[][]{{"message","DB Generic Error" + exc},
											{"cause",exc.getMessage()}}, exc);
			}
			finally {
				// Runs after the return and after either handler throws, so the configuration is
				// released on every path.
				configuration.close();
			}		
	}

}
