/*
 * Reads an EBData stored under a configured key in an environment map and evaluates one field of
 * it. init lets the parent configure which field to extract, then reads @environment-entry-name.
 * evaluateField looks that key up in an EBEnvironmentInputDataProvider, wraps the EBData it finds
 * in an EBDataInputDataProvider, and delegates to the parent's evaluateField.
 */
package it.reply.sytel.exist.data.providers;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.InitializationException;
import it.reply.sytel.exist.data.EBData;
import it.reply.sytel.exist.log.EAILogger;

import java.util.HashMap;

import org.apache.log4j.Logger;

public class EBEnvironmentDataFieldGetter extends EBDataFieldGetter
{

	private static Logger logger = EAILogger.getLogger(EBEnvironmentDataFieldGetter.class);
	
	String environmentEntryName;
	
	public void init(Configuration configNode) throws InitializationException {
		if(logger.isDebugEnabled())
			logger.debug("EBEnvironmentDataFieldGetter::init");
	    // The parent's init runs first and outside the try, so its InitializationException
	    // propagates unwrapped.
	    super.init(configNode);
		try {
		  environmentEntryName = configNode.get("@environment-entry-name");
		} catch(Exception exc) {
		  logger.error("Can't initialize EBEnvironmentDataFieldGetter",exc);
			throw new InitializationException("Can't initialize EBEnvironmentDataFieldGetter",exc);
		}
	}
	
	public ODPField evaluateField(InputDataProvider inputDataProvider) {
	  try {
		  // Another provider type, a missing entry, an entry of the wrong type and any caught
		  // exception each yield null.
		  if( !(inputDataProvider instanceof EBEnvironmentInputDataProvider))
		    return null;
	    EBEnvironmentInputDataProvider ebEnvironmentInputDataProvider =
	      (EBEnvironmentInputDataProvider) inputDataProvider;
	    HashMap environment = ebEnvironmentInputDataProvider.getEnvironment();
	    Object obj = environment.get(environmentEntryName);
	    if(obj == null)
	      return null;
	    if( !(obj instanceof EBData ) ) {
	      logger.warn("Environment entry '" + environmentEntryName + "' " +
	          "is not of type " + EBData.class.getName() + 
	          " but " + obj.getClass().getName());
	      return null;
	    }
	    EBData ebData = (EBData) obj;
	    EBDataInputDataProvider ebDataInputDataProvider =
	      new EBDataInputDataProvider(ebData);
	    // Reuses the parent's extraction logic by presenting the EBData as the input provider that
	    // logic expects.
	    return super.evaluateField(ebDataInputDataProvider);
	  } catch(Exception exc) {
	    logger.error("Can't evaluate Environment fields",exc);
	    return null;
	  }
	}
}
