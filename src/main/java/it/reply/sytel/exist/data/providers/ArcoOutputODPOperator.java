/*
 * Reverses the Arco input conversion for the body: the bytes after a fixed-length header are
 * decoded with the local charset and re-encoded with the Arco charset, while the header passes
 * through unchanged. init must run first to load the header length, both encodings and the source
 * and target field IDs. evaluate then reads the source field from the shared field map and stores
 * the rebuilt bytes under the target ID. No service code is extracted.
 */
package it.reply.sytel.exist.data.providers;

import edu.emory.mathcs.backport.java.util.Arrays;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.InitializationException;
import it.reply.sytel.exist.log.EAILogger;
import it.reply.sytel.exist.util.bin.Dump;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This is an Arco-specific ODPOperator
 * It is similar to the ArcoInputODPOperator, but converts
 * the body from the local encoding to the Arco encoding
 * and doesn't return the service, but only the body.
 * It has one input and one output field.
 * The header-length property defines the size of the header,
 * which is copied unchanged.
 */
public class ArcoOutputODPOperator implements ODPOperator {
    
    private static Logger logger = EAILogger.getLogger(ArcoOutputODPOperator.class);
    
    /**
     * This many bytes at the start of the field are kept as they are; the default is 15.
     */
    private int headerLength;
    private String arcoEncoding;
    /**
     * When this is null, the body is decoded with the platform default charset; the Arco charset
     * defaults to IBM1047.
     */
    private String localEncoding;
    
    private String sourceFieldID;
    private String targetFieldID;
    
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
            targetFieldID = configNode.get("@target-field-id");
            sourceFieldID = configNode.get("@source-field-id");
        } catch(Exception exc) {
            logger.error("Can't initialize ArcoInputODPOperator", exc);
            throw new InitializationException("Can't initialize ArcoInputODPOperator", exc);
        }
        
        if(logger.isDebugEnabled()) {
            logger.debug("ArcoOutputODPOperator::init. headerLength: "+headerLength+", arcoEncoding: "+arcoEncoding+", localEncoding: "+localEncoding);
        }
        
    }
     
    /**
     * 
     * The main evaluate entry point - The body of the source field is converted
     * to the Arco encoding and written, after the header, to the target field.
     * 
     * @param fieldMap The field map
     */
    public void evaluate(Map fieldMap)
    {         
        
        // Nothing is written when the source field is absent.
        Object obj = fieldMap.get(sourceFieldID);  
        if(obj != null)  {
            ODPField odpField = (ODPField)obj;
            
            byte[] input = new byte[0];
            // This stays empty if any step in the try block fails, so the target then receives a
            // zero-length field.
            byte[] result = new byte[0];
            
            try {
                input = odpField.asBytes();    
                // With a 15-byte header and a 40-byte input, header gets bytes 0 to 14 and body
                // gets the other 25.
                byte[] header = Arrays.copyOfRange(input, 0, headerLength);
                byte[] body = Arrays.copyOfRange(input, headerLength , input.length);

                byte[] convertedBody = new byte[0];
                
                String stringValue;
                
                // Decoding to a String and then re-encoding lets the body change length, since a
                // character may take a different number of bytes in each charset.
                if (localEncoding != null) {
                    stringValue = new String(body, localEncoding);
                } else {
                    stringValue = new String(body);
                }
                
                
                if (arcoEncoding != null) {
                    convertedBody = stringValue.getBytes(arcoEncoding);
                } else {
                    convertedBody = stringValue.getBytes();
                }
                
                // The result length is the header length plus the re-encoded body length, for
                // example 15 + 25 when both charsets use one byte per character.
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
                // Failures are logged but not rethrown; the target field is still written.
                logger.error("ArcoOutputODPOperator::evaluate error: "+
                        "headerLength: "+headerLength+
                        ", arcoEncoding: "+arcoEncoding+
                        ", localEncoding: "+localEncoding
                        ,
                        exc);
            }    
            ODPField targetBodyField = new BytesBasedODPField(result);
            fieldMap.put(targetFieldID, targetBodyField);
           
            if(logger.isDebugEnabled())
            {
                if(logger.isDebugEnabled())  
                {
                    StringBuffer logMsg =  new StringBuffer("ArcoOutputODPOperator::evaluate:\nInput:\n");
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
