package it.reply.sytel.exist.axis2.replyto;

import it.reply.sytel.exist.config.Configurable;
import it.reply.sytel.exist.data.EBData;

/**
 * Interface of a component able to extract a replyTo ID from an EBData object.
 * Implementation classes should be configurable from Configuration objects, to be plugged in the 
 * Factory software.  
 * 
 * @see it.reply.sytel.exist.axis2.in.MessageReceiver
 * 
 */
public interface VMReplyToIDGetter extends Configurable {
	
    /**
     * Method extracting a correlation information.
     * 
     * @param ebData The {@link EBData} object representing the message content.
     * @return the correlation ID, as a String object.
     * @throws ReplyToProtocolException in case of recoverable error, maybe getting back to a default mechanism. 
     */
    public String getReplyToID(EBData ebData) throws ReplyToProtocolException;
    
}
