package it.reply.sytel.exist.axis2.replyto;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.InitializationException;
import it.reply.sytel.exist.log.EAILogger;

import org.apache.axiom.om.xpath.AXIOMXPath;
import org.apache.axis2.context.MessageContext;
import org.apache.log4j.Logger;

/**
 * Axis2 specific ContainerReplyToIDGetter&ContainerReplyToAddressGetter implementation.
 * Extracting both the correlationID and the EndPointReference using an XPath expression
 * on the axis2 MessageContext (which wraps a SOAP document) .
 * 
 * @see ContainerWSAStandardReplyToGetter
 * @see ContainerReplyToGetter
 *  
 */
public class ContainerXPathEnvelopeReplyToGetter implements ContainerReplyToIDGetter, ContainerReplyToAddressGetter {

    private static Logger logger = EAILogger.getLogger(ContainerReplyToGetter.class);
    
	/**
	 * This is set only by init. Until init has run, both getters end in a NullPointerException,
	 * wrapped as ReplyToProtocolException.
	 */
	AXIOMXPath xpath = null;
	
    /**
     * Method extracting a replyTo correlationID.
     * 
     * @param msgContext The current axis2 MessageContext object.
     * @return the correlationID, as a String object
     * @throws ReplyToProtocolException in case of recoverable error. 
     * In this case, application code may use default correlation coordinates.
     */
	public String getReplyToID(MessageContext msgContext) throws ReplyToProtocolException {
		
		try {  
			// The expression is evaluated on the whole SOAP envelope, so it must start from the
			// Envelope element and use prefixes declared in init. Under XPath string() rules, a
			// node-set yields the text of its first node and no match yields an empty string,
			// which ReplyToInfo then rejects.
			return xpath.stringValueOf(msgContext.getEnvelope());
		}
		catch (Exception exc) {
			throw new ReplyToProtocolException("Error evaluating XPath for ReplyTo ID", exc);
		}
	}

    /**
     * Method extracting a replyTo endpoint reference.
     * 
     * @param msgContext The current axis2 MessageContext object.
     * @return the endpoint reference, as a String object
     * @throws ReplyToProtocolException in case of recoverable error. 
     * In this case, application code may use default correlation coordinates.
     */
	public String getReplyToAddress(MessageContext msgContext) throws ReplyToProtocolException {

		try { 
			return xpath.stringValueOf(msgContext.getEnvelope());
		}
		catch (Exception exc) {
			throw new ReplyToProtocolException("Error evaluating XPath for ReplyTo Address", exc);
		}
	}

	
	public void init(Configuration config) throws InitializationException {
		try {  
			String xp = config.get("@xpath");
			if ( logger.isDebugEnabled() ) logger.debug("xpath: '"+xp+"'");

			// A malformed expression makes the constructor throw; the catch below reports it as an
			// InitializationException.
			this.xpath = new AXIOMXPath(xp);
			
			// Each NameSpace child binds a prefix used in the expression to a URI. Namespaces are
			// registered here, before any evaluation takes place.
			Configuration[] nsNodes = config.getSubConfigurations("./NameSpace");
			if (nsNodes != null) {
				for (int i=0;i<nsNodes.length;i++) {
					Configuration ns = nsNodes[i];
					String prefix = ns.get("@prefix");
					String uri = ns.get("@uri");
					this.xpath.addNamespace(prefix, uri);
					if ( logger.isDebugEnabled() ) logger.debug("XPathEnvelopeReplyToGetter::init Added namespace resolution '"+prefix+"' --> '"+uri+"'");
				}	
			}
			
		}
		catch (Exception exc) {
			throw new InitializationException("Error initializing XPathEnvelopeReplyToGetter", exc);
		}
	}
}
