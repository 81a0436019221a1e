package it.reply.sytel.flowapp.configuration;

import it.reply.sytel.exist.config.ConfigurationException;
import it.reply.sytel.exist.config.CurrentFunction;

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
 * Provides access to an XML configuration file using an XPath mechanism.
 * This class is heavily based on a <code>Node</code> object. Basically,
 * an instance of this class just contains a reference to a <code>Node</code> object
 * and the XPath queries are performed from that <code>Node</code>.
 * Several opening semantics are provided, using the constructor. The main methods
 * are then <code>get(XPath)</code> variants, that retrieve a property starting from
 * the node selected by the xpath parameter starting from the stage
 * node.
 */
public class Configuration {

  /*==================
    VARIABLES
    =================*/

   /**
   * The <code>Node</code> object from where the xpath queries are performed.
   */
  private Node contextNode;

  /**
   * The file name used to open the configuration node set.
   */
  private String file;

  /*==================
    CONSTRUCTORS
    =================*/

  /**
   * Opens a new configuration handle. The configuration file is pointed by
   * the given parameter, that may be either a file name, an URL or an internal
   * name (eg: config.xml).
   * <p/>
   * If the same configuration has
   * already been opened by this class, the parsed XML <code>Document</code> instance
   * is reused, instead of parsing the configuration file again.
   *
   * @param name a file name or an URL for a configuration file
   * @see Configuration#Configuration(java.lang.String,java.lang.String)
   */
  public Configuration(String name){
    file = name;
    contextNode = null;
    xpathContext = new ConfigurationXPathContext(null);
    initCfgNamespaces();
  }

  /**
   * Opens a new configuration handle positioned on the node selected by the
   * given xpath expression.
   *
   * @param name a file name or an URL for a configuration file
   * @param xpath an XPath expression selecting the starting node
   * @throws ConfigurationException if the xpath does not return any node
   * @see Configuration#Configuration(java.lang.String)
   */
  public Configuration(String name,String xpath) throws ConfigurationException{
    file = name;
    xpathContext = new ConfigurationXPathContext(null);
    initCfgNamespaces();
    contextNode = getNode(xpath);
    if (contextNode==null) throw new ConfigurationException(xpath+" does not return any node");
  }

  /*==================
    METHODS
    =================*/


  /**
   * Adds a listener that gets notified when the configuration file is reloaded for eny reason.
   * The reload operation allows users to react to certain configuration modifications.
   * @param listener the handler that gets notified
   * @throws ConfigurationException wrapping any inner exception
   */
  public void addConfigurationListener(ConfigurationListener listener) throws ConfigurationException{
    checkClosed();
    ConfigurationCache.instance().addConfigurationListener(listener,file);
  }

  /**
   * <p>This method is equivalent to <code>add[Weak]ConfigurationListener(ConfigurationListener)</code>
   * with the following exception: the {@link ConfigurationListener} instance is stored in the class
   * using a <code>WeakReference</code>. The {@link ConfigurationListener} instance does <b>not</b> prevent
   * the listener's garbage collection.</p>
   *
   * <p> Tipically, using this methos is NOT recommended: in almost every case you just need to remove
   * the listener with <code>removeConfigurationListener()</code>
   * </p>
   *
   * <p> An example of when this method is on the contrary a valid idea is the case when several
   * services simply react to configuration modifications, which change some internal state but do not
   * need to be explicitly released. So, this method should be used <b>only</b> for short-living
   * objects, when it is cleared that a reference to them as a listener does not prevent the object's
   * garbage collection.</p>
   * @param listener the handler that gets notified
   * @throws ConfigurationException wrapping any inner exception
   * @see Configuration#addConfigurationListener(ConfigurationListener)
   */
  public void addWeakConfigurationListener(ConfigurationListener listener) throws ConfigurationException{
    checkClosed();
    ConfigurationCache.instance().addWeakConfigurationListener(listener,file);
  }

  /**
   * Removes a listener from this reference object only.
   * The listener is unregistered only for this instance.
   * @param listener the handler that gets notified
   * @throws ConfigurationException wrapping any inner exception
   */
  public void removeConfigurationListener(ConfigurationListener listener) throws ConfigurationException{
    checkClosed();
    ConfigurationCache.instance().removeConfigurationListener(listener,file);
  }

  /**
   * Reloads the configuration file.
   * @throws ConfigurationException if any errors occurr during file loading or parsing
   */
  public void reload() throws ConfigurationException{
    checkClosed();
    ConfigurationCache.instance().reload(file);
  }

