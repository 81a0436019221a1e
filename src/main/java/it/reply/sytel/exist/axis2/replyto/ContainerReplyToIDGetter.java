package it.reply.sytel.exist.axis2.replyto;

import it.reply.sytel.exist.config.Configurable;

import org.apache.axis2.context.MessageContext;

/**
 * Interface of a component able to extract a replyTo ID from a MessageContext object.
 * Implementation classes should be configurable from Configuration objects, to be plugged in the 
 * Factory software.  
 * 
 * @see it.reply.sytel.exist.axis2.out.EndPointReplyToStoreManager
 * @see ContainerReplyToGetter
 * 
 */
public interface ContainerReplyToIDGetter extends Configurable {
	
    /**
     * Method extracting a replyTo correlation-id information.
     * 
     * @param msgContext The current axis2 MessageContext object.
     * @return the correlation-id, as a String object
     * @throws ReplyToProtocolException in case of recoverable error. 
     * In this case, application code may use default correlation coordinates.
     */
    public String getReplyToID(MessageContext msgContext) throws ReplyToProtocolException;
    
}
