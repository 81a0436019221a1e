package it.reply.sytel.exist.internal.condition;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.InitializationException;
import it.reply.sytel.exist.data.EBData;
import it.reply.sytel.exist.log.EAILogger;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

/**
 * Check EBDATA conditions as boolean x-path expressions. 
 * One namespace prefix can be declared against the xpath namespace context.
 * Variables are resolved by <code>EBEnvironmentVariableResolver</code>:
 * <code>&dollar;fieldName</code> reads a field of the current ebdata,
 * <code>&dollar;EXT#fld1</code> an extended field of the current ebdata and
 * <code>&dollar;ebdataName#EXT#fld1</code> an extended field of another
 * ebdata in the environment.
 */
public class XPathValidationCondition implements EBCondition  {

	/** Logger */
	private static Logger logger = EAILogger.getLogger( XPathValidationCondition.class );
	/** Condition property cached for error reporting */
	private String  condition = "";
	/** True if it should handle namespaces. Default value is <code>true</code>	 */
	private boolean namespaceAware = true;
	/** The x-path expression */
	private String xpath = "";
	/** The namespace uri */
	private String namespace = "";
	/** The namespace prefix */
	private String namespacePrefix = "";
	/** Flag for setting the throw exception*/
	private boolean throwException = false;

	/**
	 * Configure this condition.
	 *
	 * @param conf			configuration info
	 * @exception InitializationException when the condition is not well formed
	 */
	public void init( Configuration conf ) throws InitializationException {
		if ( conf == null ) {
			throw new InitializationException( "Configuration node is null in ValidationXMLCondition.init" );
		}
		// Set condition attribute
		this.condition = conf.get( "@condition", "" );
		logger.info( "Initializing xPath validation condition: [" + condition + "]" );
		// Set throw Exception flag
		this.throwException = conf.getBoolean( "@throw-exception", false );
		logger.debug( "throw exception: [" + throwException + "]" );
		// Set namespace uri attribute
		this.namespace = conf.get( "@namespace-uri", "" );
		logger.debug( "namespace URI: [" + this.namespace + "]" );
		// Set namespace prefix attribute
		this.namespacePrefix = conf.get( "@namespace-prefix", "" );
		logger.debug( "namespace prefix: [" + this.namespacePrefix + "]" );
		// Set namespace aware flag
		this.namespaceAware = conf.getBoolean( "@namespace-aware", true );
		logger.debug( "namespace aware: [" + this.namespaceAware + "]" );
		// Get xpath expression
		this.xpath = conf.get("XPathValidationExpression/text()","") ;
		logger.debug( "x-path: [" + this.xpath + "]" );
	}

	/**
	 * Evaluates the x-path expression against the data field of the current ebdata.
	 *
	 * @param dataName		is the current data identifier 
	 * @param environment	is the event environment
	 * @return boolean
	 * @exception EBConditionException raised if any error occur while checking for conditions met
	 */
	public boolean check( String dataName, HashMap environment ) throws EBConditionException {
		try {  
			logger.info( "Evaluating xpath: [" + xpath + "]" );
			// A missing entry or a non-EBData value gives false without raising, whatever
			// throwException says.
			Object obj = environment.get( dataName );

			// Check if the object exists
			if( obj == null ){
				return false;
			}else if( !( obj instanceof EBData ) ){
				// Return false for non-EBData objects
				return false;
			}

			// Unlike ValidationXMLCondition, empty data yields false here, through the final
			// return.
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

				// Install a namespace context
				SimpleNamespaceContext simpleNamespaceContext = new SimpleNamespaceContext();
				// Only the single configured prefix is bound, besides xml and xmlns.
				simpleNamespaceContext.addNamespace( namespacePrefix, namespace );

				// Create xPath objects
				XPathFactory factoryX = XPathFactory.newDefaultInstance();
				// A new resolver per call binds variables to this dataName and caches what it
				// resolves.
				XPath xPath = factoryX.newXPath();
				// Set the namespace context
				xPath.setNamespaceContext(simpleNamespaceContext);
				// Set the variable resolver
				xPath.setXPathVariableResolver( new EBEnvironmentVariableResolver( dataName, environment ) );

				// Compile the path expression
				XPathExpression xPathExpression = xPath.compile(xpath);
				// Evaluate the expression
				Boolean evalResult = ( Boolean ) xPathExpression.evaluate( document, XPathConstants.BOOLEAN );

				// XPath boolean conversion: a node-set is true when non-empty, a string when
				// non-empty, and a number when neither zero nor NaN. So /order/item is true if at
				// least one item exists.
				logger.info( "Result of evaluation : [" + evalResult + "]" );
				return evalResult.booleanValue();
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
			}
		}
		// Reached for empty data, and with throwException off for any parse, compile or evaluation
		// error.
		return false;
	}

	/** Release any resources allocated. */
	public void cleanUp() {}

	/**
	 * A simple namespace context which remembers prefix-uri mappings.
	 */
	public static class SimpleNamespaceContext implements NamespaceContext {
		/**
		 * A prefix maps to one URI, while a URI may collect several prefixes.
		 */
		private Map urisByPrefix;
		private Map prefixesByURI;

		public SimpleNamespaceContext() {
			urisByPrefix = new HashMap();
			prefixesByURI = new HashMap();

			// initially add the required xml and xmlns prefixes.
			addNamespace( XMLConstants.XML_NS_PREFIX, XMLConstants.XML_NS_URI );
			// xml and xmlns are bound up front because NamespaceContext requires fixed bindings
			// for them.
			addNamespace( XMLConstants.XMLNS_ATTRIBUTE, XMLConstants.XMLNS_ATTRIBUTE_NS_URI );
		}

		public synchronized void addNamespace( String prefix, String namespaceURI ) {
			urisByPrefix.put( prefix, namespaceURI );
			if ( prefixesByURI.containsKey( namespaceURI ) ) {
				( ( Set ) prefixesByURI.get( namespaceURI ) ).add(prefix);
			} else {
				Set set = new HashSet();
				set.add(prefix);
				prefixesByURI.put(namespaceURI, set);
			}
		}

		public String getNamespaceURI(String prefix) {
			if ( prefix == null ) throw new IllegalArgumentException( "Prefix cannot be null" );
			if ( urisByPrefix.containsKey( prefix ) ) {
				return (String) urisByPrefix.get( prefix );
			} else {
				// An unbound prefix resolves to the empty URI, meaning no namespace, instead of
				// null, as NamespaceContext specifies.
				return "";
			}
		}

		public String getPrefix(String namespaceURI) {
			// When several prefixes share a URI, the one returned depends on HashSet iteration
			// order.
			return (String) getPrefixes(namespaceURI).next();
		}

		public Iterator getPrefixes(String namespaceURI) {
			if ( namespaceURI == null ) {
				throw new IllegalArgumentException( "NamespaceURI cannot be null" );
			}
			if ( prefixesByURI.containsKey( namespaceURI ) ) {
				return ( (Set) prefixesByURI.get( namespaceURI ) ).iterator();
			} else {
				// An unknown URI yields an empty iterator rather than null.
				return Collections.EMPTY_SET.iterator();
			}
		}
	}
}
