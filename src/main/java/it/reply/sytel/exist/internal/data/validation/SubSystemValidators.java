/*
 * Holds the validators configured for one subsystem and picks which one runs for a request.
 * Construction reads the subsystem's id and validation switch, then, for each validation entry,
 * builds a ValidatorContext and instantiates the referenced validator class by reflection, storing
 * it as a model under the context key. validate() obtains an instance through getValidator, which
 * tries the pool, then a clone of the exact-key model, then the best partially matching model or a
 * DummyValidator. After validating, the instance goes back into the pool under the request key.
 */
package it.reply.sytel.exist.internal.data.validation;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.ConfigurationException;
import it.reply.sytel.exist.data.EBData;
import it.reply.sytel.exist.internal.data.validation.validators.DummyValidator;
import it.reply.sytel.exist.log.EAILogger;
import it.reply.sytel.exist.util.CacheObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;


public class SubSystemValidators {
	
	private static Logger logger = EAILogger.getLogger(SubSystemValidators.class); 
	/**
	 * Model validators keyed by ValidatorContext.getKey(); filled by init and also by
	 * searchFriendlyValidator, which adds a clone under each newly resolved request key.
	 */
	private Map validatorsModel = new HashMap();
	/**
	 * Instances handed back by releaseValidator, keyed like validatorsModel and consulted first by
	 * getValidator.
	 */
	private CacheObject poolValidators ;
	
	private String idSubSystem;
	private boolean enabled;

	public SubSystemValidators(Configuration subSystemConf, Configuration validatorsConf) throws ValidatorException {
		poolValidators = new CacheObject();
		init(subSystemConf, validatorsConf);
	}

	private void init(Configuration subSystemConf, Configuration validatorsConf) throws ValidatorException {
		logger.debug("BEGIN init(Node node)");
		try {	
		    String found;
			idSubSystem = subSystemConf.get("@id-subsystem");
			found = subSystemConf.get("@validation-enable");
			// Case-sensitive exact match, so "TRUE" or "yes" leaves the subsystem disabled.
			enabled = found.equals("true");

			if (logger.isDebugEnabled()) {
				StringBuffer buffer = new StringBuffer();
				buffer.append("SubSystem[idSubSystem '").append(idSubSystem).append("'");
				buffer.append(" - enabled '").append(enabled).append("']");
				logger.debug(buffer.toString());
			}
	        
			 Configuration[] validationConfList = subSystemConf.getSubConfigurations("*[@type='validation']");
	         for (int i = 0; i < validationConfList.length; i++) {
	        	 Configuration validationConf =  validationConfList[i];
	        	 ValidatorContext validatorContext=createValidatorContext(idSubSystem, validationConf);
	        	 String validatorId = validationConf.get("@id-validator");
	        	 logger.debug("The validatorId '"+validatorId+"'");
	        	 // The variable must be set before the query below, whose $validatorId refers to
	        	 // it; each iteration rebinds it to the current entry's id.
	        	 validatorsConf.setVariable(null,"validatorId",validatorId);
	        	 Configuration validatorConf = validatorsConf.getSubConfiguration("*[@id-validator=$validatorId]");
	             Validator validator = createValidator(validatorConf, validationConf);
				 // Two validation entries producing the same context key leave only the later
				 // validator in the model.
				 validatorsModel.put(validatorContext.getKey(), validator);
	         }
         } catch (ConfigurationException exc) {
			logger.error("Initialization error", exc);
			throw new ValidatorException("VALIDATION_ERROR_CONFIGURATION",new String[][]{{"method", "init(Node subSystemNode)"}, {"cause", ""+exc}}, exc);
	    } catch (ValidatorException exc) {
	    		// Rethrown unchanged so the creation error code from createValidator is not
	    		// rewrapped as a generic error.
	    		throw exc;	
		} catch (Exception exc) {
			logger.error("Generic error", exc);
			throw new ValidatorException("VALIDATION_ERROR_GENERIC", new String[][]{{"method", "init(Node subSystemNode)"}, {"cause", ""+exc}}, exc);
		} 
		logger.debug("END init(Node node)");
	}

	
	public boolean validate(EBData data, ValidatorContext context) throws ValidatorException {
		boolean validate = true;
		
		Validator validator = getValidator(context);
		
		// && binds tighter than ||, so a forced validator runs even when the subsystem or the
		// validator is disabled; with enabled=true, isEnable=false, force=false the result stays
		// true without validating.
		if (enabled && validator.isEnable()	|| validator.isForceValidation()) {
				validate = validator.validate(data, context);
		}
		
		// The instance is returned to the pool whether or not it ran.
		releaseValidator(context, validator);

		return validate;
	}

