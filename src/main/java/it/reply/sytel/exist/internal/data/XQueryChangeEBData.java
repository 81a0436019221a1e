/*
 * Transforms an EBData by running one configured XQuery over it through an XQJ data source, and
 * returns a new EBData whose payload is the query's serialized output. init reads the data source
 * class and the query text from configuration and opens one connection. Each execute re-prepares
 * the expression when the environment holds a key not yet declared as a namespace prefix, binds
 * every external variable from the current EBData or from an environment entry, and serializes the
 * result. The connection and prepared expression are shared instance state, released by cleanUp.
 */
package it.reply.sytel.exist.internal.data;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.ConfigurationException;
import it.reply.sytel.exist.data.EBData;
import it.reply.sytel.exist.data.EBException;
import it.reply.sytel.exist.internal.EBInternalException;
import it.reply.sytel.exist.log.EAILogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.xquery.XQConnection;
import javax.xml.xquery.XQDataSource;
import javax.xml.xquery.XQException;
import javax.xml.xquery.XQItemType;
import javax.xml.xquery.XQPreparedExpression;
import javax.xml.xquery.XQResultSequence;
import javax.xml.xquery.XQStaticContext;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Runs a configured XQuery over an EBData and returns a new EBData whose payload is the serialized
 * result sequence.
 */
public class XQueryChangeEBData implements ChangeEBData {
	private static Logger logger = EAILogger.getLogger(XQueryChangeEBData.class);
	/**
	 * Set once by init; every (re)preparation compiles this same text.
	 */
	private String xqueryText = null;
	/**
	 * Kept after init but only used there to open the connection.
	 */
	XQDataSource xqDataSource = null;
	private XQConnection conn = null;
	/**
	 * Null until the first execute; initExpression replaces it and cleanUp closes it and sets it
	 * back to null.
	 */
	XQPreparedExpression preparedExpr = null;

	/**
	 * The connection is opened once here and reused by every execute(). The query is not prepared
	 * here; the first execute() prepares it.
	 */
	public void init(Configuration nodeConf) throws ConfigurationException{
		// ConfigurationException is rethrown as is; any other failure, such as a class that cannot
		// be loaded, is not an XQDataSource, or a connection that cannot be opened, is wrapped in
		// a new ConfigurationException.
		try {
			logger.debug("XQueryChangeEBData.init()...");
			String xqDataSourceClassName = nodeConf.get("@XQDataSourceClassName", null);
			if (xqDataSourceClassName==null){
				throw new ConfigurationException("@XQDataSourceClassName is mandatory for XQueryChangeEBData");
			}
			xqueryText = nodeConf.get("XQueryText/text()", null);
			if(xqueryText==null){
				throw new ConfigurationException("XQueryText element is mandatory for XQueryChangeEBData");
			}
			logger.debug("XQueryChangeEBData.init(): xqDataSourceClassName: "+xqDataSourceClassName+
					", original xqueryText:\n"+xqueryText);
			xqDataSource = (XQDataSource)Class.forName(xqDataSourceClassName).newInstance();
			// Closes any expression and connection left by an earlier init and sets preparedExpr
			// to null, so the next execute prepares against the new connection.
			cleanUp();
			conn = xqDataSource.getConnection();
		} catch (ConfigurationException cExc){
			throw cExc;
		} catch (Exception exc){
			throw new ConfigurationException("Error occurred initializing XQueryChangeEBData: "+exc.getMessage(), exc);
		}
	}
	

