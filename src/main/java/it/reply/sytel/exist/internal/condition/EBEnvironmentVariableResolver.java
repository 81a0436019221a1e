package it.reply.sytel.exist.internal.condition;

import it.reply.sytel.exist.data.EBData;
import it.reply.sytel.exist.log.EAILogger;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathVariableResolver;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * This class implements the standard
 * <code>XPathVarableResolver</code> interface to provide support for
 * variables in x-path agains the EBData object.
 * Each resolved value is cached in the resolver under
 * the variable name.
 */
public class EBEnvironmentVariableResolver implements XPathVariableResolver {

	/** Logger */
	private static Logger logger = EAILogger.getLogger( EBEnvironmentVariableResolver.class );

	/**
	 * Regular expression for x-path variables, in the form
	 * ebdataName#EXT#extended_field or ebdataName#fieldName
	 */
	private String regExpForVar = "([a-zA-Z0-9]{1,})#{0,1}((EXT#[a-zA-Z0-9]{0,})|([a-zA-Z0-9]{0,}))";
	/**
	 * Regular expression for extended fields, in the form EXT#field_name
	 */
	private String regExpForExtFld = "(EXT)#([a-zA-Z0-9]{1,})";
	/** The ebdata event environment */
	private HashMap environment;
	/** The name of the ebdata in the environment */
	private String dataName;
	/** The already resolved variables */
	private HashMap variables;

	/** ebdata field names */
	private static final String system = "SYSTEM";
	private static final String service = "SERVICE";
	private static final String tid = "TID";
	private static final String applicationRetCode = "APPRETCODE";
	private static final String routing = "ROUTING";
	private static final String data = "DATA";

	/**
	 * Create a new resolver for event-based processing.
	 *
	 * @param dataName	the name for the current ebdata on the environment
	 * @param environment	the event-based environment
	 */
	public EBEnvironmentVariableResolver( String dataName, HashMap environment ){
		// The environment map is shared with the caller and only read here; resolved values are
		// cached in variables.
		this.environment = environment;
		this.dataName = dataName;
		this.variables = new HashMap();
	}

	/** 
	 * Returns the variable value from the environment.
	 * Depending on the variable name, finds the corresponding
	 * field from the ebdata.
	 *
	 * @param variableName		the variable name (QName)
	 * @return				the variable field
	 */
	public Object resolveVariable( QName variableName ){

		// A null variable name doesn't match the grammar
		if ( variableName == null || variableName.equals("")){
			throw new RuntimeException( "x-path variable [" + variableName + "] doesn't matches the grammar" );
		}

		logger.debug("Detected variable: [$" + variableName + "]");
		if( variables.containsKey( variableName ) ){
			return variables.get( variableName );
		}else{
			// Extract ebdataName and fieldName
			Pattern pattern = Pattern.compile( regExpForVar );
			// QName.toString gives only the local part for a name without a namespace. A
			// namespaced name prints as {uri}local, and the braces never match the grammar.
			Matcher matcher = pattern.matcher( variableName.toString() );
			// Check if variable matches the grammar
			if( matcher.matches() ){
				// Worked matches: TID gives group 1 TID and an empty group 2. EXT#fld1 gives EXT
				// and fld1. msg#EXT#fld1 gives msg and EXT#fld1. A trailing separator, as in TID#,
				// also leaves group 2 empty.
				String gr_1 = matcher.group(1);
				String gr_2 = matcher.group(2);
				if( gr_2 == null || gr_2.equals("") ){
					// Only a field name present, read from the current ebdata
					logger.debug("Checking variable [" + gr_1 + "] in current ebdata" );
					Object object = returnValue( dataName, gr_1, false );
					variables.put( variableName, object );
					return object;
				}else{
					pattern = Pattern.compile( regExpForExtFld );
					matcher = pattern.matcher( gr_2 );
					// At least one character must follow EXT#, so msg#EXT# falls through to the
					// error below.
					if( matcher.matches() ){
						String gr_3 = matcher.group(2);
						logger.debug("Checking extended fields for key [" + gr_3 + "] in ebdata [" + gr_1 + "]" );
						Object object = returnValue( gr_1, gr_3 , true );
						variables.put( variableName, object );
						return object;
					}else if( gr_1.equals("EXT") ){
						logger.debug("Checking extended fields for key [" + gr_2 + "] in current ebdata" );
						Object object = returnValue( dataName, gr_2 , true );
						variables.put( variableName, object );
						return object;
					}else if( !gr_2.startsWith("EXT#") ){
						logger.debug("Checking variable [" + gr_2 + "] in ebdata [" + gr_1 + "]" );
						Object object = returnValue( gr_1, gr_2, false );
						variables.put( variableName, object );
						return object;
					}else{
						throw new RuntimeException( "x-path variable [" + variableName + "] doesn't matches the grammar" );
					}
				}
			}else{
				throw new RuntimeException( "x-path variable [" + variableName + "] doesn't matches the grammar" );
			}
		}
	}