	public void release() {
		validatorsModel.clear();
		poolValidators.release();
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("SubSystemValidators[");
		buffer.append("\n\t\t- enabled '").append(enabled).append("'");
		buffer.append("\n\t\t- idSubSystem '").append(idSubSystem).append("'");
		buffer.append("\n\t\t- poolValidators '").append(poolValidators).append("'");
		buffer.append("\n\t\t- validatorsModel '").append(validatorsModel).append("'");
		buffer.append("]");
		return buffer.toString();
	}

	/**
	 * Lookup order is pool, exact model clone, then best partial match; synchronized so two
	 * threads do not both run the friendly search and model insert for the same key at once.
	 */
	private synchronized  Validator getValidator(ValidatorContext context) throws ValidatorException {
        Validator validator = null;
			validator=(Validator)poolValidators.get(context.getKey());
		
			if (validator!=null){
			  return validator;	
			}
			
			validator=searchValidator(context);
			
		if (validator!=null){
          return validator;	
		}  
			
		return searchFriendlyValidator(context);
    }
	
	
	
	private void releaseValidator(ValidatorContext context,
			            Validator validator) {
			// Stored under the request key, so the next request with that key is served from the
			// pool.
			poolValidators.put(context.getKey(), validator);
	}
	

	private Validator searchValidator(ValidatorContext context)
		throws ValidatorException {
		Validator validator;
		validator=(Validator)validatorsModel.get(context.getKey());
		
	    if (validator == null) {
	    	 logger.debug("Specific validator not found in the validatorsModel cache");
			return null;
		}else{
			logger.debug("Specific validator found in the validatorsModel cache");
			return validator.cloneValidator();
		}
	}
	
	private Validator searchFriendlyValidator(ValidatorContext validatorContext) throws ValidatorException {
			logger.debug("BEGIN searchFriendlyValidator(ValidatorContext validatorContext)");

		        int matchCount=0;
		        Validator friendlyValidator=null;
		        Validator validator;
		        
		        Iterator iter = validatorsModel.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry element = (Map.Entry)iter.next();
					validator = (Validator)element.getValue();
					// Only a strictly higher count replaces the current pick: counts 2 and 3
					// select the 3; on a tie the first seen in HashMap order wins, and a matching
					// context with count 0 is never chosen.
					if((validator.getValidatorContext().match(validatorContext) &&	(validator.getValidatorContext().getMatchCount() > matchCount))) {
						matchCount = validator.getValidatorContext().getMatchCount();
						friendlyValidator = validator;
					}
				}
				
		        if(friendlyValidator==null) {
		    		logger.debug("No validator match. Return the dummy validator with enable property 'FALSE'");
		        	// With no match, a DummyValidator is used; release() empties the model, so
		        	// afterwards any key the pool does not serve ends up here.
		        	friendlyValidator=new DummyValidator();
		    }
				
       		    // Caching a clone under the request key lets later calls hit searchValidator
       		    // directly instead of rescanning the whole model.
       		    validatorsModel.put(validatorContext.getKey(),friendlyValidator.cloneValidator());

				logger.debug("END searchFriendlyValidator(ValidatorContext validatorContext)");
			 return friendlyValidator;
	}
	
	private Validator createValidator(Configuration validatorConf, Configuration validationConf)
	throws ValidatorException {
		logger.debug("BEGIN createValidator(Node validatorNode)");
		try {
			String strClass=validatorConf.get("@class");
			Class objClass;
			Validator validator;
			logger.debug("\tclass '" + strClass+"'");
			objClass = Class.forName(strClass);
			// Requires a public no-argument constructor on the configured class.
			validator=(Validator)objClass.newInstance();
			validator.init(validatorConf,validationConf);
			logger.debug("END createValidator(Node validatorNode)");
			
			return validator;
		} 
		catch (Exception exc) {
			logger.error("Validator creation error", exc);
			throw new ValidatorException(ValidatorManager.VALIDATOR_ERROR_CREATION,new String[][]{{"method", "createValidator(String idValidation, Node validationNode)"}, {"cause", ""+exc}},exc);
		}
	}

	private ValidatorContext createValidatorContext(String idSubSystem, Configuration  validationConf)
		throws ConfigurationException, ValidatorException {
			logger.debug("BEGIN createValidatorContext(" + idSubSystem + ", Node validationNode)");

		    ValidatorContext context=new ValidatorContext(idSubSystem,validationConf);

			logger.debug("END createValidatorContext(String idSubSystem, Node validationNode)");

			return context;
	}
}
