package it.reply.sytel.exist.config;

import it.reply.sytel.exist.configuration.Crypter;
import it.reply.sytel.exist.configuration.CrypterUtils;
import it.reply.sytel.exist.util.xpath.XPathFinder;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.jaxen.UnresolvableException;
import org.jaxen.dom.DOMXPath;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A class representing a view of a XML document optionally paired with auto-reloading.
 * 
 */
public class Configuration
{
    /** the context node */
    private Node contextNode;

    /** the document file */
    private String file;

    /** the list of sub-configurations */
    private Set subConfigurations = null;

    /** the number of sub-configurations instantiated over the object life */
    private int subConfigurationsCounter = 0;

    /** flag for closed configuration */
    private boolean closed = false;

    /** the XPath context holding functions, variables and namespaces */
    private ConfigurationXPathContext xpathContext;

    /** the Crypter */
    private Crypter crypter = null;

    /**
     * Constructs a Configuration pointing to the file root
     * @param file the name of the configuration file
     */
    public Configuration(String file)
    {
        this.file = file;
        // A null context node means the document is loaded lazily on first access and selection
        // starts at the root.
        this.contextNode = null;
        this.xpathContext = new ConfigurationXPathContext(null);
    }

    /**
     * Constructs a Configuration pointing to the given path
     * @param file the name of the file
     * @param xpath the initial xpath of the this configuration
     */
    public Configuration(String file, String xpath)
    throws ConfigurationException
    {
        this.file = file;
        // contextNode is still null here, so the XPath is resolved from the document root. The
        // constructor fails instead of leaving a configuration with no node.
        this.contextNode = getNode(xpath);
        if(this.contextNode == null)
        {
            throw new ConfigurationException(xpath + " does not return any node");
        }
        this.xpathContext = new ConfigurationXPathContext(null);
    }
    
    /**
     * Constructs a Configuration pointing to the given node
     * @param file the name of the file
     * @param node the initial node of this configuration
     */
    Configuration(String file, Node node)
    {
        this.file = file;
        this.contextNode = node;
        this.xpathContext = new ConfigurationXPathContext(null);
    }

    /**
     * Adds a configuration listener
     * @param listener the configuration listener
     */
    public void addConfigurationListener(ConfigurationListener listener)
    throws ConfigurationException
    {
        checkClosed();
        // Only the file name is passed, so the listener is tied to the file rather than to this
        // object's node.
        ConfigurationCache.instance().addConfigurationListener(listener, this.file);
    }

    /**
     * Adds a weak configuration listener
     * @param listener the configuration listener
     */
    public void addWeakConfigurationListener(ConfigurationListener listener)
    throws ConfigurationException
    {
        checkClosed();
        // Only the file name is passed, so the listener is tied to the file rather than to this
        // object's node.
        ConfigurationCache.instance().addWeakConfigurationListener(listener, this.file);
    }

    /**
     * Removes a configuration listener
     * @param listener the configuration listener
     */
    public void removeConfigurationListener(ConfigurationListener listener)
    throws ConfigurationException
    {
        checkClosed();
        ConfigurationCache.instance().removeConfigurationListener(listener, this.file);
    }

    /**
     * Forces the Configuration to reload the file
     */
    public void reload()
    throws ConfigurationException
    {
        checkClosed();
        // Reload is requested by file name, so it concerns the file rather than this object's
        // node.
        ConfigurationCache.instance().reload(this.file);
    }

    /**
     * Removes the Configuration from the cache
     */
    public void discard()
    throws ConfigurationException
    {
        checkClosed();
        // The cache entry is discarded by file name, so it concerns the file rather than this
        // object's node.
        ConfigurationCache.instance().discard(this.file);
    }

    /**
     * Checks if the Configuration is already loaded
     * @return true if the Configuration is loaded
     */
    public boolean isLoaded()
    throws ConfigurationException
    {
        checkClosed();
        return ConfigurationCache.instance().isLoaded(this.file);
    }