  /**
   * Discards the configuration cache.
   * @throws ConfigurationException if any errors occur during file loading or parsing
   */
  public void discard() throws ConfigurationException{
    checkClosed();
    ConfigurationCache.instance().discard(file);
  }

  /**
   * Tells whether the configuration has been effectively loaded into memory or not.
   * @return a boolean true if the configuration has been loaded, else false
   */
  public boolean isLoaded() throws ConfigurationException{
    checkClosed();
    return ConfigurationCache.instance().isLoaded(file);
  }

  /**
   * Tells whether the configuration handle has been closed or not.
   * @return a boolean true if the handle has been closed (by close), else false
   */
  public boolean isClosed(){
    return closed;
  }

  /**
   * Returns the URL of the configuration file.
   * @return the configuration file URL
   */
  public URL getURL() throws ConfigurationException{
    checkClosed();
    URL ret=ConfigurationCache.instance().getURL(file);
    return ret;
  }

  /**
   * Causes the parsed XML file to be loaded in memory.
   * It is not compulsory to perform this operation, since it will be performed
   * on the first configuration file access anyway.
   * However, an error will be thrown if any errors are encoutered during
   * configuration load.
   */
  public void load() throws ConfigurationException{
    checkClosed();
    ConfigurationCache.instance().load(file);
  }

   /**
   * Returns the configuration file.
   * @return the configuration file
   */
  public String getFile() throws ConfigurationException{
    checkClosed();
    return file;
  }

  /**
   * Returns the name of the stage node.
   */
  public String getName() throws ConfigurationException{
    Node ctx=getContextNode();
    return ctx.getNodeName();
  }

  /**
   * Gets a property from the configuration, using the specified xpath expression.
   * @param  xpath The XPath expression to use to get the property
   * @return The retrieved property, or <code>null</code> if it does not exist.
   * @throws ConfigurationException
   */
  public String get(String xpath) throws ConfigurationException{
    List list = getObjectList(xpath);
    if (list==null) return null;
    if (list.size()==0) return null;
    // With several selected nodes the values are concatenated: nodes "a" and "b" give "ab". An
    // empty list gives null.
    return getListValue(list);
  }

  /**
   * Gets a property from the configuration, using the specified xpath expression.
   * @param  xpath The XPath expression to use to get the property
   * @return The retrieved property, or <code>def</code> if it does not exist or an error occurs.
   */
  public String get(String xpath,String def){
    String ret;
    try{
      // Any failure, including a closed handle or a malformed expression, falls back to def.
      ret = get(xpath);
      if (ret!=null) return ret;
      return def;
    }catch(Exception exc){
      return def;
    }
  }

  /**
   * Gets a property from the configuration, using the specified xpath expression.
   * The values "true", "on" and "yes" (case insensitive) are considered <code>true</code>.
   *
   * @param  xpath The XPath expression to use to get the property
   * @return The retrieved property.
   * @throws ConfigurationException
   */
  public boolean getBoolean(String xpath) throws ConfigurationException{
    String str=get(xpath);
    // Any value other than true, on or yes, ignoring case, is false: "1" or "enabled" give false.
    return str!=null && toBoolean(str);
  }

  /**
   * Gets a property from the configuration, using the specified xpath expression.
   * If the property does not exists, <code>dflt</code> is
   * returned.
   *
   * @param  xpath The XPath expression to use to get the property
   * @param  dflt The default value to return, if the specified
   *			  property does not exist.
   * @return The retrieved property, or <code>dflt</code> if it does not exist.
   */
  public boolean getBoolean(String xpath,boolean dflt){
    try{
      String str = get(xpath);
      if (str==null) return dflt;
      return toBoolean(str);
    }catch(Exception exc){
      return dflt;
    }
  }

  /**
   * Gets a property from the configuration, using the specified xpath expression.
   *
   * @param xpath the XPath expression to use to get the property
   * @return The retrieved property.
   * @throws NumberFormatException if the peroperty cannot be converted according to
   *                               this type
   */
  public int getInteger(String xpath) throws ConfigurationException{
    String value=get(xpath);
    // A missing property reaches parseInt as null and fails with NumberFormatException.
    return Integer.parseInt(value);
  }