	/**
	 * Returns the value from the ebdata environment.
	 * In each case it provides to check if the ebdata field
	 * name is valid.
	 *
	 * @param ebDataId	ebdata id field
	 * @param variable	the field name
	 * @param isExtendedField	if true the variable is an extended field
	 * @return 	the ebdata field in the form of a
	 * restricted field or a XML document.
	 */
	public Object returnValue( String ebDataId, String variable, boolean isExtendedField ){
		// The environment must hold an EBData under ebDataId. A missing entry fails on the first
		// field access, and another type fails on this cast.
		EBData eBData = (EBData)environment.get( ebDataId );
		if( !isExtendedField ){
			// Field names match ignoring case, so $tid and $TID read the same field.
			if( variable.equalsIgnoreCase( system ) ){
				String object = eBData.getSystem();
				logger.debug("Object extracted: [" + object + "]");
				return object;
			}else if( variable.equalsIgnoreCase( service ) ){
				String object = eBData.getService();
				logger.debug("Object extracted: [" + object + "]");
				return object;
			}else if( variable.equalsIgnoreCase( tid ) ){
				Object object = eBData.getTID();
				logger.debug("Object extracted: [" + object.toString() + "]");
				return object;
			}else if( variable.equalsIgnoreCase( applicationRetCode ) ){
				Object object = eBData.getApplicationRetCode();
				logger.debug("Object extracted: [" + object.toString() + "]");
				return object;
			}else if( variable.equalsIgnoreCase( routing ) ){
				String object = eBData.getRouting();
				logger.debug("Object extracted: [" + object + "]");
				return object;
			}else if( variable.equalsIgnoreCase( data ) ){
				try { 
					// Any failure in this block makes the raw data bytes the result instead of a
					// DOM. That includes a parser that rejects the features below and data that is
					// not XML.
					DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
					domFactory.setNamespaceAware(true);
					// Do not resolve external entities
					domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					DocumentBuilder builder = domFactory.newDocumentBuilder();
					Document doc = builder.parse( new InputSource ( new ByteArrayInputStream( eBData.getData() ) ) );
					// Serialization runs only for debug logging. Its errors are logged and never
					// change the returned document.
					if( logger.isDebugEnabled() ) {
						try { 
								// Use a Transformer for output
								TransformerFactory transformerFactory = TransformerFactory.newInstance();
								Transformer transformer = transformerFactory.newTransformer();
								transformer.setOutputProperty("omit-xml-declaration", "no");
								transformer.setOutputProperty(OutputKeys.INDENT, "yes");
								StringWriter stringWriter = new StringWriter();
								StreamResult result = new StreamResult(stringWriter);
								DOMSource source = new DOMSource( doc );
								transformer.transform(source, result);
								logger.debug("XML extracted: [" + stringWriter.toString() + "]");
							} catch( Exception e ) { 
								logger.debug( "Error converting XML to string" );
							} 
					}
					return doc;
					
				}catch( Exception exc ) {
					logger.debug( "Data field is not XML" + exc );
					return eBData.getData();
				}
			}else{
				throw new RuntimeException( "x-path variable [" + variable + "] doesn't matches ebdata" );
			}
		}else{
			// Extended fields skip the name check above, and the key is passed on as is.
			return eBData.getField( variable );
		}
	}
}
