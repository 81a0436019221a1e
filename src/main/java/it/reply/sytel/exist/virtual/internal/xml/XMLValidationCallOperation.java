package it.reply.sytel.exist.virtual.internal.xml;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.data.EBData;
import it.reply.sytel.exist.data.EBException;
import it.reply.sytel.exist.internal.InternalEBData;
import it.reply.sytel.exist.log.EAILogger;
import it.reply.sytel.exist.util.xml.ErrHandler;
import it.reply.sytel.exist.virtual.CallOperation;
import it.reply.sytel.exist.virtual.EBVMCallException;
import it.reply.sytel.exist.virtual.EBVMConnectionException;
import it.reply.sytel.exist.virtual.EBVMInitializationException;
import it.reply.sytel.exist.virtual.EBVMInvalidDataException;
import it.reply.sytel.exist.virtual.OperationKey;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * A CallOperation that only validates the data of an EBData against XML Schema and passes the data
 * on unchanged.
 */
public class XMLValidationCallOperation  implements CallOperation {

	private static Logger logger = EAILogger.getLogger(XMLValidationCallOperation.class);
	
	protected OperationKey key = null;

	/**
	 * Policies for the default XSD: FORCE_DEFAULT always uses it, and NULL_XSD uses it only when
	 * the referenced schema is not found.
	 */
	public static final String FORCE_DEFAULT = "force-default";
	public static final String NULL_XSD = "null-xsd";
	
	private static final String JAXP_SCHEMA_LANGUAGE = "http://java.sun.com/xml/jaxp/properties/schemaLanguage";
	private static final String W3C_XML_SCHEMA = "http://www.w3.org/2001/XMLSchema";

	private DocumentBuilder docBuilderValidating;

	private static final String BASE_XSD_PATH = "xsd";
	
	/**
	 * Handles the initialization of the CallOperation.<br><br>
	 * 
	 * @param node					is a <code>Configuration</code> Object representing the CallOperation within the system's 
	 *								configuration
	 * @throws EBVMInitializationException
	 *								the configuration is invalid or the validating parser could not be created
	 */
	public void init(Configuration node) throws EBVMInitializationException {
		// Keeps a value for the error parameters if reading the name fails.
		String nodeName = "N/A";
		try {
		
			nodeName = node.getName();
			String xsdPolicy = null;
			
			String defaultXSD = node.get("@default-xsd");
			logger.debug("Default XSD: " + defaultXSD);
			
			// The policy is read and checked only when a default XSD is set. Otherwise it stays
			// null.
			if (defaultXSD != null) {
				xsdPolicy = node.get("@xsd-policy");
				logger.debug("XSD Policy: " + xsdPolicy);
				
				if (xsdPolicy == null)
					// If a default XSD is present, then a policy must be provided
					throw new EBVMInitializationException("EBCORE_VM_XMLVALID_INIT_ERROR", 
							new String[][] {{"node", nodeName}});
				else if (!xsdPolicy.equals(FORCE_DEFAULT) && !xsdPolicy.equals(NULL_XSD))
					// The supplied policy is not FORCE_DEFAULT and neither NULL_XSD
					throw new EBVMInitializationException("EBCORE_VM_XMLVALID_INIT_ERROR",
							new String[][] {{"node", nodeName}});
			}
			
			docBuilderValidating = getDocumentBuilder(defaultXSD, xsdPolicy);
			
		} catch (Exception e) {
			throw new EBVMInitializationException("EBCORE_VM_XMLVALID_INIT_ERROR", 
					new String[][] {{"node", nodeName}}, e);
		}
	}
		
	
	/**
	 * Validates the data of the EBData object.<br><br>
	 * 
	 * @param data					is the EBData object whose data must be validated.
	 * @return EBData				is the same EBData object passed in, unchanged.
	 * @throws EBVMConnectionException
	 *								declared by <code>CallOperation</code>
	 * @throws EBVMCallException
	 *								wraps any exception raised while validating the data
	 * @throws EBVMInvalidDataException
	 *								declared by <code>CallOperation</code>
	 */
	public EBData perform(EBData data) throws EBVMConnectionException, EBVMCallException,
		EBVMInvalidDataException {
				
		if (data == null)
			// no data was passed in
			return null;		
		
		try {
					
			// Validation works on a new EBData built from data, and data itself is returned, so
			// callers get back the object they passed in.
			EBData cloneData = new EBData(data);
			validateXML(cloneData);
			
			return data;
			
		} catch (Exception e) {
			// Any failure, whether parsing or validation, is reported with service, system and
			// tid. The message may be null.
			throw new EBVMCallException("EB_CALL_SERVICE_ERROR",
					new String[][] {{"service",
						data.getService()},
						{"system", data.getSystem()},
						{"tid", data.getTID().toString()},
						{"message", e.getMessage()}},
				e);
		}
		
	}
	
