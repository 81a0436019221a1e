/*
 * Wraps a Configuration to expose its DOM node and raw XPath results to extension functions, and
 * offers static helpers that build new configurations and reach the shared ConfigurationCache.
 * Instance methods delegate to the wrapped configuration, while getDocument and getNodeList adapt
 * the results to a document and to a list of DOM nodes. createConfiguration seeds each new
 * configuration with every prefix from ConfigurationNamespacesRegistry, which triggers that
 * registry's one-time load on first use.
 */
package it.reply.sytel.flowapp.configuration;

import it.reply.sytel.exist.config.ConfigurationException;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Helper class that gives access to the XPath API of a configuration,
 * for use by custom extension functions.
 */
public class PrivilegedConfigurationAccess {
    
    /**
     * Used as the file name when createConfiguration receives a null file.
     */
    public static final String DUMMY_FILE = "-";
    
    public PrivilegedConfigurationAccess(Configuration configuration) {
        this.configuration = configuration;
    }

    /**
     * The context node may be the document itself, whose owner document is null in DOM, so that
     * case is returned directly.
     */
    public Document getDocument() throws ConfigurationException {
        Node node = 
                configuration.getContextNode();
        Document document;
        if (node instanceof Document) {
            document = (Document)node;
        } else {
            document = node.getOwnerDocument();
        }
        return document;
    }
    
    public Node getContextNode() throws ConfigurationException {
        return configuration.getContextNode();
    }
    
    public Object getObject(String xpath) throws ConfigurationException {
        return configuration.getObject(xpath);
    }

    public Node getNode(String xpath) throws ConfigurationException {
        return configuration.getNode(xpath);
    }

    public List<?> getObjectList(String xpath) throws ConfigurationException {
        return configuration.getObjectList(xpath);
    }

    /**
     * Keeps only DOM nodes from the XPath result, dropping strings, numbers and booleans, and puts
     * them in a new list. For example, a result of two elements and one string yields the two
     * elements in their original order.
     */
    public List<Object> getNodeList(String xpath) throws ConfigurationException {
        List<?> list = getObjectList(xpath);
        List<Object> nodeList = new ArrayList<Object>();
        for (Object obj : list) {
            if (obj instanceof Node) {
                nodeList.add(obj);
            }
        }
        return nodeList;
    }
    
    /**
     * Each registry prefix is added to the new configuration, so XPath expressions evaluated on it
     * can use those prefixes.
     */
    public static Configuration createConfiguration(String file, Node node) 
        throws ConfigurationException {
        Configuration cfg = new Configuration((file==null) ? DUMMY_FILE : file, node);
        Set<String> prefixes = ConfigurationNamespacesRegistry.instance().getNSPrefixSet();
        for (String prefix : prefixes) {
            cfg.addNamespace(prefix, ConfigurationNamespacesRegistry.instance().getNS(prefix));
        }
        return cfg;
    }
    
    public static Configuration createConfiguration(Node node) 
        throws ConfigurationException {
        return createConfiguration(null, node);
    }
    
    /**
     * Delegates to Configuration.getObjectValue, which turns a single XPath result into its string
     * value.
     */
    public static String getNodeValue(Object node) {
        return Configuration.getObjectValue(node);
    }
    
    public static String getNodeValue(List<?> list) {
        return Configuration.getListValue(list);
    }
    
    public static Document getDocument(String file) 
        throws ConfigurationException {
        return ConfigurationCache.instance().getDocument(file);
    }
    
    public static boolean isCompositeConfiguration(
        Document document)
    {  
        return ConfigurationCache.isCompositeConfiguration(document);
    }
    
    public static Document readCompositeConfiguration(URL baseUrl, Document document)
            throws ConfigurationException
    {   
        return ConfigurationCache.instance().readCompositeConfiguration(baseUrl,document);
    }

    
    private Configuration configuration;
}
