package it.reply.sytel.exist.internal.condition;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.InitializationException;
import it.reply.sytel.exist.data.EBData;
import it.reply.sytel.exist.log.EAILogger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.HashMap;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

/**
 * Simple XML validation condition.
 * Parses the data field with a jaxp DocumentBuilder and validates
 * it against a W3C XML schema.
 */
public class ValidationXMLCondition implements EBCondition {

	/** Logger */
	private static Logger logger = EAILogger.getLogger( ValidationXMLCondition.class );
	/** Condition property cached for error reporting */
	private String condition = "";
	/** Path of the schema file */
	private String schema_location = "";
	/** True if it should handle namespaces. Default value is <code>true</code>	 */
	private boolean namespaceAware = true;
	/** Flag for setting the throw exception*/
	private boolean throwException = false;

	/**
	 * Configure this condition.
	 *
	 * @param	conf			configuration info
	 * @exception	InitializationException when the condition is not well formed
	 */
	public void init( Configuration conf ) throws InitializationException {
		if ( conf == null ) {
			throw new InitializationException( "Configuration node is null in ValidationXMLCondition.init" );
		}
		// Set condition attribute
		condition = conf.get( "@condition", "" );
		logger.debug( "Initializing ValidationXMLCondition: " + condition );
		// Set schema location attribute
		this.schema_location = conf.get( "@schema-location", "" );
		logger.debug( "schema-location: " + this.schema_location );
		// Set namespace aware flag
		this.namespaceAware = conf.getBoolean( "@namespace-aware", true );
		logger.debug( "namespaceAware: " + this.namespaceAware );
		// Set throw Exception flag
		this.throwException = conf.getBoolean( "@throw-exception", false );
		logger.debug( "throw-exception: " + this.throwException );
	}

	/**
	 * Returns true if the data field is empty or valid against the schema.
	 *
	 * @param dataName		is the current data identifier 
	 * @param environment	is the event environment 
	 * @return <code>true</code> if conditions are met; <code>false</code> otherwise
	 * @exception EBConditionException raised if any error occur while checking for conditions met
	 */
	public boolean check( String dataName, HashMap environment ) throws EBConditionException {
		// Every failure below lands in the catch, so throwException alone decides the outcome.
		// This covers a parse error, a schema that cannot be loaded, a validation error and a null
		// data array.
		try {  
			// The schema file is read and compiled again on each call. schema_location is a file
			// path, so a relative one resolves against the working directory.
			logger.debug( "Validating xml with schema:  [" + schema_location + "]" );

			// A missing entry or a non-EBData value counts as not met. No exception is raised,
			// whatever throwException says.
			Object obj = environment.get( dataName );

			// Check if the object exists
			if( obj == null ){
				return false;
			}else if( !( obj instanceof EBData ) ){
				// Return false for non-EBData objects
				return false;
			}
			
			// Empty data skips parsing and validation and is treated as valid.
			EBData eBdata = (EBData)obj;
			// Check data content
			if( eBdata.getData().length > 0 ){

				// Obtain a document builder factory
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// Set the namespace-aware flag
				factory.setNamespaceAware( this.namespaceAware );
				// Do not resolve external entities
				factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
				factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
				// Obtain a document builder
				DocumentBuilder parser = factory.newDocumentBuilder();

				// Build a document
				Document document = parser.parse( new ByteArrayInputStream( eBdata.getData() ) );

				// Create a SchemaFactory that understands the W3C XML Schema language
				SchemaFactory schemaFactory = SchemaFactory.newInstance( XMLConstants.W3C_XML_SCHEMA_NS_URI );
				
				// Get the schema instance
				Source schemaFile = new StreamSource( new File( schema_location ) );
				// Make an instance of the schema
				Schema schema = schemaFactory.newSchema( schemaFile );
				// Create the validator
				Validator validator = schema.newValidator();
				// Validate the DOM tree
				validator.validate( new DOMSource( document ) );
			}else{
				logger.debug( "Empty EBData data field" );
			}
		}catch( Exception exc ){
			logger.error("Error occurred on ValidationXMLCondition.check()", exc);
			if( throwException ){
				throw new EBConditionException(
					"EBDATA_CONDITION_EXEC_ERROR",
					new String[][]{{"condition",condition},{"exception",exc+""}},
					exc
				);
			}else{
				// With throwException off, an error is reported only as false, the same as an
				// invalid document.
				return false;
			}
		}
		// Reached both for valid data and for empty data.
		return true;
	}

	/**
	 * Release any resources allocated.
	 * No resources to release.
	 */
	public void cleanUp(){}
}
