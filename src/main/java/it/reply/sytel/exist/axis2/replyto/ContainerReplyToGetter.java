package it.reply.sytel.exist.axis2.replyto;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.ConfigurationException;
import it.reply.sytel.exist.config.CreationException;
import it.reply.sytel.exist.config.Factory;
import it.reply.sytel.exist.log.EAILogger;

import org.apache.axis2.context.MessageContext;
import org.apache.log4j.Logger;

/**
 * Composite class that extracts, from a MessageContext object, the ID of 
 * the request involved in the replyTo protocol. It is constructed aggregating
 * two components, one for extracting the ID and one for the EndPointReference, 
 * which can be determined separately.
 * 
 * @see it.reply.sytel.exist.axis2.out.EndPointReplyToStoreManager
 * 
 */
public class ContainerReplyToGetter {
	
    private static Logger logger = EAILogger.getLogger(ContainerReplyToGetter.class);
    
    private ContainerReplyToIDGetter idGetter = null;
    private ContainerReplyToAddressGetter addressGetter = null;
    
    /**
     * Constructor, loading the two components configuring them from a 
     * Configuration object.
     * 
     * @param config Configuration object, containing two sub-configuration objects for the idGetter and the addressGetter .
     * 				 
     */
	public ContainerReplyToGetter(Configuration config) throws ConfigurationException, CreationException {

    	// Both components are built by the same Factory. The configuration must hold one child
    	// typed replyToIDGetter and one typed replyToAddressGetter.
    	Factory factory = new Factory(logger);
    	
        Configuration idGetterConfig = config.getSubConfiguration("*[@type='replyToIDGetter']");
        if (logger.isDebugEnabled()) logger.debug("replyToIDGetter: " + idGetterConfig);
    	// The cast fails with a ClassCastException if the configured class does not implement the
    	// expected getter interface; the same applies to the address getter below.
    	this.idGetter = (ContainerReplyToIDGetter) factory.createObject(idGetterConfig);
    	
        Configuration addressGetterConfig = config.getSubConfiguration("*[@type='replyToAddressGetter']");
        if (logger.isDebugEnabled()) logger.debug("replyToAddressGetter: " + addressGetterConfig);
    	this.addressGetter = (ContainerReplyToAddressGetter) factory.createObject(addressGetterConfig);
	}

	/**
	 * Method invoking the two configured components, and creating the corresponding {@link ReplyToInfo}.
	 * A {@link ReplyToProtocolException} raised by one of the components is propagated unchanged,
	 * any other error is wrapped in a {@link ReplyToProtocolException}.
	 * 
	 * @param msgContext MessageContext object, from which to extract the replyTo coordinates.
	 * @return A ReplyToInfo object, representing the coordinates for replying to the protocol-specific initiating endpoint.
	 * @throws ReplyToProtocolException if the correlationId or the address can't be extracted.
	 */
	public ReplyToInfo getReplyTo(MessageContext msgContext) throws ReplyToProtocolException {
		// The ID is read before the address, so if the ID getter throws, the address getter is
		// never called.
		try {

			String id = this.idGetter.getReplyToID(msgContext);
			String Address = this.addressGetter.getReplyToAddress(msgContext);
			
			// ReplyToInfo rejects a null or empty id or address, which reaches the caller as a
			// ReplyToProtocolException.
			return new ReplyToInfo(id, Address);
			
		} catch (ReplyToProtocolException exc) {
			// This is rethrown as is to keep the component's own message. Only other exceptions,
			// such as a RuntimeException from a getter, get the generic wrapper below.
			throw exc;
		} catch (Exception exc) {
			throw new ReplyToProtocolException("Error reading WSAddressing ReplyTo fields: " + exc.getMessage(), exc);
		}
	}
	
}
