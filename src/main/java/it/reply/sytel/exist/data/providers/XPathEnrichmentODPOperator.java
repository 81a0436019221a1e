/*
 * Inserts values from other fields into an XML document taken from one field, then stores the
 * modified document under a target field. init reads the source and target IDs, the NameSpace
 * prefix declarations and three lists of insertion rules, each compiled into an XPath bound to
 * those prefixes. evaluate converts the source field to a DOM node, then applies element rules
 * (XML subtrees), text rules (string values as text nodes) and attribute rules, in that order,
 * each at the first node its XPath selects. A failing rule is logged and skipped, and the
 * remaining rules still run.
 */
package it.reply.sytel.exist.data.providers;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.ConfigurationException;
import it.reply.sytel.exist.config.InitializationException;
import it.reply.sytel.exist.log.EAILogger;

import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.jaxen.JaxenException;
import org.jaxen.dom.DOMXPath;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class XPathEnrichmentODPOperator implements ODPOperator
{
    private static Logger logger = EAILogger.getLogger( XPathEnrichmentODPOperator.class );

    private String       sourceFieldID;
    private String       targetFieldID;
    private String       encoding;

    /**
     * One attribute rule: a compiled XPath picking the element to change, the attribute name to
     * set, and the ID of the field whose string value becomes the attribute value.
     */
    private class AttributeConfig
    {
        public DOMXPath xPath;
        public String   attributeName;
        public String   sourceFieldId;

        /**
         * Prefixes are added to the compiled XPath here, so any prefix used in xp must be in
         * namespaces when the rule is built; a null list adds no prefixes. Invalid XPath syntax
         * throws JaxenException, which makes init fail.
         */
        public AttributeConfig( String xp, String an, String sfi, Vector namespaces ) throws JaxenException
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
            attributeName = an;
            sourceFieldId = sfi;
        }

        @Override
        public String toString()
        {
            return "sourceFieldId: " + sourceFieldId + ", attributeName: " + attributeName + ", xPath: " + xPath;
        }
    }

    /**
     * One rule shared by Element and TextElement entries: the XPath target, the field supplying
     * the content, and whether the content replaces the selected node (true) or is appended as its
     * last child (false).
     */
    private class ElementConfig
    {
        public DOMXPath xPath;
        public String   sourceFieldId;
        boolean replace = false;

        public ElementConfig( String xp, String sfi, boolean repl, Vector namespaces ) throws JaxenException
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
            sourceFieldId = sfi;
            replace = repl;
        }
    }

    /**
     * Rule lists are filled once by init and only read by evaluate; the position in each list is
     * the order in which its rules are applied.
     */
    private Vector attributeConfigPtrVector = new Vector();
    private Vector elementConfigPtrVector = new Vector();
    private Vector textElementConfigPtrVector = new Vector();

    /**
     * Stays null when the configuration has no NameSpace children; init sets it before any rule is
     * built.
     */
    private Vector namespaces;

    /**
     * Adds one AttributeConfig per Attribute child, in configuration order; a bad XPath stops the
     * loop and the exception reaches init.
     */
    void initAttributes( Configuration configNode ) throws ConfigurationException, JaxenException
    {
        Configuration[] attributes = configNode.getSubConfigurations( "./Attribute" );
        if( attributes != null )
        {
            for( int i = 0; i < attributes.length; ++i )
            {
                Configuration attributeNode = attributes[i];
                String xpath = attributeNode.get( "@xpath" );
                String attributeName = attributeNode.get( "@attribute-name" );
                String sourceFieldId = attributeNode.get( "@source-field-id" );
                AttributeConfig attributeConfig = new AttributeConfig( xpath, attributeName, sourceFieldId, namespaces );
                attributeConfigPtrVector.add( attributeConfig );
                if( logger.isDebugEnabled() )
                {
                    logger.debug( "XPathEnrichmentODPOperator::initAttributes Added Attribute whith xpath '" + xpath
                            + "' and source-field-id: '" + sourceFieldId + "'" );
                }
            }
        }
    }

    /**
     * Element children without replace-node become append rules.
     */
    void initElements( Configuration configNode ) throws ConfigurationException, JaxenException
    {
        Configuration[] elements = configNode.getSubConfigurations( "./Element" );
        if( elements != null )
        {
            for( int i = 0; i < elements.length; ++i )
            {
                Configuration elementNode = elements[i];
                String xpath = elementNode.get( "@xpath" );
                String sourceFieldId = elementNode.get( "@source-field-id" );
                boolean replace = elementNode.getBoolean( "@replace-node", false );
                ElementConfig elementConfig = new ElementConfig( xpath, sourceFieldId, replace, namespaces );
                elementConfigPtrVector.add( elementConfig );
                if( logger.isDebugEnabled() )
                {
                    logger.debug( "XPathEnrichmentODPOperator::initElements Added Attribute whith xpath '" + xpath
                            + "' and source-field-id: '" + sourceFieldId + "'" );
                }
            }
        }
    }

    /**
     * Same parsing as initElements but for TextElement children, kept in a separate list so
     * evaluate inserts their values as text rather than as XML.
     */
    void initTexts( Configuration configNode ) throws ConfigurationException, JaxenException
    {
        Configuration[] elements = configNode.getSubConfigurations( "./TextElement" );
        if( elements != null )
        {
            for( int i = 0; i < elements.length; ++i )
            {
                Configuration elementNode = elements[i];
                String xpath = elementNode.get( "@xpath" );
                String sourceFieldId = elementNode.get( "@source-field-id" );
                boolean replace = elementNode.getBoolean( "@replace-node", false );
                ElementConfig elementConfig = new ElementConfig( xpath, sourceFieldId, replace, namespaces );
                textElementConfigPtrVector.add( elementConfig );
                if( logger.isDebugEnabled() )
                {
                    logger.debug( "XPathEnrichmentODPOperator::initTexts Added TextElement whith xpath '" + xpath
                            + "' and source-field-id: '" + sourceFieldId + "'" );
                }
            }
        }
    }

    public void init( Configuration configNode ) throws InitializationException
    {
        try
        {
            logger.debug( "XPathEnrichmentODPOperator::init" );
            sourceFieldID = configNode.get( "@source-field-id" );
            targetFieldID = configNode.get( "@target-field-id" );
            encoding = configNode.get( "@encoding", "ISO8859-1" );

            // NameSpace entries must be read before the rule lists, because each rule binds only
            // the prefixes known when it is constructed.
            Configuration[] nsNodes = configNode.getSubConfigurations( "./NameSpace" );
            if( nsNodes != null )
            {
                namespaces = new Vector( nsNodes.length );
                for( int i = 0; i < nsNodes.length; ++i )
                {
                    Configuration ns = nsNodes[i];
                    String prefix = ns.get( "@prefix" );
                    String uri = ns.get( "@uri" );
                    Namespace nsResol = new Namespace( prefix, uri );
                    namespaces.add( nsResol );
                    if( logger.isDebugEnabled() )
                    {
                        logger.debug( "XPathEnrichmentODPOperator::init Added namespace resolution '" + prefix + "' -> '" + uri + "'" );
                    }
                }
            }

            initAttributes( configNode );
            initElements( configNode );
            initTexts( configNode );       
        }
        catch( Exception exc )
        {
            logger.error( "Can't initialize XPathEnrichmentODPOperator", exc );
            // Any failure while reading the configuration or compiling an XPath surfaces as this
            // single InitializationException.
            throw new InitializationException( "Can't initialize XPathEnrichmentODPOperator", exc );
        }
    }

    @Override
    public void evaluate( Map fieldMap )
    {
        if( logger.isDebugEnabled() )
        {
            logger.debug( "XPathEnrichmentODPOperator::evaluate Start. sourceFieldID: '" + sourceFieldID + "'" );
        }
        // Without the source field nothing is written, so any value already under the target ID is
        // left as is.
        Object sourceFieldObj = fieldMap.get( sourceFieldID );
        if( sourceFieldObj != null )
        {
            ODPField sourceField = (ODPField) sourceFieldObj;
            Node doc = null;
            Document owner = null;
            try
            {
                doc = sourceField.asXMLDoc();
                // New nodes must be created by, or imported into, the document that owns doc; when
                // doc is itself a Document it serves as the owner, since DOM returns null from
                // getOwnerDocument for a Document node.
                owner = doc instanceof Document ? (Document) doc : doc.getOwnerDocument();
            }
            catch( Exception exc )
            {
                logger.error( "Cant convert field '" + sourceFieldID + "' to XML docoment", exc );
                // If conversion fails, no rule runs and the target field is not written.
                return;
            }

            // Element rules run first, then text rules, then attribute rules, so an attribute
            // rule's XPath can select an element that an element rule inserted in this same call.
            Iterator elemIterator = elementConfigPtrVector.iterator();
            while( elemIterator.hasNext() )
            {
                // Each rule has its own try, so one bad rule does not stop the others.
                try
                {
                    ElementConfig elementConfig = (ElementConfig) elemIterator.next();
                    // Rules whose source field is absent from the map are skipped without logging.
                    Object obj = fieldMap.get( elementConfig.sourceFieldId );
                    if( obj != null )
                    {
                        ODPField odpField = (ODPField) obj;
                        Node value = odpField.asXMLDoc();
                        if( value instanceof Document )
                        {
                            // A whole document is unwrapped to its root element, so that element is
                            // inserted instead of the document node.
                            value = ((Document)value).getDocumentElement();
                        }
                        if( logger.isDebugEnabled() )
                        {
                            logger.debug( "XPathEnrichmentODPOperator::evaluate Adding xpath '" + elementConfig + "'" );
                        }
                        // importNode makes a deep copy of the subtree that belongs to the owner
                        // document; a node from another document cannot be appended there
                        // directly.
                        Node importedNode = owner.importNode( value, true );
                        if( !elementConfig.replace )
                        {
                            // Uses the first match only; if the XPath matches nothing, parent is
                            // null and the resulting exception is caught and logged below.
                            Node parent = XMLUtils.selectSingleNode( doc, elementConfig.xPath );
                            parent.appendChild( importedNode );
                        }
                        else
                        {
                            Node node2Replace = XMLUtils.selectSingleNode( doc, elementConfig.xPath );
                            // Replacing goes through the parent of the selected node, which takes
                            // the new node's place among its siblings.
                            Node parent = node2Replace.getParentNode();
                            parent.replaceChild( importedNode , node2Replace );
                        }
                    }
                }
                catch( Exception exc )
                {
                    logger.error( "Error adding element node", exc );
                }
            }

            Iterator textIterator = textElementConfigPtrVector.iterator();
            while( textIterator.hasNext() )
            {
                try
                {
                    ElementConfig elementConfig = (ElementConfig) textIterator.next();
                    Object obj = fieldMap.get( elementConfig.sourceFieldId );
                    if( obj != null )
                    {
                        ODPField odpField = (ODPField) obj;
                        String value = odpField.asString();
                        if( logger.isDebugEnabled() )
                        {
                            logger.debug( "XPathEnrichmentODPOperator::evaluate Adding xpath '" + elementConfig.xPath + "'" );
                        }
                        // The string becomes a text node, so characters such as "<" are held as
                        // character data and not parsed as markup.
                        Text textNode = owner.createTextNode( value );
                        if( !elementConfig.replace )
                        {
                            Node parent = XMLUtils.selectSingleNode( doc, elementConfig.xPath );
                            parent.appendChild( textNode );
                        }
                        else
                        {
                            Node node2Replace = XMLUtils.selectSingleNode( doc, elementConfig.xPath );
                            Node parent = node2Replace.getParentNode();
                            parent.replaceChild( textNode, node2Replace );
                        }
                    }
                }
                catch( Exception exc )
                {
                    logger.error( "Error adding text node", exc );
                }
            }

            Iterator attrIterator = attributeConfigPtrVector.iterator();
            while( attrIterator.hasNext() )
            {
                try
                {
                    AttributeConfig attributeConfig = (AttributeConfig) attrIterator.next();
                    if( logger.isDebugEnabled() )
                    {
                        logger.debug( "XPathEnrichmentODPOperator::evaluate attributeConfig: " + attributeConfig );
                    }
                    Object obj = fieldMap.get( attributeConfig.sourceFieldId );
                    if( obj != null )
                    {
                        ODPField odpField = (ODPField) obj;
                        String value = odpField.asString();
                        if( logger.isDebugEnabled() )
                        {
                            logger.debug( "XPathEnrichmentODPOperator::evaluate Adding attribute '"
                                    + attributeConfig.attributeName + "' whith value '" + value + "' to  xpath '"
                                    + attributeConfig.xPath + "'" );
                        }
                        Attr attrNode = owner.createAttribute( attributeConfig.attributeName );
                        attrNode.setValue( value );
                        Node parent = XMLUtils.selectSingleNode( doc, attributeConfig.xPath );
                        // Only elements can carry attributes; setAttributeNode replaces any
                        // existing attribute of the same name on that element.
                        if( parent instanceof Element )
                        {
                            Element ParentElem = (Element) parent;
                            ParentElem.setAttributeNode( attrNode );
                        }
                        else
                        {
                            // If the XPath matched nothing, parent is null and this line throws;
                            // the catch below logs it.
                            logger.error( "Can't add an attribute to a node of type "
                                    + parent.getClass().getName() );
                        }
                    }
                }
                catch( Exception exc )
                {
                    logger.error( "Error adding attribute node", exc );
                }
            }

            // The target holds the same doc that was edited above, with every insertion that
            // succeeded applied.
            ODPField targetField = new DomBasedODPField( doc );
            fieldMap.put( targetFieldID, targetField );
        }
        else
        {
            logger.debug( "XPathEnrichmentODPOperator::evaluate Can't find field: '" + sourceFieldID + "' in map" );
        }
    }
}