    /**
     * Returns true if this Configuration is closed.
     */
    public boolean isClosed()
    {
        return closed;
    }

    /**
     * Returns the <CODE>URL</CODE> of the configuration file.
     */
    public URL getURL()
    throws ConfigurationException
    {
        checkClosed();
        return ConfigurationCache.instance().getURL(this.file);
    }

    /**
     * Loads the Configuration if it is not already loaded
     */
    public void load()
    throws ConfigurationException
    {
        checkClosed();
        ConfigurationCache.instance().load(this.file);
    }

    /**
     * Gets the name of the document associated with this configuration
     * @return the document name
     */
    public String getFile()
    throws ConfigurationException
    {
        checkClosed();
        return this.file;
    }

    /**
     * Gets the name of the node this configuration points to
     * @return the element name
     */
    public String getName()
    throws ConfigurationException
    {
        // A configuration still at the root is positioned on the Document, whose DOM name is
        // "#document".
        Node contextNode = getContextNode();
        return contextNode.getNodeName();
    }

    /**
     * Returns the string corresponding to the given XPath.
     * @param xpath the xpath
     * @return the configuration value
     * @see #getObject(String)
     */
    public String get(String xpath)
    throws ConfigurationException
    {
        // All selected nodes are concatenated into one string, e.g. two elements "a" holding "x"
        // and "y" give "xy". An empty selection gives null, but an element with no text gives "",
        // not null.
        List list = getObjectList(xpath);
        if(list == null) return null;
        if(list.size() == 0) return null;
        return getListValue(list);
    }

    /**
     * Returns the string corresponding to the given XPath, or returns a default value if the latest is not found.
     * This method does not throw exceptions.
     * @param xpath the xpath
     * @param defaultValue the default value, returned if the xpath is not found.
     * @return the configuration value
     * @see #getObject(String)
     */
    public String get(String xpath, String defaultValue)
    {
        try
        {
            String ret = get(xpath);
            if(ret != null) return ret;
            return defaultValue;
        }
        catch(Exception exc)
        {
            // Every exception yields the default, so an unparsable value, a failed evaluation or a
            // closed configuration also returns the default, not only a missing path.
            return defaultValue;
        }
    }

    /**
     * Returns the integer corresponding to the given XPath.
     * If the XPath value is not a valid integer, an exception is thrown.
     * @param xpath the xpath
     * @return the configuration value
     * @see #getObject(String)
     */
    public int getInteger(String xpath)
    throws ConfigurationException
    {
        // When the path is missing, get() returns null and Integer.parseInt(null) throws
        // NumberFormatException rather than ConfigurationException.
        return Integer.parseInt(get(xpath));
    }

    /**
     * Returns the integer corresponding to the given XPath, or returns a default value if the latest is not found.
     * This method does not throw exceptions.
     * @param xpath the xpath
     * @param defaultValue the default value, returned if the xpath is not found.
     * @return the configuration value
     * @see #getObject(String)
     */
    public int getInteger(String xpath, int defaultValue)
    {
        try
        {
            String ret = get(xpath);
            if(ret == null) return defaultValue;
            // A value such as "12a" fails to parse and yields the default.
            return Integer.parseInt(ret);
        }
        catch(Exception exc)
        {
            return defaultValue;
        }
    }

    /**
     * Returns the boolean corresponding to the given XPath.
     * The value case is ignored.
     * <table border='1' cellpadding='2' cellspacing='0' width='100%'>
     * <tr><td><b>Result</b></td><td><b>Condition</b></td></tr>
     * <tr><td>true</td><td>'<CODE>true</CODE>', '<CODE>on</CODE>', '<CODE>yes</CODE>'</td></tr>
     * <tr><td>false</td><td>if anything else</td></tr>
     * </table>
     * @param xpath the xpath
     * @return the configuration value
     * @see #getObject(String)
     */
    public boolean getBoolean(String xpath)
    throws ConfigurationException
    {
        String str = get(xpath);
        // When the path is missing, toBoolean receives null and throws NullPointerException.
        return toBoolean(str);
    }