	public EBData execute(EBData data, HashMap environment) throws EBException {
		try {
			
			// Example: on the first call preparedExpr is null, so the query is prepared; later,
			// with environment {"req": ebA} and "req" not among the prefixes, it is prepared
			// again.
			if ( !verifyNameSpaces(environment) ) {
				initExpression(environment);
			}
			
			// Runs after any re-preparation, so the values are bound on the expression that is
			// about to run.
			resolveExternalVariables(data, environment);
			
			logger.debug("XQueryChangeEBData.execute(): Executing query...");
			XQResultSequence resultSeq = preparedExpr.executeQuery();
			// The result is built from the input and then gets the serialized bytes as its
			// payload.
			EBData resultEBData = new EBData(data);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The whole result sequence is written as one byte stream, with default serialization
			// properties.
			resultSeq.writeSequence(baos, null);
			resultSeq.close();
			baos.close();
			resultEBData.setData(baos.toByteArray());
			return resultEBData;
		} catch (Exception exc){
			// Every failure, including a missing environment entry or a rejected variable type,
			// reaches the caller as EBInternalException.
			throw new EBInternalException(exc.getMessage(), exc);
		}
	}

	
	private void resolveExternalVariables(EBData eb, HashMap environment) 
	throws XQException, EBInternalException, ParserConfigurationException, SAXException, IOException{
		// A variable with no namespace is bound to the current EBData. A prefixed one, such as
		// $key:DATA, resolves to URI "key", because initExpression declares every environment key
		// as both prefix and URI. That URI then selects environment.get(key).
		QName[] extVarsNames = preparedExpr.getAllExternalVariables();
        // Every external variable the query declares is bound here; one that cannot be bound fails
        // the whole execute.
        for ( QName qname : extVarsNames ) {
        	EBData referencedEBData = null;
        	if(logger.isDebugEnabled()){
        		logger.debug("ExternalVariable: "+qname+": "+qname.getLocalPart()+" - '"+qname.getPrefix()+"':'"+qname.getNamespaceURI()+"', type: '"+preparedExpr.getStaticVariableType(qname)+"'");
        	}
        	String uri = qname.getNamespaceURI();
        	if(uri==null || "".equals(uri)){
        		referencedEBData = eb;
        	} else {
        		// Example: $req:DATA has URI "req", so it reads environment.get("req"), which is
        		// cast to EBData.
        		referencedEBData = (EBData)environment.get(uri);
        		if (referencedEBData==null){
        			throw new EBInternalException("Variable '"+qname+"' in XQuery script refers to an EBData not present in service environment");
        		}
        	}
        	bindVariable(qname, referencedEBData);
        }
	}
	
	// item kinds and base types are compared as XQJ integer codes
	private void bindVariable(QName qname, EBData referencedEBData) 
	throws XQException, ParserConfigurationException, SAXException, IOException, EBInternalException{
    	// Local names are matched ignoring case: DATA, SYSTEM, SERVICE, ROUTING, TID, RETCODE, or
    	// anything starting with EXT_.
    	String localName = qname.getLocalPart();
    	XQItemType itemType = preparedExpr.getStaticVariableType(qname).getItemType();
    	int itemKind =  itemType.getItemKind();
        if("DATA".equalsIgnoreCase(localName)){
        	// Two item kinds get the payload parsed into a DOM document; otherwise only one kind
        	// and base type pair is accepted, and it gets the raw payload bytes.
        	if(itemKind!=9 && itemKind!=4){ 
        		if(itemKind!=1  ||  itemType.getBaseType()!=26){
        			throw new EBInternalException("External variable '"+qname+"' can be only of types: 'document-node()', 'node()' or 'xs:hexBinary'; found: "+itemType);
        		} else {
        			preparedExpr.bindObject(qname, referencedEBData.getData(), null);
        		}
        	} else {
        		// The payload is parsed on every call; bytes that are not well-formed XML raise
        		// SAXException, which execute wraps.
        		Document doc = toDoc(referencedEBData.getData());
                preparedExpr.bindDocument(qname, new DOMSource(doc), null);
        	}
        } else if("SYSTEM".equalsIgnoreCase(localName)){
        	if(itemKind!=1  || itemType.getBaseType()!=29){
        		throw new EBInternalException("External variable '"+qname+"' can be only of type 'xs:string'; found: "+itemType);
        	} else {
        		preparedExpr.bindString(qname, referencedEBData.getSystem(), null);
        	}
        } else if("SERVICE".equalsIgnoreCase(localName)){
        	if(itemKind!=1  || itemType.getBaseType()!=29){
        		throw new EBInternalException("External variable '"+qname+"' can be only of type 'xs:string'; found: "+itemType);
        	} else {
        		preparedExpr.bindString(qname, referencedEBData.getService(), null);
        	}
        } else if("ROUTING".equalsIgnoreCase(localName)){
        	if(itemKind!=1  || itemType.getBaseType()!=29){
        		throw new EBInternalException("External variable '"+qname+"' can be only of type 'xs:string'; found: "+itemType);
        	} else {
        		preparedExpr.bindString(qname, referencedEBData.getRouting(), null);
        	}
        } else if("TID".equalsIgnoreCase(localName)){
        	if(itemKind!=1  || itemType.getBaseType()!=29){
        		throw new EBInternalException("External variable '"+qname+"' can be only of type 'xs:string'; found: "+itemType);
        	} else {
        		preparedExpr.bindString(qname, referencedEBData.getTID().toString(), null);
        	}
        } else if("RETCODE".equalsIgnoreCase(localName)){
        	if(itemKind!=1  || itemType.getBaseType()!=12){
        		throw new EBInternalException("External variable '"+qname+"' can be only of type 'xs:int'; found: "+itemType);
        	} else {
        		preparedExpr.bindInt(qname, referencedEBData.getApplicationRetCode(), null);
        	}
        } else if(localName.toUpperCase().startsWith("EXT_")){
        	// Example: "ext_orderId" matches because the test uppercases, and the remainder keeps
        	// its case, so the field looked up is "orderId".
        	String extName = localName.substring("EXT_".length());
        	String extValue = referencedEBData.getField(extName);
        	// The field's presence is checked before its type, so a missing field is reported even
        	// when the declared type is also wrong.
        	if(extValue==null){
        		throw new EBInternalException("External variable '"+qname+"' refers to an extended field '"+extName+"' which doesn't exist");
        	}
        	if(itemKind!=1  || itemType.getBaseType()!=29){
        		throw new EBInternalException("External variable '"+qname+"' can be only of type 'xs:string'; found: "+itemType);
        	} else {
        		preparedExpr.bindString(qname, extValue, null);
        	}
        } else {
        	// Any other local name is rejected, even though it was declared in the query.
        	throw new EBInternalException("Cant bind external variable '"+qname+"' using current environment");
        }
	}
	