  /**
   * Gets a property from the configuration, using the specified xpath expression.
   * If the property does not exists or cannot be converted, <code>dflt</code> is
   * returned.
   *
   * @param xpath the XPath expression to use to get the property
   * @param  dflt The default value to return, if the specified
   *			  property does not exist.
   * @return The retrieved property, or <code>dflt</code> if it does not exist.
   */
  public int getInteger(String xpath,int dflt){
    try{
      String value=get(xpath);
      if (value==null) return dflt;
      // Surrounding whitespace is not trimmed: " 5" fails to parse and returns dflt.
      return Integer.parseInt(value);
    }catch(Exception exc){
      return dflt;
    }
  }

  /**
   * Gets a property from the configuration, using the specified xpath expression.
   *
   * @param xpath The XPath expression to use to get the property
   * @return The retrieved property.
   * @throws NumberFormatException if the peroperty cannot be converted according to
   *                               this type
   */
  public long getLong(String xpath) throws ConfigurationException{
    String value=get(xpath);
    return Long.parseLong(value);
  }

  /**
   * Gets a property from the configuration, using the specified xpath expression.
   * If the property does not exists or cannot be converted, <code>dflt</code> is
   * returned.
   *
   * @param xpath the XPath expression to use to get the property
   * @param  dflt The default value to return, if the specified
   *			  property does not exist.
   * @return The retrieved property, or <code>dflt</code> if it does not exist.
   */
  public long getLong(String xpath,long dflt){
    try{
      String value=get(xpath);
      if (value==null) return dflt;
      return Long.parseLong(value);
    }catch(Exception exc){
      return dflt;
    }
  }

  /**
   * Gets a property from the configuration, using the specified xpath expression.
   *
   * @param xpath the XPath expression to use to get the property
   * @return The retrieved property.
   * @throws NumberFormatException if the peroperty cannot be converted according to
   *                               this type
   */
  public double getDouble(String xpath) throws ConfigurationException{
    String value=get(xpath);
    return Double.parseDouble(value);
  }

  /**
   * Gets a property from the configuration, using the specified xpath expression.
   * If the property does not exists or cannot be converted, <code>dflt</code> is
   * returned.
   *
   * @param xpath the XPath expression to use to get the property
   * @param  dflt The default value to return if the specified
   *			  property does not exist.
   * @return The retrieved property, or <code>dflt</code> if it does not exist.
   */
  public double getDouble(String xpath,double dflt){
    try{
      String value=get(xpath);
      if (value==null) return dflt;
      // Double.parseDouble trims whitespace, so " 5.0" parses, unlike the integer variants.
      return Double.parseDouble(value);
    }catch(Exception exc){
      return dflt;
    }
  }

  /**
   * Gets a property from the configuration, using the specified xpath expression.
   *
   * @param xpath the XPath expression to use to get the property
   * @return The retrieved property.
   * @throws NumberFormatException if the peroperty cannot be converted according to
   *                               this type
   */
  public float getFloat(String xpath) throws ConfigurationException{
    String value=get(xpath);
    return Float.parseFloat(value);
  }

  /**
   * Gets a property from the configuration, using the specified xpath expression.
   * If the property does not exists or cannot be converted, <code>dflt</code> is
   * returned.
   *
   * @param xpath the XPath expression to use to get the property
   * @param  dflt The default value to return if the specified
   *			  property does not exist.
   * @return The retrieved property, or <code>dflt</code> if it does not exist.
   */
  public float getFloat(String xpath,float dflt){
    try{
      String value=get(xpath);
      if (value==null) return dflt;
      return Float.parseFloat(value);
    }catch(Exception exc){
      return dflt;
    }
  }

  /**
   * Tells whether the specified xpath expression selects a property.
   *
   * @param  xpath The XPath expression to use to get the property
   * @return <code>true</code> if the xpath selects some node, else <code>false</code>
   * @throws ConfigurationException
   */
  public boolean exists(String xpath) throws ConfigurationException{
    // A selected but empty element yields "" rather than null, so it still counts as existing.
    return get(xpath)!=null;
  }

 /**
	* Extracts the nodes selected by the given XPath expression and builds
	* instances of this class for each found selected node.
  *
	* @param xpath certain XPath expression
  * @return an array of Configuration objects, one for each selected node
	* @throws ConfigurationException if an error occurs during class construction
	*/
  public Configuration[] getSubConfigurations(String xpath) throws ConfigurationException{
    Configuration[] ret;
    Object obj;
    Node node;
    List list;
    int cnt;
    Iterator iter;
    list=getObjectList(xpath);
    cnt=list.size();
    ret=new Configuration[cnt];
    iter=list.iterator();
    // The count is taken once and the iterator advanced in step with it.
    for (int i=0;i<cnt;i++){
      obj=iter.next();
      // Only node results can become handles. A number or string result, such as from count(),
      // aborts the whole call.
      if (!(obj instanceof Node)) throw new ConfigurationException("Invalid object type: "+obj.getClass().getName());
      node=(Node)obj;
      // Each child starts at its selected node but shares this handle's file name.
      ret[i]=new Configuration(file,node);
      addSubconfiguration(ret[i]);
    }
    return ret;
  }