    /**
     * Returns the boolean corresponding to the given XPath, or returns a default value if the latest is not found.
     * This method does not throw exceptions.
     * The value case is ignored.
     * <table border='1' cellpadding='2' cellspacing='0' width='100%'>
     * <tr><td><b>Result</b></td><td><b>Condition</b></td></tr>
     * <tr><td>true</td><td>'<CODE>true</CODE>', '<CODE>on</CODE>', '<CODE>yes</CODE>'</td></tr>
     * <tr><td>false</td><td>if anything else</td></tr>
     * </table>
     * @param xpath the xpath
     * @param defaultValue the default value, returned if the xpath is not found.
     * @return the configuration value
     * @see #getObject(String)
     */
    public boolean getBoolean(String xpath, boolean defaultValue)
    {
        try
        {
            String ret = get(xpath);
            if(ret == null) return defaultValue;
            return toBoolean(ret);
        }
        catch(Exception exc)
        {
            return defaultValue;
        }
    }

    /**
     * Returns the long corresponding to the given XPath.
     * If the XPath value is not a valid long, an exception is thrown.
     * @param xpath the xpath
     * @return the configuration value
     * @see #getObject(String)
     */
    public long getLong(String xpath)
    throws ConfigurationException
    {
        // When the path is missing, Long.parseLong(null) throws NumberFormatException.
        return Long.parseLong(get(xpath));
    }

    /**
     * Returns the long corresponding to the given XPath, or returns a default value if the latest is not found.
     * This method does not throw exceptions.
     * @param xpath the xpath
     * @param defaultValue the default value, returned if the xpath is not found.
     * @return the configuration value
     * @see #getObject(String)
     */
    public long getLong(String xpath, long defaultValue)
    {
        try
        {
            String ret = get(xpath);
            if(ret == null) return defaultValue;
            return Long.parseLong(ret);
        }
        catch(Exception exc)
        {
            return defaultValue;
        }
    }

    /**
     * Returns the double corresponding to the given XPath.
     * If the XPath value is not a valid double, an exception is thrown.
     * @param xpath the xpath
     * @return the configuration value
     * @see #getObject(String)
     */
    public double getDouble(String xpath)
    throws ConfigurationException
    {
        // When the path is missing, Double.parseDouble(null) throws NullPointerException.
        return Double.parseDouble(get(xpath));
    }

    /**
     * Returns the double corresponding to the given XPath, or returns a default value if the latest is not found.
     * This method does not throw exceptions.
     * @param xpath the xpath
     * @param defaultValue the default value, returned if the xpath is not found.
     * @return the configuration value
     * @see #getObject(String)
     */
    public double getDouble(String xpath, double defaultValue)
    {
        try
        {
            String ret = get(xpath);
            if(ret == null) return defaultValue;
            return Double.parseDouble(ret);
        }
        catch(Exception exc)
        {
            return defaultValue;
        }
    }

    /**
     * Returns the float corresponding to the given XPath.
     * If the XPath value is not a valid float, an exception is thrown.
     * @param xpath the xpath
     * @return the configuration value
     * @see #getObject(String)
     */
    public float getFloat(String xpath)
    throws ConfigurationException
    {
        // When the path is missing, Float.parseFloat(null) throws NullPointerException.
        return Float.parseFloat(get(xpath));
    }

    /**
     * Returns the float corresponding to the given XPath, or returns a default value if the latest is not found.
     * This method does not throw exceptions.
     * @param xpath the xpath
     * @param defaultValue the default value, returned if the xpath is not found.
     * @return the configuration value
     * @see #getObject(String)
     */
    public float getFloat(String xpath, float defaultValue)
    {
        try
        {
            String ret = get(xpath);
            if(ret == null) return defaultValue;
            return Float.parseFloat(ret);
        }
        catch(Exception exc)
        {
            return defaultValue;
        }
    }

