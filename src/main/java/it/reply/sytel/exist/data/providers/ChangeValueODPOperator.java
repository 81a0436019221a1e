package it.reply.sytel.exist.data.providers;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.InitializationException;
import it.reply.sytel.exist.log.EAILogger;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This is the Change Value ODPOperator. It modify the attibute of an input
 * field. If the filed is empty or it doesn't equals the original-value property,
 * the field is not changed.
 * 
 * The source-field-id and target-field-id properties allows to read from a field
 * and write to another one.
 * 
 * Example:
 * 
 *  <operator type="change-value" original-value="my_empty_attribute" target-value="my_target_value_for_the_attribute"/>
 */
public class ChangeValueODPOperator implements ODPOperator {
	
	private static Logger logger = EAILogger.getLogger(ChangeValueODPOperator.class);

	
	/**
	 * Compared by exact, case-sensitive equality with the source field's string value.
	 */
	String origValue = null;
	String targetValue = null;
	
	String sourceFieldID = null;
	String targetFieldID = null;
	
	
	public void init(Configuration configNode)
			throws InitializationException {
		if (logger.isDebugEnabled()) {
			logger.debug("ChangeValueODPOperator::init");
		}

		try {
            origValue = configNode.get("@original-value");     // Get the original value property
            targetValue = configNode.get("@target-value");     // Get the target value.
            targetFieldID = configNode.get("@target-field-id"); // Get the Target Field ID
            sourceFieldID = configNode.get("@source-field-id"); // Get the Source Field ID
            
		} catch (Exception exc) {
			logger.error("Can't initialize ChangeValueODPOperator", exc);
			throw new InitializationException("Can't initialize ChangeValueODPOperator", exc);
		}

		if(logger.isDebugEnabled()) {
			logger.debug("ChangeValueODPOperator::init. original-value: '"+origValue+"', target-value: '"+targetValue+"'");
		}

	}

	/**
	 * The main evaluate entry point - The source Field ID value is modified with a new value 
	 * if the current value equals the original-value property.
	 * 
	 * @param fieldMap The field map
	 */
	public void evaluate(Map fieldMap) {
	    // Get the orginal value 
		Object obj = fieldMap.get(sourceFieldID); 
		if(obj != null)
		{
		    ODPField odpField = (ODPField)obj;
		    
			// If the source value cannot be read, it is treated as "" and compared as such.
			String input = "";
			try { input = odpField.asString(); } 
			catch(Exception exc) {
				if(logger.isDebugEnabled()) { logger.debug("ChangeValueODPOperator::evaluate. Can't get input field value", exc); }
			}
			
			// When there is no match, the input is copied unchanged to the target. The target is
			// therefore always written while the source field exists.
			String result = input;
		    // A null origValue never matches, because equals(null) is false.
		    if(input.equals(origValue)) // If the original value equals the current value, change it.
		    {
		        result = targetValue;
		    }
		    
		    // The target is always string based, even when the source held bytes.
		    ODPField targetField = new StringBasedODPField(result);  // The modified field
		    fieldMap.put(targetFieldID, targetField);                         // Put the field, with the atribute changed to the target field-map
		    
		    if(logger.isDebugEnabled())
		    {
		        logger.debug("ChangeValueODPOperator::evaluate: input Value: '"+input+"', compare to: '"+origValue+"' result: '"+result+"'");
		    }
		}
	}
}