 /**
	* Extracts the first node selected by the given XPath expression and builds
	* an instances of this class using that node
  *
	* @param xpath certain XPath expression
  * @return a Configuration objects or <code>null</code>
	* @throws ConfigurationException if an error occurs during class construction
	*/
  public Configuration getSubConfiguration(String xpath) throws ConfigurationException{
    Configuration ret;
    Node node;
    node=getNode(xpath);
    if (node!=null){
      ret=new Configuration(file,node);
      addSubconfiguration(ret);
    }else ret=null;
    return ret;
  }

 /**
  * Returns a separate configuration handle starting from the stage node.
  * The new handle share the same configuration file as this handle.
  *
	* @return a Configuration object pointing to the same node of the stage
  * @throws ConfigurationException if any errors occur. This exception is never thrown.
  */
  public Configuration getSubConfiguration() throws ConfigurationException{
    Configuration ret;
    // If this handle is not loaded yet, contextNode is null and the child loads the document
    // itself on first access.
    ret=new Configuration(file,contextNode);
    addSubconfiguration(ret);
    return ret;
  }

 /**
  * Moves the stage to the node selected by the given xpath. The xpath must point to a
  * single node (eg. '/element/element[0]'
  *
	* @param xpath a XPath expression that is expected to select a single node
  * @throws ConfigurationException if an error occurs or the xpath does not select
  *                               a node
  */
  public void moveTo(String xpath) throws ConfigurationException{
    Node node;
    // The expression is evaluated from the current stage, so a relative path moves relative to it.
    // Child handles keep their own positions.
    node=getNode(xpath);
    if (node==null) throw new ConfigurationException("XPath does not select any node: "+xpath);
    contextNode=node;
  }

 /**
  * Moves to the parent node
  *
  * @throws ConfigurationException if an error occurs or the current position does not
  *                                have a parent node
  */
  public void moveToParent() throws ConfigurationException{
    Node node;
    node=getParentNode();
    // From the document element the parent is the Document node. Only a move above the Document
    // fails here.
    if (node==null) throw new ConfigurationException("No parent node");
    contextNode=node;
  }

  /**
   * Closes a configuration handle and all its derived subconfigurations.
   * Once a configuration handle is closed all the methods will fail with ConfigurationException
   */
  public void close(){
    Configuration cfg;
    // The closed check stops a second close, so repeated or nested calls do nothing.
    if (closed) return;
    contextNode=null;
    file=null;
    xpathContext=null;
    // Marked closed before the children are closed. Any method reached during the loop then fails
    // fast.
    closed=true;
    if (subConfigurations!=null){
      for (WeakReference<Configuration> subCfgRef:subConfigurations){
        cfg=subCfgRef.get();
        // A child that was already collected has nothing to close and is skipped.
        if (cfg!=null) cfg.close();
      }
    }
    // Closing the handle does not discard the cached document; discard() does that.
    subConfigurations=null;
  }

 /**
  * Returns the XPath that corresponds to the currently selected node
  * @return then XPath to the stage node
  */
	public String buildXPath(){
    // Returns "" for a handle not yet loaded or already closed.
    return (contextNode==null)?"":XPathFinder.buildXPath(contextNode);
  }

 /**
  * Adds an extension function to this configuration instance.
  * The function is inherited by all derived subconfigurations
  * @throws ConfigurationException if the handle is closed or the function cannot be added
  */
  public void addFunction(String pNsPrefix,String pName,ConfigurationFunction pFunc) throws ConfigurationException{
    checkClosed();
		// An empty prefix is treated as no prefix, so "" and null register the same function.
		if ("".equals(pNsPrefix)) pNsPrefix=null;
    xpathContext.addFunction(pNsPrefix,pName,pFunc);
  }

 /**
  * Adds a namespace.
  * @throws ConfigurationException if the handle is closed
  */
  public void addNamespace(String pPrefix,String pNS) throws ConfigurationException{
    checkClosed();
    xpathContext.addNamespace(pPrefix,pNS);
  }