    /**
     * Checks if the XPath exists.
     * @param xpath the xpath
     * @return true if the node exists
     */
    public boolean exists(String xpath)
    throws ConfigurationException
    {
        // An element that is present but empty yields "", so this returns true for it.
        return get(xpath) != null;
    }

    /**
     * Returns an array of sub-configuration.
     * Each selected node is encapulated into a distinct Configuration object.
     * @param xpath the xpath
     * @return the array of SubConfiguration
     */
    public Configuration[] getSubConfigurations(String xpath)
    throws ConfigurationException
    {
        List list = getObjectList(xpath);
        int N = list.size();
        Configuration[] ret = new Configuration[N];
        Iterator it = list.iterator();
        for(int i = 0; i < N; i++)
        {
            Object obj = it.next();
            // A non-node entry aborts the call, but sub-configurations built for earlier entries
            // stay registered.
            if(!(obj instanceof Node))
            {
                throw new ConfigurationException("Invalid object type: " + obj.getClass().getName());
            }
            Node node = (Node) obj;
            ret[i] = new Configuration(this.file, node);
            addSubconfiguration(ret[i]);
        }
        return ret;
    }

    /**
     * Returns the first sub-configuration.
     * @param xpath the xpath
     * @return the SubConfiguration
     */
    public Configuration getSubConfiguration(String xpath)
    throws ConfigurationException
    {
        Node node = getNode(xpath);
        if(node != null)
        {
            Configuration ret = new Configuration(this.file, node);
            addSubconfiguration(ret);
            return ret;
        }
        else
        {
            return null;
        }
    }

    /**
     * Clones the current configuration
     * @return the cloned configuration
     * @see #moveTo(String)
     */
    public Configuration getSubConfiguration()
    throws ConfigurationException
    {
        // The copy shares the current node, or the null "not yet loaded" state. Moving either copy
        // later does not affect the other.
        Configuration ret = new Configuration(this.file, this.contextNode);
        addSubconfiguration(ret);
        return ret;
    }
    
    /**
     * Replace the current node with one selected by an XPath
     * @param xpath the new xpath
     */
    public void moveTo(String xpath)
    throws ConfigurationException
    {
        Node newNode = getNode(xpath);
        if(newNode == null)
        {
            throw new ConfigurationException("XPath does not select any node: " + xpath);
        }
        // Only this object moves. Existing sub-configurations keep their own nodes, and a failed
        // lookup leaves the current node unchanged.
        this.contextNode = newNode;
    }
    
    /**
     * Reset the current node to its parent
     */
    public void moveToParent()
    throws ConfigurationException
    {
        Node parent = this.contextNode.getParentNode();
        if(parent == null)
        {
            // The Document root, and attribute nodes, have no DOM parent, so moving up from them
            // fails.
            throw new ConfigurationException("No parent node");
        }
        this.contextNode = parent;
    }
    
    /**
     * Recursively closes this configuration to free all the resources
     */
    public void close()
    {
        if(closed) return;
        contextNode = null;
        file = null;
        xpathContext = null;
        // The flag is set before the sub-configurations are closed, and close() returns early when
        // it is already set, so closing twice has no effect. After close, every method that calls
        // checkClosed() throws.
        closed = true;
        // close sub-configurations
        if(subConfigurations != null)
        {
            Iterator it = subConfigurations.iterator();
            while(it.hasNext())
            {
                WeakReference reference = (WeakReference) it.next();
                Configuration subConfiguration = (Configuration) reference.get();
                // Only sub-configurations that are still reachable are closed; collected ones have
                // nothing left to release.
                if(subConfiguration != null) subConfiguration.close();
            }
        }
        subConfigurations = null;
    }
    
