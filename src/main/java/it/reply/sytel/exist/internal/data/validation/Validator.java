/*
 * Abstract base for validators: subclasses provide validate and cloneValidator, while init loads
 * the shared settings from the validator and validation configurations. init reads the enable and
 * forceValidation flags, builds the validator's own context, and caches the Param name/value pairs
 * with ${...} placeholders redirected to the VContext namespace. copyFields lets a subclass's
 * clone share all this state with its model.
 */
package it.reply.sytel.exist.internal.data.validation;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.ConfigurationException;
import it.reply.sytel.exist.data.EBData;
import it.reply.sytel.exist.log.EAILogger;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

 

public abstract class Validator {
	private static Logger logger = EAILogger.getLogger(Validator.class);
	/**
	 * Both flags stay false until init reads them from the validation entry.
	 */
	protected boolean forceValidation = false;
	protected boolean enable = false;
	
	protected ValidatorContext validatorContext;
	protected Configuration confValidator;
	protected Configuration confValidation;
	
	/**
	 * Param values by name, filled by init; clones made with copyFields share this same map.
	 */
	protected Map parametersCache;
	
	public abstract boolean validate(EBData data, ValidatorContext context) throws  ValidatorException;
	
	public abstract Validator cloneValidator() throws ValidatorException;

	
	public void init(Configuration confValidator,Configuration confValidation) throws ValidatorException {
		logger.debug("BEGIN init(Configuration confValidator, Configuration confValidation)");
        try {
        parametersCache=new HashMap();
        // Built from the validation entry only; SubSystemValidators matches it against request
        // contexts when no exact key exists.
        validatorContext = new ValidatorContext(confValidation);
        this.confValidator=confValidator;
        this.confValidation=confValidation;
    	enable=confValidation.getBoolean("@enable");
		forceValidation = confValidation.getBoolean("@forceValidation");
		if (logger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("Validation properies: enable '").append(enable).append("'");
			buffer.append(" - forceValidation '").append(forceValidation).append("'");
			logger.debug(buffer.toString());
		}
		
		Configuration[] parameterList=confValidation.getSubConfigurations("Param");
        String name,value;
		
			String prefixContext="${VContext.";
			if (parameterList != null) {
				for (int i=0;i<parameterList.length;i++) {
					Configuration paramConf = parameterList[i];
					name=paramConf.get("@name");
					value=paramConf.get("@value");
					logger.debug("\tParameter "+i+": name '" + name+"' - value '" + value+"'");
					if(value.startsWith("${")) {
						// Rewrites placeholders, for example "${msisdn}" becomes
						// "${VContext.msisdn}"; values not starting with "${" are stored
						// unchanged.
						value=prefixContext + value.substring(2);
					}
					// A repeated Param name keeps only the last value.
					parametersCache.put(name,value);
				}
			}
			
        }
        catch (ConfigurationException exc) {
			logger.error("Configuration Error: "+exc.getMessage(),exc);
			// The new exception does not chain exc, so its cause is only in the log entry above.
			throw new ValidatorException("VALIDATION_ERROR_CONFIGURATION",new String[][]{{"method", "init(Node node)"}, {"cause", "Important propreties not configured."}});
		} 

		logger.debug("END init(Node nodeValidator, Node nodeValidation)");
	}

	public ValidatorContext getValidatorContext() {
		return validatorContext;
	}


	public boolean isEnable() {
		return enable;
	}
	
	public boolean isForceValidation() {
		return forceValidation;
	}


	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("Validator[");
		buffer.append(" enabled '").append(enable).append("'");
		buffer.append(" - forceValidation '").append(forceValidation).append("'");
		buffer.append(" - parametersCache ").append(parametersCache).append("'");
		buffer.append("]");
		return buffer.toString();
	}

	/**
	 * Assigns references rather than copying, so the clone shares the model's context,
	 * configurations and parameter map.
	 */
	protected void copyFields(Validator model) {
		enable=model.enable;
		forceValidation=model.forceValidation;
		confValidation=model.confValidation;
		confValidator=model.confValidator;
		validatorContext=model.validatorContext;
		parametersCache=model.parametersCache;
	}
}