	/**
	 * Validates the public data of the InternalEBData object.<br><br>
	 * 
	 * @param data			is the InternalEBData object whose data must be validated.
	 * 
	 * @return InternalEBData
	 *						is the same InternalEBData object passed in.
	 * @throws EBVMConnectionException
	 *						declared by <code>CallOperation</code>
	 * @throws EBVMCallException
	 *						wraps any exception raised while validating or setting the data
	 * @throws EBVMInvalidDataException
	 *						declared by <code>CallOperation</code>
	 */
	public InternalEBData internalPerform(InternalEBData data)
			throws EBVMConnectionException, EBVMCallException,
			EBVMInvalidDataException {
		
		if (data == null)
			return null;
		
		// perform returns the same public data, so setting it back can only fail with EBException.
		EBData result = perform(data.getPublicEBData());
		
		try {
			data.setPublicEBData(result);
			return data;
		} catch (EBException exc) {
			throw new EBVMCallException("EB_CALL_SERVICE_ERROR",
					new String[][] {{"service",
						data.getService()},
						{"system", data.getSystem()},
						{"tid", data.getTID().toString()},
						{"message", exc.getMessage()}},
				exc);
		}
		
	}
	
	/**
	 * Nothing to release, because the builder lives as long as the operation.
	 */
	public void cleanUp() {		
	}
	
	
	
	public void destroy() {
	}	
	
	/**
	 * Sets the <code>OperationKey</code> object for this <code>CallOperation</code> object.
	 * <br><br>
	 * 
	 * @param key				is an OperationKey object that uniquely defines the operation
	 *							in EAI
	 */
	public void setKey(OperationKey key) {
		this.key = key;
	}
	
	/**
	 * Returns the service alias in the EBData specific to this operation. In the case of the 
	 * <code>XMLValidationCallOperation</code>, the service alias is equal to the service name.
	 * For example:
	 * <br><br>
	 * &lt;service_alias&gt;getProductList&lt;/service_alias&gt;
	 * 
	 * @param data		is an EBData object
	 * 
	 * @return String
	 *					returns the service name as: <code>data.getService()</code>. For example: getProductList 
	 */
	public String getServiceAlias(EBData data) {
		return data.getService();
	}
	
	
	/**
	 * Returns a <code>DocumentBuilder</code> object for use in parsing the service data.
	 * 
	 * @return DocumentBuilder
	 *					is the <code>DocumentBuilder</code> object that was created
	 * @param defaultXSD
	 *					is the default XSD that must be used to validate the data
	 * @param xsdPolicy
	 *					is the policy with which the XSD to be used to validate the data must be chosen 
	 */
	private DocumentBuilder getDocumentBuilder(String defaultXSD, String xsdPolicy) throws ParserConfigurationException
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		
		factory.setNamespaceAware(true);
		// Together with the schema language attribute below, validation runs against XML Schema
		// instead of a DTD.
		factory.setValidating(true);
		// do not resolve external entities of the validated data
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

		// Both attributes share one try, so if the first is rejected the schema location is never
		// set.
		try {
			factory.setAttribute(JAXP_SCHEMA_LANGUAGE, W3C_XML_SCHEMA);
			URL xsdURL = getXSDURL(defaultXSD);
			// This location applies only to elements in no namespace. When the resource is
			// missing, no location is forced.
			if (xsdURL != null)
				factory.setAttribute("http://apache.org/xml/properties/schema/external-noNamespaceSchemaLocation", 
						xsdURL.toString());
		} catch (IllegalArgumentException ex) {
			// happens when the parser does not support these attributes
		}

		
		factory.setIgnoringComments(true);
		// Whitespace is only recognized as ignorable while validating.
		factory.setIgnoringElementContentWhitespace(true);
		
		DocumentBuilder theDocBuilder = factory.newDocumentBuilder();		
		theDocBuilder.setErrorHandler(new ErrHandler());
		theDocBuilder.setEntityResolver(new EBXMLValidatorEntityResolver(defaultXSD, xsdPolicy));
		return theDocBuilder;
	}
	
	/**
	 * Returns the <code>java.net.URL</code> of the file name specified
	 * 
	 * @param defaultXSD
	 *					is the filename of the XSD that must be returned
	 *
	 * @return
	 *					a <code>java.net.URL</code> specified by the XSD filename, or null if not found
	 */
	private URL getXSDURL(String defaultXSD)
	{
		// class loader resource names always use '/' as separator
		URL url = XMLValidationCallOperation.class.getClassLoader().getResource(
				BASE_XSD_PATH + "/" + defaultXSD);
		return url;
	}
	
	
	private void validateXML(EBData data) throws IOException, SAXException  {
		
		ByteArrayInputStream bais = new ByteArrayInputStream(data.getData());
		InputSource xmlSource = new InputSource(bais);
		// Gives the document a base URI so relative schema locations in it can be resolved.
		xmlSource.setSystemId("eb://");
		
		// The parsed document is discarded, and only the exceptions matter.
		docBuilderValidating.parse(xmlSource);
	}

}