    /**
     * Builds the XPath pointing to the current node.
     * An empty string is returned if contextNode is null.
     */
    public String buildXPath()
    {
        if(contextNode != null)
        {
            // A configuration that has not been loaded yet, or is closed, has no node and yields
            // "".
            return XPathFinder.buildXPath(contextNode);
        }
        else
        {
            return "";
        }
    }

    /**
     * Returns the decrypted string corresponding to the given XPath.
     * @param xpath the xpath
     * @return the selected value
     */
    public String getDecrypted(String xpath)
    throws ConfigurationException
    {
        try
        {
            if(crypter == null)
            {
                // The crypter is created on first use and then reused. It is created before the
                // value is read, so a crypter failure surfaces even for a missing path.
                initCrypter();
            }
            String crypted = get(xpath);
            if(crypted == null)
            {
                return null;
            }
            return crypter.decrypt(crypted);
        }
        catch(ConfigurationException e)
        {
            // ConfigurationException passes through unchanged; anything else, including
            // CreationException and Errors, is wrapped.
            throw e;
        }
        catch(Throwable e)
        {
            throw new ConfigurationException("Error getting decrypted value", e);
        }
    }

    /**
     * Returns the decrypted string corresponding to the given XPath, or returns a default value
     * if the latter is not found.
     * @param xpath the xpath
     * @param defaultValue the default value, returned if the xpath is not found.
     * @return the selected value
     */
    public String getDecrypted(String xpath, String defaultValue)
    throws ConfigurationException
    {
        // The XPath is evaluated twice, once here and once in getDecrypted(). An empty element
        // exists, so decryption of "" is attempted.
        if(!exists(xpath)) return defaultValue;
        return getDecrypted(xpath);
    }

    /**
     * Register a function
     * @param namespace the function namespace
     * @param name the function name
     * @param function the <CODE>Function</CODE> object
     */
    public void addFunction(String namespace, String name, ConfigurationFunction function)
    throws ConfigurationException
    {
        checkClosed();
        // An empty namespace is treated the same as no namespace.
        if("".equals(namespace)) namespace = null;
        xpathContext.addFunction(namespace, name, function);
    }

    /**
     * Register a namespace
     * @param prefix the namespace prefix
     * @param namespace the namespace URI
     */
    public void addNamespace(String prefix, String namespace)
    throws ConfigurationException
    {
        checkClosed();
        xpathContext.addNamespace(prefix, namespace);
    }
    
    /**
     * Sets a variable to a certain value
     * @param namespace the variable namespace
     * @param name the variable name
     * @param value the variable value
     */
    public void setVariable(String namespace, String name, Object value)
    throws ConfigurationException
    {
        checkClosed();
        // An empty namespace is treated the same as no namespace.
        if("".equals(namespace)) namespace = null;
        xpathContext.setVariable(namespace, name, value);
    }

    /**
     * Sets a variable by getting a value with an xpath
     * @param namespace the variable namespace
     * @param name the variable name
     * @param xpath the selector of the value
     */
    public void calculateVariable(String namespace, String name, String xpath)
    throws ConfigurationException
    {
        // The variable holds the raw selected list, not its string value. The list is taken from
        // the current node at call time and is not recomputed later.
        List value = getObjectList(xpath);
        setVariable(namespace, name, value);
    }
    
    /**
     * Gets the number of active sub-configuration
     * @return the number of still instantiated sub-configurations
     */
    public int getActiveSubConfigurationsNumber()
    {
        // Counts registered references, which may include sub-configurations collected since the
        // last purge.
        return subConfigurations == null ? 0 : subConfigurations.size();
    }
    
    /**
     * Returns the number of sub-configurations created over the object's life.
     * The result includes active and discarded configurations.
     * @return the number of created sub-configurations
     */
    public int getCreatedSubConfigurationsNumber()
    {
        // Never decreases, and is also the counter that drives the purge every 15 creations.
        return this.subConfigurationsCounter;
    }
    
