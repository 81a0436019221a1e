package it.reply.sytel.exist.axis2.replyto;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.InitializationException;
import it.reply.sytel.exist.data.EBData;
import it.reply.sytel.exist.log.EAILogger;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.impl.builder.StAXOMBuilder;
import org.apache.axiom.om.xpath.AXIOMXPath;
import org.apache.log4j.Logger;

/**
 * Generic XPath correlation coordinates extractor from an EBData object. 
 * 
 * @see DataSourceReplyToStoreManager
 * @see ReplyToStoreManager
 * 
 * 
 */
public class VMXPathReplyToGetter implements VMReplyToIDGetter {
	
	private static final String SYSTEM =  "SYSTEM";
	private static final String SERVICE =  "SERVICE";
	private static final String TID =  "TID";
	private static final String ROUTING =  "ROUTING";
	private static final String DATA =  "DATA";
	private static final String EXTENDED =  "EXTENDED";
	
    private static Logger logger = EAILogger.getLogger(VMXPathReplyToGetter.class);
    
    String field = null;
    String extField = null;
	AXIOMXPath xpath = null;
	
    /**
     * Method extracting a correlationID from an EBData object.
     * 
     * @param ebData The current {@link EBData} object to evaluate.
     * @return the correlationID, as a String object; if no XPath expression was configured,
     * 		return the EBData information corresponding to the configured field name: SYSTEM, SERVICE, TID, ROUTING, DATA, EXTENDED.
     * 		in this last case <code>ebData.getField(fieldname)</code> is used, and the ReplyToProtocolException should be propagated
     * 		so the application will use a default mechanism for retrieving correlation coordinates.
     * @throws ReplyToProtocolException in case of recoverable error. 
     * In this case, application code should use default correlation coordinates.
     */
	public String getReplyToID(EBData ebData) throws ReplyToProtocolException {
		
		XMLStreamReader parser = null;
		StAXOMBuilder builder = null;
		
		try {  
			
			String stringValue = null;
			byte[] bytesValue = null;
			
			// Any other field name leaves both values null. Without an XPath the result is then
			// null; with one, the StringReader fails and a ReplyToProtocolException is thrown.
			if (this.field.equals(SYSTEM)) {
				stringValue = ebData.getSystem();
			}
			else if (this.field.equals(SERVICE)) {
				stringValue = ebData.getService();
			}
			else if (this.field.equals(TID)) {
				stringValue = ebData.getTID().toString();
			}
			else if (this.field.equals(ROUTING)) {
				stringValue = ebData.getRouting();
			}
			else if (this.field.equals(EXTENDED)) {
				// extField was upper-cased in init, so the lookup always uses the upper-case name.
				stringValue = ebData.getField(this.extField);
			}
			else if (this.field.equals(DATA)) {
				bytesValue = ebData.getData();
			}
			
			
			// With an XPath, the selected value must be a well-formed XML document. DATA is parsed
			// as bytes, so the parser takes the encoding from the XML declaration, while string
			// fields are parsed as characters.
			if ( this.xpath != null ) {
				
				if (bytesValue != null) {
					InputStream is = new ByteArrayInputStream(bytesValue);
					parser = newInputFactory().createXMLStreamReader(is);
				}
				else {
					StringReader sr = new StringReader(stringValue);
					parser = newInputFactory().createXMLStreamReader(sr);
				}
				
				builder = new StAXOMBuilder(parser);
				
				// The expression is evaluated with the root element as the context node. Under
				// string() rules, no match yields an empty string.
				OMElement documentElement = builder.getDocumentElement();
				
				return this.xpath.stringValueOf(documentElement);
				
			}
			else { // xpath not configured for data: return String representation
				// The bytes are decoded with the platform default charset.
				if (bytesValue != null) return new String(bytesValue);
				else return stringValue;
			}
			
		}
		catch (Exception exc) {
			throw new ReplyToProtocolException("Error evaluating XPath for ReplyTo CorrelationID", exc);
		}
		finally {
			// Close failures are ignored, so they cannot replace the result or the exception of
			// the try block.
			try {
				if (builder != null) builder.close();
			}
			catch(Exception exc) {		
			}
			
			try {
				if (parser != null) parser.close();
			}
			catch(Exception exc) {		
			}
			
		}
	}
	
	// message content is untrusted: external entities are not resolved
	private static XMLInputFactory newInputFactory() {
		XMLInputFactory factory = XMLInputFactory.newInstance();
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		return factory;
	}
	
	public void init(Configuration config) throws InitializationException {
		try {  
			
			//dataField -> EBData field: one of SYSTEM, SERVICE, TID, ROUTING, DATA, EXTENDED
			this.field = config.get("@EBData-field", null);
			
			this.extField = config.get("@extended-field-name", null);
			
			if (this.field == null) throw new InitializationException("@EBData-field can't be null");
			
			// Upper-casing makes @EBData-field case-insensitive; for example, "tid" selects TID.
			this.field = this.field.toUpperCase();
			
			// Extended field names are upper-cased too, so "myField" is looked up as "MYFIELD".
			if (this.extField != null) this.extField = this.extField.toUpperCase();
			
			// EXTENDED needs a name to pass to getField, so it cannot be configured without one.
			if (this.field.equals(EXTENDED) && (this.extField==null)) throw new InitializationException ("@extended-field-name can't be null if field="+EXTENDED);
			
			String xp = config.get("@xpath", null);
			
			// Without @xpath, the raw field value itself is returned as the correlation ID.
			if (xp != null) {
		
				if ( logger.isDebugEnabled() ) logger.debug("xpath: '"+xp+"'");
				
				this.xpath = new AXIOMXPath(xp);
				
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
		}
		catch (InitializationException exc) {
			// This is rethrown unchanged so the specific configuration message is kept rather than
			// the generic one.
			throw exc;
		}
		catch (Exception exc) {
			throw new InitializationException("Error initializing XPathEnvelopeReplyToGetter", exc);
		}
	}
}
