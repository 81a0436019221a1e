/*
 * Reads an EBException stored under a configured key in an environment map and extracts one field
 * from it. init configures the parent's @api selection and then reads @environment-entry-name.
 * evaluateField looks that key up in an EBEnvironmentInputDataProvider, wraps the exception in an
 * ExceptionInputDataProvider, and hands it to ExceptionFieldGetter.evaluateField.
 */
package it.reply.sytel.exist.data.providers;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.InitializationException;
import it.reply.sytel.exist.data.EBException;
import it.reply.sytel.exist.log.EAILogger;

import java.util.HashMap;

import org.apache.log4j.Logger;

public class EBEnvironmentExceptionFieldGetter extends ExceptionFieldGetter
{
	private static Logger logger = EAILogger.getLogger(EBEnvironmentExceptionFieldGetter.class);
	
	String environmentEntryName;
	
	public void init(Configuration configNode) throws InitializationException {
		if(logger.isDebugEnabled())
			logger.debug("EBEnvironmentExceptionFieldGetter::init");
	    // The parent's init runs outside the try, so its InitializationException propagates
	    // unwrapped.
	    super.init(configNode);
		try {
		  environmentEntryName = configNode.get("@environment-entry-name");
		} catch(Exception exc) {
		  logger.error("Can't initialize EBEnvironmentExceptionFieldGetter",exc);
			throw new InitializationException("Can't initialize EBEnvironmentExceptionFieldGetter",exc);
		}
	}
	
	public ODPField evaluateField(InputDataProvider inputDataProvider) {
	  try {
		   // Returns null for another provider type, an absent entry or a value that is not an
		   // EBException; only the last case is logged, as a warning.
		   if( !(inputDataProvider instanceof EBEnvironmentInputDataProvider))
		     return null;
	    EBEnvironmentInputDataProvider ebEnvironmentInputDataProvider =
	        (EBEnvironmentInputDataProvider) inputDataProvider;
	    HashMap environment = ebEnvironmentInputDataProvider.getEnvironment();
	    Object obj = environment.get(environmentEntryName);
	    if(obj == null)
	      return null;
	    if( !(obj instanceof EBException ) ) {
	      logger.warn("Environment entry '" + environmentEntryName + "' " +
					  "is not of type " + EBException.class.getName() + 
					  " but " + obj.getClass().getName());
	      return null;
	    }
	    EBException ebExc = (EBException) obj;
	    ExceptionInputDataProvider exceptionInputDataProvider =
	      new ExceptionInputDataProvider(ebExc);
	    // The parent itself returns null if its init did not bind a method.
	    return super.evaluateField(exceptionInputDataProvider);

	  } catch(Exception exc) {
	    logger.error("Can't evaluate Environment fields",exc);
	    return null;
	  }
	}
}