    /**
     * Returns the first object corresponding to the given XPath selector.
     * The selection is relative to the XPath given during instantiation.
     * That is:<br>
     * <CODE>
     * (getObject(xpath) == null) <=> (getObjectList(xpath).size() == 0)
     * </CODE>
     * <br>
     * Not found values are returned as a null reference (and the list size is zero).
     * @param xpath the xpath
     * @return the corresponding object
     */
    Object getObject(String xpath)
    throws ConfigurationException
    {
        List list = getObjectList(xpath);
        if(list.size() == 0)
        {
            return null;
        }
        else
        {
            return list.get(0);
        }
    }

    /** 
     * Returns the first selected node.
     * See <CODE>getObject(String)</CODE> for details
     * @param xpath the xpath
     * @return the corresponding node
     */
    Node getNode(String xpath)
    throws ConfigurationException
    {
        Object obj = getObject(xpath);
        if(obj == null)
        {
            return null;
        }
        // A selection that yields a non-node, such as a number, is rejected rather than returned.
        if(obj instanceof Node)
        {
            return (Node) obj;
        }
        else
        {
            throw new ConfigurationException(xpath + " does not return a node but a " + obj.getClass().getName());
        }
    }
    
    /**
     * Returns the current selecting node, loading the document if no node is set yet.<BR>
     * This node is needed for relative xpath like "./path/../element".
     * @return the selecting node (a Document if the xpath was selecting the root)
     */
    Node getContextNode()
    throws ConfigurationException
    {
        checkClosed();
        // The document is fetched from the shared cache only once, and that node is then kept as
        // the context.
        if(contextNode == null)
        {
            contextNode = ConfigurationCache.instance().getDocument(file);
        }
        return contextNode;
    }

    /**
     * Returns the parent of the current selecting node
     * @return the parent node
     */
    Node getParentNode()
    throws ConfigurationException
    {
        return getContextNode().getParentNode();
    }
    
    /**
     * Returns a list of objects corresponding to the selection criteria XPath.
     * The selection is relative to the XPath given during instantiation.
     * Not found node is returned as a NodeSet with size 0 (not as null).
     * @param xpath the xpath
     * @return the selected nodeset
     */
    List getObjectList(String xpath)
    throws ConfigurationException
    {
        // gets the context node, loading the document if needed
        Node contextNode = getContextNode();
        // lock the owning document
        Document document = contextNode instanceof Document ? (Document) contextNode : contextNode.getOwnerDocument();
        // The lock is taken on the owning document, so XPath evaluation is serialized across every
        // Configuration built on the same document, including sub-configurations. A Document node
        // has no owner document, so the root case has to be picked out before calling
        // getOwnerDocument().
        synchronized(document)
        {
            try
            {
                DOMXPath selector = new DOMXPath(xpath);
                selector.setFunctionContext(xpathContext);
                selector.setVariableContext(xpathContext);
                selector.setNamespaceContext(xpathContext);
                try
                {
                    // The current node is removed in the finally block, so it never outlives this
                    // evaluation, even when selection throws.
                    CurrentFunction.putCurrent(contextNode);
                    List ret = selector.selectNodes(contextNode);
                    // A null result is mapped to an empty list, so callers can rely on a non-null
                    // list.
                    return ret != null ? ret : Collections.EMPTY_LIST;
                }
                finally
                {
                    CurrentFunction.removeCurrent();
                }
            }
            catch(UnresolvableException exc)
            {
                // An unresolvable variable or function counts as "not found". get() then returns
                // null and the defaulted getters return their default instead of failing.
                return Collections.EMPTY_LIST;
            }
            catch(Throwable thr)
            {
                // Every other failure is wrapped with the file and the XPath, so the message
                // identifies both.
                throw new ConfigurationException("File: " + this.file + ", XPath: " + xpath, thr);
            }
        }
    }

