/*
 * Splits a byte field into a fixed-length header and a body, re-encodes the body from the Arco
 * charset to a local charset, and takes a four-character service code from the decoded body. init
 * must run before evaluate; it loads the header length, both encodings and three field IDs.
 * evaluate reads the source field from the shared field map and writes two fields back into it:
 * the header followed by the converted body, and the service string.
 */
package it.reply.sytel.exist.data.providers;

import edu.emory.mathcs.backport.java.util.Arrays;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.InitializationException;
import it.reply.sytel.exist.log.EAILogger;
import it.reply.sytel.exist.util.bin.Dump;

import java.util.Map;

import org.apache.log4j.Logger;

public class ArcoInputODPOperator implements ODPOperator {
    
    private static Logger logger = EAILogger.getLogger(ArcoInputODPOperator.class);
    
    private int headerLength;
    /**
     * The incoming body is decoded with this charset, which defaults to IBM1047; localEncoding has
     * no default, and when it is null the body is re-encoded with the platform default charset.
     */
    private String arcoEncoding;
    private String localEncoding;
    
    private String sourceFieldID;
    private String serviceTargetFieldID;
    private String bodyTargetFieldID;
    
    /**
     *  Initializes the Operator
     */
    public void init(Configuration configNode) throws InitializationException
    {
        if(logger.isDebugEnabled()) {
            logger.debug("SubArrayODPOperator::init");
        }
         
        try {
            headerLength  = configNode.getInteger("@header-length", 15);            
            arcoEncoding   = configNode.get("@arco-encoding", "IBM1047");
            localEncoding   = configNode.get("@local-encoding", null);
            
            serviceTargetFieldID = configNode.get("service/@target-field-id"); // Get the Target Field ID for service
            bodyTargetFieldID = configNode.get("body/@target-field-id");       // Get the Target Field ID for body (whitout header)
            sourceFieldID = configNode.get("@source-field-id");                // Get the Source Field ID
            
        } catch(Exception exc) {
            logger.error("Can't initialize ArcoInputODPOperator", exc);
            throw new InitializationException("Can't initialize ArcoInputODPOperator", exc);
        }
        
        if(logger.isDebugEnabled()) {
            logger.debug("ArcoInputODPOperator::init. headerLength: "+headerLength+", arcoEncoding: "+arcoEncoding+", localEncoding: "+localEncoding);
        }
        
    }
     
    public void evaluate(Map fieldMap)
    {         
        
        // When the source field is absent, evaluate does nothing and neither target field is
        // written.
        Object obj = fieldMap.get(sourceFieldID);  
        if(obj != null)  {
            ODPField odpField = (ODPField)obj;
            
            // These start empty so the fields written after the try block still get a value if it
            // fails part way: an empty body, and an empty service unless it was already extracted.
            byte[] input = new byte[0];
            byte[] result = new byte[0];
            String service = "";
            
            try {
                input = odpField.asBytes();    
                // With the default length of 15 and a 100-byte input, header holds bytes 0 to 14
                // and body holds the remaining 85 bytes.
                byte[] header = Arrays.copyOfRange(input, 0, headerLength);
                byte[] body = Arrays.copyOfRange(input, headerLength , input.length);

                byte[] convertedBody = new byte[0];
                
                String stringValue;
                
                if (arcoEncoding != null) {
                    stringValue = new String(body, arcoEncoding);
                } else {
                    stringValue = new String(body);
                }
                
                // The service code is the first four decoded characters of the body; a body that
                // decodes to fewer than four characters throws here, so both outputs stay empty.
                service = stringValue.substring(0,4);
                
                if (localEncoding != null) {
                    convertedBody = stringValue.getBytes(localEncoding);
                } else {
                    convertedBody = stringValue.getBytes();
                }
                
                // Only the body is re-encoded while the header is copied byte for byte, so the
                // result is 15 plus the converted body length, which differs from the input length
                // when the charsets use different byte counts per character.
                result = new byte[header.length+convertedBody.length];
                    
                for(int i = 0; i < header.length; i++)
                {
                    result[i] = header[i];
                }
                
                for(int i = 0; i < convertedBody.length; i++)
                {
                    result[header.length+i] = convertedBody[i];
                }
            } catch (Exception exc) {
                // Errors are only logged, not rethrown; the target fields below are still written
                // with whatever values were reached.
                logger.error("ArcoInputODPOperator::evaluate error: "+
                        "headerLength: "+headerLength+
                        ", arcoEncoding: "+arcoEncoding+
                        ", localEncoding: "+localEncoding
                        ,
                        exc);
            }    
            ODPField targetBodyField = new BytesBasedODPField(result);
            fieldMap.put(bodyTargetFieldID, targetBodyField); // Put the Body to the field map
            
            ODPField targetServiceField = new StringBasedODPField(service);
            fieldMap.put(serviceTargetFieldID, targetServiceField); // Put the service to the field map
           
            if(logger.isDebugEnabled())
            {
                if(logger.isDebugEnabled())  
                {
                    StringBuffer logMsg =  new StringBuffer("ArcoInputODPOperator::evaluate: Service: '"+service+"'"+"\nInput:\n");
                    Dump dumpIn = new Dump(input, input.length);
                    logMsg.append(dumpIn.toString());

                    logMsg.append("\nOutput:\n");
                    Dump dumpOut = new Dump(result, result.length);
                    logMsg.append(dumpOut.toString());

                    logger.debug(logMsg);

                }
            }
        }
    }
    
    
}