	/**
	 * Namespaces must be on the connection's static context before prepareExpression, so the new
	 * expression sees them. The old expression is closed first, and errors from closing are
	 * ignored.
	 */
	private void initExpression(HashMap environment)
	throws XQException
	{
		// Each key is declared with itself as both prefix and URI, e.g. key "req" binds prefix req
		// to URI "req", which is what resolveExternalVariables relies on.
		XQStaticContext cntxt = conn.getStaticContext();
		Set<String> envKeySet = environment.keySet();
		for(String key: envKeySet){
			cntxt.declareNamespace(key, key);
			logger.debug("XQueryChangeEBData: added namespace: "+key+":"+key);
		}
		conn.setStaticContext(cntxt);
		if (preparedExpr != null){
			try{
				preparedExpr.close();
			} catch(Exception exc){
			}
		}
		logger.debug("(Re)Initializing xquery prepared expression...");
		// Compiled against the context just set on the connection, so prefixed variables in the
		// query resolve to the environment keys.
		preparedExpr = conn.prepareExpression(xqueryText);
	}
	
	/**
	 * True only if every environment key is already a prefix of the current expression. Extra
	 * prefixes do not force re-preparation.
	 */
	private boolean verifyNameSpaces(HashMap environment)
	throws XQException
	{
		// No expression yet, on the first call or after cleanUp, so false forces preparation.
		if (preparedExpr == null){ return false; }
		List prefixesList = Arrays.asList(preparedExpr.getStaticContext().getNamespacePrefixes());
		Set envKeySet = environment.keySet();
		// Example: prefixes [xml, req] with keys {req} gives true; keys {req, resp} gives false.
		// An empty environment always gives true.
		return prefixesList.containsAll(envKeySet);
	}
	
	/**
	 * Each reference is set to null even when close throws, so calling this again does nothing.
	 */
	public void cleanUp() {
		if (preparedExpr != null){
			try{
				preparedExpr.close();
			} catch(Exception exc){
				logger.debug("XQueryChangeEBData.cleanUp(): error closing prepared expression: "+exc.getMessage());
			}
			preparedExpr = null;
		}
		if (conn != null){
			try{
				conn.close();
			} catch(Exception exc){
				logger.debug("XQueryChangeEBData.cleanUp(): error closing connection: "+exc.getMessage());
			}
			conn = null;
		}
	}
	
	/**
	 * Namespace awareness is needed so that prefixed paths in the query match the document.
	 * External entities and XInclude are not resolved, so parsing reads only the given bytes.
	 */
	private static Document toDoc(byte[] bytes) throws ParserConfigurationException, SAXException, IOException{
		// A new factory is built on each call, so no parser state is shared between executions.
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setXIncludeAware(false);
		dbf.setExpandEntityReferences(false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		InputStream bais = new ByteArrayInputStream(bytes);
		return db.parse(bais);
	 }
	
	/**
	 * Prints one empty line and uses none of the class's logic.
	 */
	public static void main(String args[]) throws Exception {
		System.out.println("");
	 }

}