    /**
     * Returns the value of the given object (a node, a list or any other object).
     * All the strings are retrieved recursively and concatenated.
     * @param object the object
     * @return the string
     */
    static String getObjectValue(Object object)
    {
        // A null object gives null, which getListValue and getNodeValue skip instead of appending.
        if(object == null) return null;
        if(object instanceof Node)
        {
            return getNodeValue((Node) object);
        }
        if(object instanceof List)
        {
            return getListValue((List) object);
        }
        else
        {
            return object.toString();
        }
    }

    /**
     * Returns the value of the corresponding node.
     * Child strings are retrieved recursively and concatenated.
     * @param node the node
     * @return the string
     */
    static String getNodeValue(Node node)
    {
        // An element's value is the concatenation of its descendants' values, e.g. an "a" element
        // holding "x" and a child holding "y" gives "xy". Comment children contribute too, since a
        // DOM comment's node value is its content.
        if(node instanceof Element)
        {
            StringBuffer buf = new StringBuffer();
            Node child = node.getFirstChild();
            while(child != null)
            {
                String val = getNodeValue(child);
                if(val != null) buf.append(val);
                child = child.getNextSibling();
            }
            return buf.toString();
        }
        else
        {
            // Text and attribute nodes give their own value. A Document gives null, which callers
            // skip.
            return node.getNodeValue();
        }
    }

    /**
     * Returns the value of the corresponding list of objects.
     * All the strings corresponding to each object are retrieved and concatenated.
     * @param list the List
     * @return the string
     */
    static String getListValue(List list)
    {
        StringBuffer buf = new StringBuffer();
        int n = list.size();
        Iterator it = list.iterator();
        for(int i = 0; i < n; i++)
        {
            String val = getObjectValue(it.next());
            if(val != null) buf.append(val);
        }
        return buf.toString();
    }

    /**
     * Adds a sub-configuration
     */
    private void addSubconfiguration(Configuration subConfiguration)
    {
        if(subConfigurations == null)
        {
            subConfigurations = new HashSet();
        }
        // Sub-configurations are held only through weak references, so a sub-configuration the
        // caller drops can be garbage collected without being closed.
        subConfigurations.add(new WeakReference(subConfiguration));
        // The sub-configuration's XPath context is chained to this one when it is registered.
        subConfiguration.xpathContext.setParent(this.xpathContext);
        
        subConfigurationsCounter++;
        
        // remove garbage sub-configurations
        if((subConfigurationsCounter % 15) == 0)
        {
            List toRemove = new LinkedList();
            Iterator it = subConfigurations.iterator();
            while(it.hasNext())
            {
                WeakReference reference = (WeakReference) it.next();
                if(reference.get() == null)
                {
                    toRemove.add(reference);
                }
            }
            subConfigurations.removeAll(toRemove);
        }
    }
    
    /**
     * Converts a string to boolean value
     * @param str the source
     * @return the related boolean
     */
    private boolean toBoolean(String str)
    {
        // Only exact tokens match after lower-casing. " yes" with a space or "1" gives false.
        str = str.toLowerCase();
        return str.equals("true") || str.equals("on") || str.equals("yes");
    }

    /**
     * Checks if this Configuration is closed and throws an exception if it is.
     */
    private void checkClosed()
    throws ConfigurationException
    {
        if(closed)
        {
            throw new ConfigurationException("Configuration handle is closed");
        }
    }
    
    /**
     * Initialize the crypter
     */
    private void initCrypter()
        throws ConfigurationException, CreationException
    {
        this.crypter = CrypterUtils.getCrypter();
    }

    public static void main(String[] args)
    throws Exception
    {
        // Usage: file, an XPath selecting a sub-configuration, and an XPath evaluated relative to
        // that sub-configuration.
        String file = args[0];
        String xpath1 = args[1];
        String xpath2 = args[2];
        Configuration conf = new Configuration(file);
        Configuration subconf = conf.getSubConfiguration(xpath1);
        String value = subconf.get(xpath2);
        System.out.println("Value: '" + value + "'");
    }
}
