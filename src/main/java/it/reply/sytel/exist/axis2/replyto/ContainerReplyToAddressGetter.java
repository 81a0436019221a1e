package it.reply.sytel.exist.axis2.replyto;

import it.reply.sytel.exist.config.Configurable;

import org.apache.axis2.context.MessageContext;

/**
 * Interface of a component able to extract a replyTo endpoint reference from a MessageContext object.
 * Implementation classes should be configurable from Configuration objects, to be plugged in the 
 * Factory software.  
 * 
 * @see it.reply.sytel.exist.axis2.out.EndPointReplyToStoreManager
 * @see ContainerReplyToGetter
 * 
 */
public interface ContainerReplyToAddressGetter extends Configurable {
	
    /**
     * Method extracting an end point reference information.
     * 
     * @param msgContext The current axis2 MessageContext object.
     * @return the a string representing the end point reference.
     * @throws ReplyToProtocolException in case of unrecoverable error.
     */
    public String getReplyToAddress(MessageContext msgContext) throws ReplyToProtocolException;
    
}
