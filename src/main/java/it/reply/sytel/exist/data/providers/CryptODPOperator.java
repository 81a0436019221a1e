/*
 * Runs the bytes of a source field through a secret-key cipher and stores the output under a
 * target field ID in the shared field map. init builds a SecretKeyCipherProvider from a nested
 * configuration element and reads the two field IDs. evaluate then lazily obtains a Cipher from
 * that provider and reuses it across calls. After a failure it drops the cipher, so the next call
 * asks the provider for a fresh one; the provider's crypt mode decides the direction.
 */
package it.reply.sytel.exist.data.providers;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.Factory;
import it.reply.sytel.exist.config.InitializationException;
import it.reply.sytel.exist.log.EAILogger;
import it.reply.sytel.exist.util.crypt.SecretKeyCipherProvider;

import java.util.Map;

import javax.crypto.Cipher;

import org.apache.log4j.Logger;

public class CryptODPOperator implements ODPOperator {

	private static Logger logger = EAILogger.getLogger(CryptODPOperator.class);

	private SecretKeyCipherProvider secretKeyCipherProvider;
    /**
     * The cipher is cached between calls; it is null until first use and after any error.
     */
    private Cipher cipher;

	String sourceFieldID = null;
	String targetFieldID = null;

	public void init(Configuration configNode) throws InitializationException {
		if (logger.isDebugEnabled()) {
			logger.debug("CryptODPOperator::init");
		}

		Configuration cipherConf = null;
		try {
			// The cipher provider is the child element whose type attribute is
			// secret-key-cipher-provider; Factory instantiates it from that element.
			cipherConf = configNode.getSubConfiguration("*[@type='secret-key-cipher-provider']");
			
			Factory factory = new Factory(logger);
			this.secretKeyCipherProvider = (SecretKeyCipherProvider) factory.createObject(cipherConf);
			this.targetFieldID = configNode.get("@target-field-id");      // Get the Target Field ID
			this.sourceFieldID = configNode.get("@source-field-id");      // Get the Source Field ID

		} catch (Exception exc) {
			logger.error("Can't initialize CryptODPOperator", exc);
			throw new InitializationException("Can't initialize CryptODPOperator", exc);
		}
	}

	public void evaluate(Map fieldMap) {
		if (logger.isDebugEnabled()) {
            logger.debug("CryptODPOperator::evaluating : mode='"
                    + this.secretKeyCipherProvider.getCryptMode() + "'");
		}
		
        Object obj = fieldMap.get(sourceFieldID); // Get the orginal value  
        if(obj != null)
        {
            ODPField odpField = (ODPField)obj;
            
            byte[] input = new byte[0];
            // If the field cannot be read, input stays an empty array and is still passed to the
            // cipher.
            try { input = odpField.asBytes(); } 
            catch(Exception exc) {
                if(logger.isDebugEnabled()) { logger.debug("CryptODPOperator::evaluate. Can't get input field value", exc); }
                
            }
            
            
            byte[] resultBytes = null;
            try 
            {
                if (cipher == null) 
                    this.cipher = this.secretKeyCipherProvider.getCipher();
                
                // doFinal returns the cipher to its initialized state, which is what lets the
                // cached instance serve the next call.
                resultBytes = cipher.doFinal(input);
                
            } catch(Exception e) {
                if (cipher != null) this.cipher = null;  // In case of exception try to reget the cipher
                
                logger.error("Error executing CryptODPOperator : mode='"
                        + this.secretKeyCipherProvider.getCryptMode() + "'", e);
                
                // On failure the input bytes go to the target unchanged, so downstream operators
                // receive the data without the cipher applied.
                resultBytes = input; // Do not touch the original value in case of exception
            }    
            
            ODPField targetField = new BytesBasedODPField(resultBytes);  // The modified field
            fieldMap.put(targetFieldID, targetField);                         // Put the field to the target field-map
            
            if(logger.isDebugEnabled())
            {
                logger.debug("CryptODPOperator::evaluate: mode ='" + this.secretKeyCipherProvider.getCryptMode() + "'");
            }

		}
	}
}
