/*
 * Extracts values from an XML document held in one field and stores each one as its own field.
 * init reads the source field ID, optional NameSpace prefixes and a list of XPathElaboration
 * rules, each compiled with those prefixes and naming a target field. evaluate converts the source
 * field to a DOM node once and runs the rules against it in configuration order. An element match
 * is stored as a DOM-based field, any other node as its string value, a non-node result as its
 * toString text, and no match as an empty string.
 */
package it.reply.sytel.exist.data.providers;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.InitializationException;
import it.reply.sytel.exist.log.EAILogger;
import it.reply.sytel.exist.util.xpath.search.XPathAPI;

import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;
import org.jaxen.JaxenException;
import org.jaxen.dom.DOMXPath;
import org.w3c.dom.Node;

/**
 * Example:
 * 
 * <p>
 * <code><pre>&lt;XPathODPOperator source-field-id="input-document"&gt;
 *   &lt;NameSpace prefix="in" uri="schemas.example/input-doc.xsd" /&gt;
 *   &lt;XPathElaboration xpath="/*[local-name()='Task']/*[local-name()='Params']/*[local-name()='Time']/text()" target-field-id="SOURCE-TIMESTAMP" /&gt;
 * &lt;/XPathODPOperator&gt;</pre></code>
 * </p>
 */
public class XPathODPOperator implements ODPOperator
{
    private static Logger logger = EAILogger.getLogger( XPathODPOperator.class );

    /**
     * Every rule is evaluated against the document from this one field.
     */
    private String        sourceFieldID;

    /**
     * One extraction rule: the compiled XPath and the field ID its result is written to.
     */
    private class XPathConfig
    {
        public DOMXPath xPath;
        public String   targetFieldID;
        public String   nodeType;

        /**
         * Namespace prefixes are bound at construction, so they must be known before the rule is
         * built; an invalid expression throws JaxenException and init fails.
         */
        XPathConfig( String xp, String tfi, String nt, Vector namespaces ) throws TransformerException, JaxenException
        {
            xPath = new DOMXPath( xp );
            if( namespaces != null )
            {
                Iterator iter = namespaces.iterator();
                while( iter.hasNext() )
                {
                    Namespace namespace = (Namespace) iter.next();
                    xPath.addNamespace( namespace.prefix, namespace.uri );
                    if( logger.isDebugEnabled() )
                    {
                        logger.debug( "XXXXX " + namespace.prefix + " --> "
                                + xPath.getNamespaceContext().translateNamespacePrefixToUri( namespace.prefix ) );
                    }
                }
            }
            if( logger.isDebugEnabled() )
            {
                logger.debug( "XXXXX XPathODPOperator::XPath: " + xPath.debug() );
            }
            targetFieldID = tfi;
            nodeType = nt;
        }
    }
    private Vector xpathConfigPtrVector = new Vector();

    /**
     * Null when no NameSpace children exist; rules are then built with no prefix bindings.
     */
    private Vector namespaces;

    public void init( Configuration configNode ) throws InitializationException
    {
        if( logger.isDebugEnabled() )
        {
            logger.debug( "XPathODPOperator::init" );
        }
        try
        {
            sourceFieldID = configNode.get( "@source-field-id" );

            // Namespaces are gathered before the rules, since each XPathConfig binds the prefixes
            // it is given when constructed.
            Configuration[] nsNodes = configNode.getSubConfigurations( "./NameSpace" );
            if( nsNodes != null )
            {
                namespaces = new Vector();
                for( int i = 0; i < nsNodes.length; ++i )
                {
                    Configuration ns = nsNodes[i];
                    String prefix = ns.get( "@prefix" );
                    String uri = ns.get( "@uri" );

                    namespaces.add( new Namespace( prefix, uri ) );
                    if( logger.isDebugEnabled() )
                    {
                        logger.debug( "XPathODPOperator::init Added namespace resolution '" + prefix + "' --> '" + uri
                                + "'" );
                    }
                }
            }

            Configuration[] elaborations = configNode.getSubConfigurations( "./XPathElaboration" );
            if( elaborations != null )
            {
                for( int i = 0; i < elaborations.length; ++i )
                {
                    Configuration elaborationNode = elaborations[i];
                    String xPath = elaborationNode.get( "@xpath" );
                    String targetFieldID = elaborationNode.get( "@target-field-id" );
                    // Defaults to "STRING" and is upper-cased, so "element" and "ELEMENT" are
                    // stored alike.
                    String nodeType = elaborationNode.get( "@node-type", "STRING" );
                    nodeType = nodeType.toUpperCase();
                    XPathConfig xpathConfig = new XPathConfig( xPath, targetFieldID, nodeType, namespaces );
                    xpathConfigPtrVector.add( xpathConfig );
                    if( logger.isDebugEnabled() )
                    {
                        logger.debug( "XPathODPOperator::init Added xpath '" + xPath
                                + "' and target-field-id: '" + targetFieldID + "'" );
                    }
                }
            }
        }
        catch( Exception exc )
        {
            logger.error( "Can't initialize XPathODPOperator", exc );
            // Any configuration or XPath compile error reaches the caller as one
            // InitializationException.
            throw new InitializationException( "Can't initialize XPathODPOperator", exc );
        }
    }