 /**
  * Sets an XPath variable
  * @throws ConfigurationException if the handle is closed or the variable cannot be set
  */
	public void setVariable(String pNsPrefix,String pName,Object pValue) throws ConfigurationException{
    checkClosed();
		// As in addFunction, "" and null both mean no namespace prefix.
		if ("".equals(pNsPrefix)) pNsPrefix=null;
    xpathContext.setVariable(pNsPrefix,pName,pValue);
  }

 /**
  * Calculates an XPath variable value by evaluating the given xpath expression
  * and sets it as a variable.
  * @throws ConfigurationException if the expression cannot be evaluated
	*                                or the variable cannot be set
  */
	public void calculateVariable(String pNsPrefix,String pName,String pXPath) throws ConfigurationException{
    List list;
    // The expression is evaluated once, now, and the resulting list is stored. Later changes to
    // the document do not update the variable.
    list=getObjectList(pXPath);
    setVariable(pNsPrefix,pName,list);

  }


  /**
   * Returns the number of subconfiguration references currently tracked
   */
  public int getActiveSubConfigurationsNumber(){
    return (subConfigurations==null)?0:subConfigurations.size();
  }

  public int getCreatedSubConfigurationsNumber(){
    return subConfigurationsCounter;
  }

  /**
	* This constructor is for internal use only
  * It builds a handle positioned on the given node
  */
  Configuration(String name,Node node){
    file = name;
    contextNode=node;
    xpathContext=new ConfigurationXPathContext(null);
  }

 /**
	* Returns the first value selected by the given xpath expression.
	* @param  pName The XPath expression.
	* @return The retrieved configuration value or <code>null</code>.
  * @throws ConfigurationException if an error occurs during evaluation
	*/

  Object getObject(String pName) throws ConfigurationException{
    List list = getObjectList(pName);
    // Only the first result is returned; further matches are ignored.
    if (list.size()==0) return null;
		return list.get(0);
  }

 /**
	* Returns the first node selected by the given xpath expression.
	* @param  pName The XPath expression.
	* @return The retrieved configuration node or <code>null</code>.
  * @throws ConfigurationException if an error occurs or the value is not a node
	*/

  Node getNode(String pName) throws ConfigurationException{
		Object obj = getObject(pName);
    if (obj==null) return null;
		// Expressions returning strings, numbers or booleans are rejected here, not returned as
		// values.
		if (!(obj instanceof Node)) throw new ConfigurationException(pName+" does not return a node but a "+obj.getClass().getName());
    return(Node)obj;
  }

  /**
   * Returns the current context node from where the xpath queries are performed
	 * @return the <code>Node</code> object or <code>null</code> if no object is found
   */
  Node getContextNode() throws ConfigurationException{
		// After close() the file name is null, so this check must come before the cache lookup.
		checkClosed();
    // Lazy load: the one-argument constructor never touches the file, so parse errors surface here
    // on first access, or in load().
    if (contextNode==null) contextNode=ConfigurationCache.instance().getDocument(file);
    return contextNode;
  }

  Node getParentNode() throws ConfigurationException{
    return getContextNode().getParentNode();
  }

	/**
	* Returns the values selected by the given xpath expression.
  * The values may be of any type
	* @param  pName The XPath expression.
	* @return The retrieved configuration values
  * @throws ConfigurationException if an error occurs during evaluation
	*/

  @SuppressWarnings("unchecked")
	List getObjectList(String pName) throws ConfigurationException{
    DOMXPath xpath;
    List list;
    Document doc;
    Node node = getContextNode();
    // A Document has no owner document, so the lock target is the node itself when the stage is
    // the root.
    doc = (node instanceof Document)?((Document)node):node.getOwnerDocument();
    // All handles over the same parsed document lock on that Document, so queries from different
    // threads on it run one at a time.
    synchronized(doc){
      try{
		    xpath=new DOMXPath(pName);
		    xpath.setFunctionContext(xpathContext);
		    xpath.setVariableContext(xpathContext);
		    xpath.setNamespaceContext(xpathContext);
		    try{
			    //put the current node in the CurrentFunction thread local map
						CurrentFunction.putCurrent(node);
			    list=xpath.selectNodes(node);
			    // Callers rely on a non-null list; a null result becomes empty.
			    if (list==null) list = Collections.EMPTY_LIST;
			    return list;
		    }finally{
			    CurrentFunction.removeCurrent();
		    }
      }catch(UnresolvableException exc){
        //an unresolved exception simply means that the xpath does not select anything
        return Collections.EMPTY_LIST;
      }catch(Throwable exc){
        // Any other failure, including errors thrown by extension functions, is wrapped with the
        // file and expression to locate the bad query.
        throw new ConfigurationException("File: "+file+", XPath: "+pName,exc);
      }
    }
  }

