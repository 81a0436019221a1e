/*
 * Reduces the varied results of a Jaxen XPath query to one value. extractNode and extractObject
 * walk the same cases: a Node is returned as is, a NodeList yields its first item, a Collection
 * has its first element reduced again, and null or an empty list yields null. They differ only for
 * other objects: extractNode gives null, while extractObject hands them back unchanged.
 * selectSingleNode and selectSingleObject run a compiled XPath against a node and pass the result
 * through the matching reducer.
 */
package it.reply.sytel.exist.data.providers;

import it.reply.sytel.exist.log.EAILogger;

import java.util.Collection;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.jaxen.JaxenException;
import org.jaxen.dom.DOMXPath;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLUtils
{
    private static Logger logger = EAILogger.getLogger( XMLUtils.class );

    
    /**
     * Returns null for anything it cannot turn into a DOM node, so callers must check for null
     * before using the result.
     */
    public static Node extractNode( Object obj )
    {
        if( obj == null )
        {
            if( logger.isDebugEnabled()  )
            {
                logger.debug("extractNode: Null object passed");
            }
            return null;
        }
        if( obj instanceof Node )
        {
            return (Node)obj;
        }
        if( obj instanceof NodeList )
        {
            NodeList nodeList = (NodeList)obj;
            if( nodeList.getLength() == 0 )
            {
                if( logger.isDebugEnabled()  )
                {
                    logger.debug("extractNode: Empty NodeList passed");
                }
                return null;
            }
            // Only the first item is used; later items are ignored.
            return (Node)nodeList.item( 0 ); 
        }
        if( obj instanceof Collection )
        {
            Collection collection = (Collection)obj;
            Iterator it = collection.iterator();
            if( it.hasNext() )
            {
                // Recurses on the first element only, so nested collections are unwrapped until a
                // node, a list or another object is reached.
                return extractNode( it.next() );
            }
            else
            {
                if( logger.isDebugEnabled()  )
                {
                    logger.debug("extractNode: Empty Collection passed");
                }
                return null;
            }
        }
        if( logger.isDebugEnabled()  )
        {
            logger.debug("extractNode: Unextected Object passed: " + obj.getClass().getName());
        }
        return null;
    }
  
    
    /**
     * Same unwrapping as extractNode, but keeps values that are not nodes, such as the string,
     * number or boolean results an XPath function can give, so callers can turn them into text.
     */
    public static Object extractObject( Object obj )
    {
        if( obj == null )
        {
            if( logger.isDebugEnabled()  )
            {
                logger.debug("extractObject: Null object passed");
            }
            return null;
        }
        if( obj instanceof Node )
        {
            return (Node)obj;
        }
        if( obj instanceof NodeList )
        {
            NodeList nodeList = (NodeList)obj;
            if( nodeList.getLength() == 0 )
            {
                if( logger.isDebugEnabled()  )
                {
                    logger.debug("extractObject: Empty NodeList passed");
                }
                return null;
            }
            return (Node)nodeList.item( 0 ); 
        }
        if( obj instanceof Collection )
        {
            Collection collection = (Collection)obj;
            Iterator it = collection.iterator();
            if( it.hasNext() )
            {
                return extractObject( it.next() );
            }
            else
            {
                if( logger.isDebugEnabled()  )
                {
                    logger.debug("extractObject: Empty Collection passed");
                }
                return null;
            }
        }
        if( logger.isDebugEnabled()  )
        {
            logger.debug("extractObject: Object passed: " + obj.getClass().getName() + " returning it as is");
        }
        // Any other object is returned unchanged rather than as null.
        return obj;
    }
    
    
    public static Node selectSingleNode( Node doc, DOMXPath xpath ) throws JaxenException
    {
        // A JaxenException raised while evaluating is passed on to the caller.
        Object nodeObj = xpath.selectSingleNode(doc );
        return extractNode( nodeObj );
    }
    
    
    /**
     * Used where the XPath may yield a plain value rather than a node.
     */
    public static Object selectSingleObject( Node doc, DOMXPath xpath ) throws JaxenException
    {
        Object nodeObj = xpath.selectSingleNode(doc );
        return extractObject( nodeObj );
    }
}