    /**
     * @see it.reply.sytel.exist.data.providers.ODPOperator#evaluate(java.util.Map)
     */
    @Override
    public void evaluate( Map fieldMap )
    {
        // A single try covers all rules: an exception in one rule stops the rules after it, while
        // targets already written in this call stay in the map.
        try
        {
            Object obj = fieldMap.get( sourceFieldID );

            // If the source field is missing, no target is written or cleared.
            if( obj != null )
            {
                ODPField odpField = (ODPField) obj;
                // Converted once and shared by all rules.
                Node doc = odpField.asXMLDoc();

                Iterator xpathConfigIter = xpathConfigPtrVector.iterator();
                while( xpathConfigIter.hasNext() )
                {
                    XPathConfig xpathConfig = (XPathConfig) xpathConfigIter.next();
                    // selectSingleObject keeps non-node results such as strings or numbers instead
                    // of turning them into null.
                    Object subNode = XMLUtils.selectSingleObject( doc, xpathConfig.xPath );
                    if( subNode == null )
                    {
                        // A miss still writes an empty string, so a value from an earlier call is
                        // overwritten and the target key is present even when the XPath finds
                        // nothing.
                        ODPField targetField = new StringBasedODPField( "" );
                        fieldMap.put( xpathConfig.targetFieldID, targetField );
                        if( logger.isDebugEnabled() )
                        {
                            logger.debug( "XPathODPOperator::evaluate: xpath '" + xpathConfig.xPath + "' applied to '"
                                    + odpField.asString() + "' returned NULL" );
                        }
                    }
                    else if( subNode instanceof Node )
                    {
                        Node subNodeNode = (Node) subNode;
                        // An element keeps its structure as a DOM-based field, so later operators
                        // can work on it as XML.
                        if( subNodeNode.getNodeType() == Node.ELEMENT_NODE )
                        {
                            if( logger.isDebugEnabled() )
                            {
                                logger.debug( "XXX " + subNodeNode.getNamespaceURI() );
                            }
                            ODPField targetField = new DomBasedODPField( subNodeNode );
                            fieldMap.put( xpathConfig.targetFieldID, targetField );
                            if( logger.isDebugEnabled() )
                            {
                                logger.debug( "XPathODPOperator::evaluate: xpath '" + xpathConfig.xPath
                                        + "' applied to '" + odpField.asString() + "' --> '"
                                        + targetField.asString() + "'" );
                            }
                        }
                        else
                        {
                            // Text, attribute and other non-element nodes are reduced to their
                            // value; with the example rule ending in text(), the Time element's
                            // text becomes SOURCE-TIMESTAMP.
                            String value = XPathAPI.getNodeValue( subNodeNode );
                            ODPField targetField = new StringBasedODPField( value );
                            fieldMap.put( xpathConfig.targetFieldID, targetField );
                            if( logger.isDebugEnabled() )
                            {
                                logger.debug( "XPathODPOperator::evaluate: xpath '" + xpathConfig.xPath
                                        + "' applied to '" + odpField.asString() + "' --> '" + value + "'" );
                            }
                        }
                    }
                    else
                    {
                        // Results of XPath functions land here; a numeric result held as a Double
                        // prints through Double.toString, so a count of 3 is stored as "3.0".
                        String value = subNode.toString();
                        ODPField targetField = new StringBasedODPField( value );
                        fieldMap.put( xpathConfig.targetFieldID, targetField );
                        if( logger.isDebugEnabled() )
                        {
                            logger.debug( "XPathODPOperator::evaluate: xpath '" + xpathConfig.xPath
                                    + "' applied to '" + odpField.asString() + "' --> '"
                                    + targetField.asString() + "'" );
                        }
                    }
                }
            }
        }
        catch( Exception exc )
        {
            // Errors are only logged; the caller gets no exception.
            logger.error( "Xpath evaluation error", exc );
        }
    }
}