  /**
   * Converts the passed object into a String if possible, based on its class.
	 *
   * @param obj an object to be converted to a string. May be <code>Node,String,List</code>
	 * @return a String representing the node value or <code>null</code> if obj is <code>null</code>
   */
  static String getObjectValue(Object obj){
		String ret;
		if (obj==null) ret=null;
		else if (obj instanceof Node) ret=getNodeValue((Node)obj);
    else if (obj instanceof List) ret=getListValue((List)obj);
		else ret=obj.toString();
		return ret;
  }

  /**
     * Returns the text value of a node. For elements, the values of
     * all the child nodes are concatenated recursively.
     * @param  node  DOM node of which to return the text value.
     * @return  Text value of the node.
     */

  static String getNodeValue(Node node){
    String ret,val;
    StringBuffer buf;
    // Element text is the recursive concatenation of all child values, including comments:
    // <a>x<b>y</b>z</a> gives "xyz".
    if (node instanceof Element){
      buf=new StringBuffer();
      Node childNode=node.getFirstChild();
      while (childNode!=null) {
        val=getNodeValue(childNode);
        if (val!=null) buf.append(val);
        childNode=childNode.getNextSibling();
      }
      ret=buf.toString();
    }else ret=node.getNodeValue();
    return ret;
  }

  /**
   * Converts the passed list to a String. Individual items are concatanated.
   * @param list a <code>List</code>
   */
  static String getListValue(List list){
    StringBuffer buf;
		String val;
    int cnt;
    Iterator iter;
    buf=new StringBuffer();
		cnt = list.size();
		iter=list.iterator();
		for (int i=0;i<cnt;i++){
			val=getObjectValue(iter.next());
			// Items whose value is null are skipped, not written as "null".
			if (val!=null) buf.append(val);
		}
    return buf.toString();
  }

  /*============
    VARIABLES
  ===============*/

	/**
	 * Holds the list of WeakReferences to the child subconfigurations.
	 * This allows closing subconfigurations.
	 */
  private Set<WeakReference<Configuration>> subConfigurations=null;

	/**
	 * counts how many subconfiguration where created
	 */
	private int subConfigurationsCounter=0;

  /**
   * flags a closed handle
   */
  private boolean closed=false;

	/**
	 * The XPathContext object that allowes configuration variables, functions and
	 * namespace prefixes to access
	 */
  private ConfigurationXPathContext xpathContext;

  /**
	 * Loads globally available configuration namespaces
	 */
  private void initCfgNamespaces(){
    Set<String> prefixes = ConfigurationNamespacesRegistry.instance().getNSPrefixSet();
    for (String prefix:prefixes){
      // Every registry prefix is copied into this context when the handle is constructed.
      xpathContext.addNamespace(prefix,ConfigurationNamespacesRegistry.instance().getNS(prefix));
    }
  }

  /**
  * Adds a subconfiguration record to this object
  * This is done on <code>getSubConfiguration()</code> and <code>getSubConfigurations()</code>
  */
  private void addSubconfiguration(Configuration cfg){
    List<WeakReference<Configuration>> list;
		// Weak references let a child handle nobody else holds be collected without waiting for
		// this parent to close.
		if (subConfigurations==null) subConfigurations=new HashSet<WeakReference<Configuration>>();
    subConfigurations.add(new WeakReference<Configuration>(cfg));
		// Children resolve functions, variables and namespaces through this link to the parent's
		// context. That is why the package constructor skips initCfgNamespaces.
		cfg.xpathContext.setParent(xpathContext);
    // Never decremented, so this counts every subconfiguration ever created from this handle.
    subConfigurationsCounter++;
    //clean the GC'ed subconfigurations
    if ((subConfigurationsCounter%15)==0){
			list=new LinkedList<WeakReference<Configuration>>();
      for (WeakReference wr:subConfigurations){
        if (wr.get()==null) list.add(wr);
      }
      subConfigurations.removeAll(list);
    }
  }

  private boolean toBoolean(String str) {
    str = str.toLowerCase();
    return str.equals("true") || str.equals("on") || str.equals("yes");
  }

  private void checkClosed()  throws ConfigurationException{
    if (closed) throw new ConfigurationException("Configuration handle is closed");
  }


}
