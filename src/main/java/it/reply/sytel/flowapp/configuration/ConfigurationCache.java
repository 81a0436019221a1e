package it.reply.sytel.flowapp.configuration;

import it.reply.sytel.exist.config.ConfigurationException;
import it.reply.sytel.exist.config.ConfigurationEvent;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.jaxen.dom.DOMXPath;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * 
 * This class is the heart of the configuration framework.
 * Single in instance, it is essentially based on a hash map
 * that allows efficient re-use of loaded configuration files.
 * The size of the cache is of course equal to the number
 * of loaded files. Note that no mechanism has been implemented
 * to limit memory usage: the assumption is that the number of
 * loaded files is reasonably small.
 * The other task performed by this class is that of providing
 * defaults for loading configuration files, such as the entity
 * resolver.
 */

/* This implementation of the registry does not use external
 * libraries other than jaxen (required to support of xpaths).
 */
public final class ConfigurationCache {

/** Name of the System property used to set debug mode 
 * (when evaluates to "true") */
  public static final String DEBUG_PROPERTY = 
    "configuration.debug";

/** Name of the System property used to specify the name
 * of the initialization class */
  public static final String INIT_PROPERTY = 
    "configuration.init";

  public static final String CONFIG_NS = 
    "http://flowapp.reply.it";

/** The one instance of the registry. The first call initializes
 * the cache and may rise a ConfigurationException; later calls
 * return the instance, even when its initialization failed. */
  public static synchronized ConfigurationCache instance() 
      throws ConfigurationException {

    // States move NOT_EXISTS to BUILDING, then to EXISTS or BAD. Only the first call runs init().
    // An init class that calls instance() from its constructor re-enters on the same thread,
    // because the lock is reentrant, and lands in BUILDING.
    switch(cacheState) {
      case NOT_EXISTS:
        _instance = new ConfigurationCache();
// we are now in build state. In this status, a call to 
// instance() (possibly by a forked thread) may return
// a reference to an un-initialized cache.
        cacheState = BUILDING;
        try {

          _instance.init();
        }
        catch(ConfigurationException exc) {

          // BAD is set before rethrowing so that later calls never rerun init(). They get the
          // instance as far as init() got.
          cacheState = BAD;
          throw exc;
        }
        cacheState = EXISTS;
      break;
      case BUILDING: {
        String msg = "instance() during BUILDING state.";
        log(msg);
        msg = "This message may be not an error if the " +
          "application is initializing.";
        log(msg);
      }
      break;
      case EXISTS:
      break;
      case BAD: {

        final String msg = 
          "instance() during BAD state.";
        log(msg);
        log("This message indicates that the configuration " +
          "mechanism is not working properly.");
      }
      break;
      // Reachable only if cacheState holds a value other than the four state constants.
      default: {
        String msg = "Internal error: unknown state: " + 
          cacheState;
        log(msg);
        throw new ConfigurationException(msg);
      }
    }

    return _instance;
  }

  /**
   * A queued delivery. The listener is bound to the event when the pair is queued, so a listener
   * added afterwards does not receive that event.
   */
  static class ListenerEventPair {
    ConfigurationListener listener;
    ConfigurationEvent event;
    ListenerEventPair(ConfigurationListener listener, 
        ConfigurationEvent event) {
      this.listener = listener;
      this.event = event;
    }
  }

  /** Default implementation for entity resolver. This is
   * used to avoid failures on missing schemas and DTD */
  static class DefaultEntityResolver implements EntityResolver {
    /** Resolves every entity to an empty input. */
    public InputSource resolveEntity(String publicId, String systemId) {

      // The parser reads every external DTD or schema as empty input, so a missing one never makes
      // parsing fail.
      return new InputSource(new StringReader(""));
    }
  }

  ////////////////////////////////////////////////////////////////////////////////////	
  // Construction
  ////////////////////////////////////////////////////////////////////////////////////	

  /** Enables or disables logging */
  public void setLogEnabled(boolean logEnabled) {
    this.logEnabled = logEnabled;
  }

  /** Returns true if log is enabled */
  public boolean isLogEnabled() {
    return logEnabled;
  }

  /** Sets entityResolver */
  public synchronized void setEntityResolver(EntityResolver entityResolver) {

// flush pending events first
    if(isFiringEvents) {

      // isFiringEvents is true only while the queue holds undelivered pairs or is being drained. A
      // listener calling back here from a callback drains the rest of the queue first, so every
      // mutator starts with an empty queue.
      fireEvents();
    }
    this.entityResolver = entityResolver;
    log("EntityResolver=" + this.entityResolver);
  }

  /** Sets default to entityResolver */
  public synchronized void setDefaultEntityResolver() {

// flush pending events first
    if(isFiringEvents) {

      fireEvents();
    }
    this.entityResolver = (EntityResolver)new 
      DefaultEntityResolver();
    log("EntityResolver=" + this.entityResolver);
  }

  /** Returns entityResolver */
  public synchronized EntityResolver getEntityResolver() {

    if(isFiringEvents) {

      fireEvents();
    }
    return entityResolver;
  }

  ////////////////////////////////////////////////////////////////////////////////////	
  // Loading
  ////////////////////////////////////////////////////////////////////////////////////	

  /** Returns true iff the given file has been loaded */
  public boolean isLoaded(String file) {

    if(file == null) {
      throw new IllegalArgumentException("No file specified");
    }
    return documents.containsKey(file);
  }

  /** Loads the given file if it not in the cache */
  public synchronized URL load(String file) 
      throws ConfigurationException {

      log("load(" + file + ")");
    // A cache hit reads nothing and fires no load event.
    getDocument(file);

    return (URL)urls.get(file);
  }

  /** Reloads all cached files and fires discard and load events to listeners */
  public synchronized void reloadAll() throws ConfigurationException {

    log("reloadAll()");

    if(isFiringEvents) {

      fireEvents();
    }

    // The names are copied before discardAll() replaces the maps. Reload order follows HashMap
    // iteration, not the original load order.
    Set /* String */ s = documents.keySet();
    String[] arr = new String[s.size()];
    s.toArray(arr);

    // Every discard event is delivered before any load event. If one load throws, the files after
    // it stay out of the cache.
    discardAll();

    for(int i = 0; i < arr.length; ++i) {
      load(arr[i]);
    }
  }

  /** Reloads the given file if it in cache */
  public synchronized void reload(String file) 
      throws ConfigurationException {

    log("reload(" + file + ")");

    if(isFiringEvents) {

      fireEvents();
    }

    // Only a file already cached is reloaded. For any other file nothing happens and no event is
    // fired.
    boolean mustReload = documents.containsKey(file);

    if(mustReload) {

      discard(file);
      load(file);
    }
  }

  ////////////////////////////////////////////////////////////////////////////////////	
  // Discarding
  ////////////////////////////////////////////////////////////////////////////////////	

  /** Discards all cached files and fires a discard event to listeners */
  public synchronized void discardAll() {

    log("discardAll()");

    if(isFiringEvents) {

      fireEvents();
    }

    Set /* String */ s = documents.keySet();
    String[] arr = new String[s.size()];
    s.toArray(arr);

    // The old map is kept so that discard events can still carry each file's URL after the swap.
    Map /* URL */ oldUrls = urls;

    // The maps are replaced before any event goes out, so listeners see an empty cache. A listener
    // that loads during its callback fills the new maps.
    documents = new HashMap /* <String, Document> */ ();
    urls = new HashMap /* <String, URL> */ ();

    ConfigurationEvent event;

    for(int i = 0; i < arr.length; ++i) {

// event type 1: discard
      event = new ConfigurationEvent(
        1, arr[i],
        (URL)oldUrls.get(arr[i]));
      // Queued only, so all discards are queued before any listener runs. They are delivered
      // below.
      fireConfigurationEvent(event, false);
    }

    fireEvents();
  }

  /** Discards the given file if it in cache and fires a discard event to listeners */
  public synchronized void discard(String file) {

    log("discard(" + file + ")");

    if(isFiringEvents) {

      fireEvents();
    }

    if(documents.containsKey(file)) {

      URL url = (URL)urls.get(file);

      // Removed before firing, so the listener already sees the file as not loaded.
      documents.remove(file);
      urls.remove(file);
// event type 1: discard
      ConfigurationEvent event = new ConfigurationEvent(
        1, file, url);
      fireConfigurationEvent(event, true);
    }
  }

  ////////////////////////////////////////////////////////////////////////////////////	
  // File lookup
  ////////////////////////////////////////////////////////////////////////////////////	

  /** Returns the list of loaded files */
  public synchronized String[] getLoadedFiles() {

    Set /* String */ s = documents.keySet();
    String[] arr = new String[s.size()];
    s.toArray(arr);
    return arr;
  }

  /** Adds a general (ie: *not* file oriented) listener. */
  public synchronized void addConfigurationListener(
      ConfigurationListener listener) {

    log("addConfigurationListener(" + listener + ")");

    if(isFiringEvents) {

      fireEvents();
    }

    // A listener is held as either strong or weak, never both. Adding it to one set removes it
    // from the other.
    if(weakListeners.contains(listener)) {

      weakListeners.remove(listener);
    }

    listeners.add(listener);
  }

  /** Adds a general (ie: *not* file oriented) weak listener. */
  public synchronized void addWeakConfigurationListener(
      ConfigurationListener listener) {

    log("addWeakConfigurationListener(" + listener + ")");

    if(isFiringEvents) {

      fireEvents();
    }

    if(listeners.contains(listener)) {

      listeners.remove(listener);
    }

    weakListeners.add(listener);
  }

  /** Adds a file oriented listener. */
  public synchronized void addConfigurationListener(
      ConfigurationListener listener, String filename) {

    log("addConfigurationListener(" + listener + 
      ", " + filename + ")");

    List /* String */ fileList = 
      new ArrayList(1);
    fileList.add(filename);
    addConfigurationListener(
      listener, fileList);
  }

  /** Adds a file oriented weak listener. */
  public synchronized void addWeakConfigurationListener(
      ConfigurationListener listener, String filename) {

    log("addWeakConfigurationListener(" + listener + 
      ", " + filename + ")");

    List /* String */ fileList = 
      new ArrayList(1);
    fileList.add(filename);
    addWeakConfigurationListener(
      listener, fileList);
  }

  /** Adds a file oriented listener. */
  public synchronized void addConfigurationListener(
      ConfigurationListener listener, List<String> fileList) {

    log("addConfigurationListener(" + listener + ", " + 
      fileList + ")");

    if(isFiringEvents) {

      fireEvents();
    }

    Set /* ConfigurationListener */ listenersSubset;
    WeakListeners /* ConfigurationListener */ weakListenersSubset;
    String currFilename;
    for(int i = 0; i < fileList.size(); ++i) {

      currFilename = (String)fileList.get(i);
      // Per-file sets are created on demand. Emptied sets are removed, so the map only holds files
      // that have listeners.
      listenersSubset = (Set)filesetListeners.get(
        currFilename);
      if(listenersSubset == null) {

        listenersSubset = new HashSet();
        filesetListeners.put(currFilename, 
          listenersSubset);
      }

// add listener
      listenersSubset.add(listener);

// remove listener from weak listeners set
      weakListenersSubset = (WeakListeners)
        filesetWeakListeners.get(currFilename);

      if(weakListenersSubset != null) {

        weakListenersSubset.remove(listener);

        if(weakListenersSubset.size() == 0) {

          filesetWeakListeners.remove(currFilename);
        }
      }
    }
  }

  /** Adds a file oriented weak listener. */
  public synchronized void addWeakConfigurationListener(
      ConfigurationListener listener, List<String> fileList) {

    log("addWeakConfigurationListener(" + listener + 
      ", " + fileList + ")");

    if(isFiringEvents) {

      fireEvents();
    }

    WeakListeners /* ConfigurationListener */ weakListenersSubset;
    Set /* ConfigurationListener */ listenersSubset;
    String currFilename;
    for(int i = 0; i < fileList.size(); ++i) {

      currFilename = (String)fileList.get(i);
      weakListenersSubset = (WeakListeners)
        filesetWeakListeners.get(currFilename);
      if(weakListenersSubset == null) {

        weakListenersSubset = new WeakListeners();
        filesetWeakListeners.put(currFilename,
          weakListenersSubset);
      }

// add listener
      weakListenersSubset.add(listener);

// remove listener from listeners set
      listenersSubset = (Set)
        filesetListeners.get(currFilename);

      if(listenersSubset != null) {

        listenersSubset.remove(listener);

        if(listenersSubset.size() == 0) {

          filesetListeners.remove(currFilename);
        }
      }
    }
  }

  /** Removes a general (ie: *not* file oriented) listener. */
  public synchronized void removeConfigurationListener(
      ConfigurationListener listener) {

    log("removeConfigurationListener(" + 
      listener + ")");

    if(isFiringEvents) {

      fireEvents();
    }

    listeners.remove(listener);
    weakListeners.remove(listener);
  }

  /** Removes a file oriented listener. */
  public synchronized void removeConfigurationListener(
      ConfigurationListener listener, String filename) {

    log("removeConfigurationListener(" + listener + 
      ", " + filename + ")");

    List /* String */ fileList = 
      new ArrayList(1);
    fileList.add(filename);
    removeConfigurationListener(
      listener, fileList);
  }

  /** Removes a file oriented listener. */
  public synchronized void removeConfigurationListener(
      ConfigurationListener listener, List<String> fileList) {

    log("removeConfigurationListener(" + listener + 
      ", " + fileList + ")");

    if(isFiringEvents) {

      fireEvents();
    }

    Set /* ConfigurationListener */ listenersSubset;
    WeakListeners /* ConfigurationListener */ weakListenersSubset;
    String currFilename;

    for(int i = 0; i < fileList.size(); ++i) {

      currFilename = (String)fileList.get(i);
      listenersSubset = (Set)
        filesetListeners.get(currFilename);
      if(listenersSubset != null) {

// remove listener from listeners set
        listenersSubset.remove(listener);

        if(listenersSubset.size() == 0) {

          filesetListeners.remove(currFilename);
        }
      }

      weakListenersSubset = (WeakListeners)
        filesetWeakListeners.get(currFilename);

      if(weakListenersSubset != null) {

// remove listener from weak listeners set
        weakListenersSubset.remove(listener);

        if(weakListenersSubset.size() == 0) {

          filesetWeakListeners.remove(currFilename);
        }
      }
    }
  }

  /** Returns the URL for the specified file, looked up as a class loader
   * resource and cached.
   */
  public synchronized URL getURL(String file) 
      throws ConfigurationException {

    if(isFiringEvents) {

      fireEvents();
    }

// try and get a cached URL
    URL url = (URL)urls.get(file);
    // Once resolved, a file's URL is reused until the file is discarded.
    if(url != null) {

      return url;
    }

// use the class loader of ConfigurationCache, or the system one
    ClassLoader cloader = ConfigurationCache.class.getClassLoader();
    // getClassLoader() returns null for the bootstrap loader, so the system loader is used
    // instead.
    if(cloader == null) {
      cloader = ClassLoader.getSystemClassLoader();
    }

// attempt to retrieve the given resource
    url = cloader.getResource(file);

    if(url == null) {

      log("File not found: " + file);
      // The "(File:..., Node:-, XPath:-)" form is kept for missing files.
      throw new ConfigurationException("Configuration file not found " + 
        "(File:" + file + ", Node:-, XPath:-)");
    }

// otherwise return the found url
    urls.put(file, url);
    log("URL: " + url);

    return url;
  }

  /** Returns the document relative to the given file */
  synchronized Document getDocument(String file) 
      throws ConfigurationException {

    if(isFiringEvents) {

      fireEvents();
    }

    Document document;

    if(file == null) {

      throw new IllegalArgumentException("No file specified");
    }

// if cached,return cached value
    document = (Document)documents.get(file);

    if(document != null) {

      return document;
    }

    URL currentUrl = getURL(file);

    log("Reading: " + currentUrl);

// read document
    try {

      document = readDocument(currentUrl);
      // Both maps are filled before the load event, so a listener calling getDocument() gets this
      // document without a second read.
      documents.put(file, document);
      urls.put(file, currentUrl);
// event type 2: load
      ConfigurationEvent event = new ConfigurationEvent(
        2, file, (URL)urls.get(file));
      fireConfigurationEvent(event, true);
    }
    catch(Throwable thr) {

      // Any failure from reading, parsing or merging leaves nothing in documents and surfaces as
      // ConfigurationException.
      log(thr);
      throw new ConfigurationException("File: " + file, thr);
    }

    return document;
  }

  /** Transforms the given composite configuration document into the
   * resulting document. A document is a composite configuration when
   * its toplevel element is "config" in the CONFIG_NS namespace.
   */

// A composite document consists of several subdocuments, each listed
// by a <document document="LOCATION"> element within <config>. The first
// subdocument is the base one; the following ones are merged into it
// through their <merging src="XPATH" dest="XPATH"/> elements:
//
// 1) src: the nodes selected in the subdocument are imported;
// 2) dest: the imported nodes are appended to the first node selected
//    in the base document.

  synchronized Document readCompositeConfiguration(URL baseUrl, Document document)
      throws ConfigurationException {

    try {

      if(!isCompositeConfiguration(document)) {

        throw new ConfigurationException(
          "Given document is not a composite configuration");
      }

// first we have to create a new document builder, being ignorant wrt
// mechanisms used to create the startup one.

      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      dbf.setNamespaceAware(true);
      DocumentBuilder db = dbf.newDocumentBuilder();

      if(entityResolver != null) {
        db.setEntityResolver(entityResolver);
      }

      Element root = document.getDocumentElement();
      return readCompositeConfiguration(baseUrl, db, root);
    }
    catch(ConfigurationException exc) {
      throw exc;
    }
    catch(Exception exc) {
      throw new ConfigurationException("Cannot read composite configuration",
        exc);
    }
  }

  ////////////////////////////////////////////////////////////////////////////////////	
	// Static utility functions 
  ////////////////////////////////////////////////////////////////////////////////////	

  static boolean isCompositeConfiguration(Document document) {

    // This needs a namespace-aware parse. DOM Level 1 nodes return null from getLocalName(), so
    // the result would be false.
    Element root = document.getDocumentElement();
    String namespace = root.getNamespaceURI();
    String localName = root.getLocalName();
    return(CONFIG_NS.equals(namespace) &&
      "config".equals(localName));
  }

  ////////////////////////////////////////////////////////////////////////////////////	
	// Attribute storage 
  ////////////////////////////////////////////////////////////////////////////////////	

  /**
   */
  private ConfigurationCache() {}

  /**
   */
  private void init() throws ConfigurationException {

    String val;
// debug mode is enabled through a System property
    val = System.getProperty(DEBUG_PROPERTY);

    if(val != null) {

      // Only "true", in any case, enables logging. Any other value disables it.
      logEnabled = val.equalsIgnoreCase("true");
      log("STARTED");
    }
    else {

      logEnabled = false;
    }

// init is multimodal
    init(System.getProperty(INIT_PROPERTY));
    init(System.getProperty("configuration.init0"));

// This handles *sequential* init properties
    boolean loop = true;
    int idx = 1;

    while(loop) {

      final String propertyName = INIT_PROPERTY + "." + idx;
      val = System.getProperty(propertyName);
      if(val != null) {
        init(val);
        idx++;
      }
      else {
        loop = false;
      }
    }
  }

  /**
   */
  private void init(String className) 
      throws ConfigurationException {

    if(className == null) {

      return;
    }

    log("Initialization class: " + className);

    try {

      // The class is only instantiated, so its work must be done in its no-arg constructor or
      // static initializer. The instance is dropped.
      Class.forName(className).newInstance();
    }
    catch(Exception exc) {

      // The first failing class stops the remaining ones, and instance() moves to BAD.
      throw new ConfigurationException(
        "Error during initialization: " + exc, exc);
    }
  }

  /** Queues the event for all interested listeners and, if doFire is set,
   * fires the queued events. */
  private void fireConfigurationEvent(ConfigurationEvent evt, boolean doFire) {

    // Set before queuing so that any public call made meanwhile flushes the queue.
    isFiringEvents = true;
    Iterator it;
    ConfigurationListener listener;

// do general listeners
    it = listeners.iterator();
    while(it.hasNext()) {

      listener = (ConfigurationListener)it.next();
      // Delivery order is general strong, general weak, per-file strong, then per-file weak. A
      // listener registered both generally and for this file gets the event twice.
      listenerEventPairList.addLast(new
        ListenerEventPair(listener, evt));
    }

    it = weakListeners.iterator();
    while(it.hasNext()) {

      listener = (ConfigurationListener)it.next();
      listenerEventPairList.addLast(new
        ListenerEventPair(listener, evt));
    }

// do listeners associated to targets
    String filename = evt.getFile();
    Set /* ConfigurationListener */ fileListeners = 
      (Set)filesetListeners.get(filename);
    if(fileListeners != null) {

      it = fileListeners.iterator();
      while(it.hasNext()) {

        listener = (ConfigurationListener)it.next();
        listenerEventPairList.addLast(new
          ListenerEventPair(listener, evt));
      }
    }

    WeakListeners weakListeners = 
      (WeakListeners)filesetWeakListeners.get(filename);
    if(weakListeners != null) {

      it = weakListeners.iterator();
      while(it.hasNext()) {

        listener = (ConfigurationListener)it.next();
        listenerEventPairList.addLast(new
          ListenerEventPair(listener, evt));
      }
    }

    // False only from discardAll(), which batches its events.
    if(doFire) {

      fireEvents();
    }
}

  private void fireEvents() {

    if(!isFiringEvents) {

      return;
    }

// process events. Fired events may trigger addition of new 
// events to the queue.
    while(listenerEventPairList.size() != 0) {

      // Removed before delivery, so a nested drain started from the callback does not deliver it
      // again.
      ListenerEventPair pair = (ListenerEventPair)
        listenerEventPairList.removeFirst();

      log("Firing " + pair.event + " to " + pair.listener);
      try {

// event type 2: load, otherwise discard
        if(pair.event.getEvent() == ConfigurationEvent.EVT_FILE_LOADED) {

          pair.listener.configurationLoaded(pair.event);
        }
        else {

          pair.listener.configurationDiscarded(pair.event);
        }
      }
      catch(Throwable exc) {

        // A listener's exception is printed and swallowed. The remaining pairs are still delivered
        // and the load or discard still succeeds.
        exc.printStackTrace();
      }
    }

    // Cleared only once the queue is empty.
    isFiringEvents = false;
  }

  ////////////////////////////////////////////////////////////////////////////////////	
	// Other utils
  ////////////////////////////////////////////////////////////////////////////////////	

  /** Prints a throwable with its stack trace into debug stream*/
  private static void log(Object obj) {

    if(ConfigurationCache.logEnabled) {

      if(obj instanceof Throwable) {

        Throwable exc = (Throwable)obj;

        // The message and stack trace are gathered into one string so they print under a single
        // prefix.
        StringWriter out = new StringWriter(); 
        PrintWriter print = new PrintWriter(out);
        print.println(exc.getMessage());
        exc.printStackTrace(print);
        obj = out.toString();
      }

      System.out.println("ConfigurationCache: " + obj);
    }
  }

  ////////////////////////////////////////////////////////////////////////////////////	
	// XML reader utils
  ////////////////////////////////////////////////////////////////////////////////////	

  /** Reads the given XML configuration document. It may be either
   * a definitional or a composite configuration document.
   */
  private Document readDocument(URL url) throws Exception {

    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    dbf.setNamespaceAware(true);
    DocumentBuilder db = dbf.newDocumentBuilder();

    if(entityResolver != null) {
      db.setEntityResolver(entityResolver);
    }

    Document document = readXML(url, db);
    Element root = document.getDocumentElement();
    String namespace = root.getNamespaceURI();
    String localName = root.getLocalName();

    // Same test as isCompositeConfiguration().
    if(ConfigurationCache.CONFIG_NS.equals(namespace) &&
        "config".equals(localName)) {

      // The merged document is returned, not the <config> wrapper, and is cached under the file's
      // name.
      return readCompositeConfiguration(url, db, root);
    }
    else {

      return document;
    }
  }

  private Document readXML(URL url, DocumentBuilder db) throws Exception {

    log("Reading: " + url);

    InputStream is = url.openStream();
    BufferedInputStream in = new BufferedInputStream(is, 4096);
    InputSource source = new InputSource(in);
    // The system id lets relative references inside the XML resolve against this file's URL.
    source.setSystemId(url.toString());
    Document document = db.parse(source);
    return document;
  }

  private Document readXML(URL baseUrl, DocumentBuilder db,
      Element documentElement) throws Exception {

// get a location
    String documentName = 
      documentElement.getAttribute("document");
    return readXML(baseUrl, db, documentName);
  }

  private Document readXML(URL baseUrl, DocumentBuilder db,
      String relativeLocation) throws Exception {

    if(relativeLocation.startsWith("file://")) {
      relativeLocation = relativeLocation.substring("file://".length());
    }

    URL url = new URL(baseUrl, relativeLocation);
    return readXML(url, db);
  }

  private Document readCompositeConfiguration(URL baseUrl, DocumentBuilder db,
      Element config) throws Exception {

    // This matches descendants at any depth, not only direct children, in document order.
    NodeList documents = 
        config.getElementsByTagNameNS(CONFIG_NS, "document");
    Document document = null;
    Document currentDocument;
    Element documentElement;

    for(int i = 0; i < documents.getLength(); ++i) {

      documentElement = (Element)documents.item(i);
      currentDocument = readXML(baseUrl, db, documentElement);

      if(document == null) {

        document = currentDocument;
        continue;
      }
    
      mergeXML(document, currentDocument, documentElement);
    }

// all documents read, done
    return document;
  }

  private void mergeXML(Document global, Document current, 
      Element currentElement) throws Exception {

// get a node list
    NodeList fragments = 
      currentElement.getElementsByTagNameNS(CONFIG_NS,
        "merging");
    Element fragmentElement;

// merge each fragment, in document order
    for(int i = 0; i < fragments.getLength(); ++i) {

      fragmentElement = (Element)fragments.item(i);
      mergeFragment(global, current, fragmentElement);
    }
  }

  private void mergeFragment(Document global, Document current, 
      Element fragmentElement) throws Exception {
    
    String src = fragmentElement.getAttribute("src");
    String dest = fragmentElement.getAttribute("dest");

    // src is evaluated with the subdocument as context, and dest with the base document.
    List /* Node */ sources = selectNodeList(current, src);

    // When nothing matches, dest is not evaluated and nothing is merged.
    if(sources == null || sources.size() <= 0) {

      return;
    }

    // Only the first match is used. If dest matches nothing, the append throws and the whole load
    // fails with ConfigurationException.
    Node destNode = selectSingleNode(global, dest);
    Iterator it = sources.iterator();
    Node node;
    while(it.hasNext()) {

      node = (Node)it.next();
      // A deep copy is owned by the base document, since a DOM node cannot be appended across
      // documents. The subdocument is unchanged.
      node = global.importNode(node, true);
      destNode.appendChild(node);
    }
  }

  private Node selectSingleNode(Node contextNode, String xpath) 
      throws Exception {

    DOMXPath domXPath = new DOMXPath(xpath);
    return (Node)domXPath.selectSingleNode(contextNode);
  }

  private List /* Node */ selectNodeList(Node contextNode, String xpath) 
      throws Exception {

    DOMXPath domXPath = new DOMXPath(xpath);
    return domXPath.selectNodes(contextNode);
  }
// general purpose constants

  private static final int NOT_EXISTS = 0;
  /**
   * Values only need to be distinct. instance() switches on them.
   */
  private static final int BUILDING = 1;
  private static final int EXISTS = 2;
  private static final int BAD = 3;

  private static ConfigurationCache _instance = null;
  private static int cacheState = NOT_EXISTS;

// debug stuff

  private static boolean logEnabled = false;

// entity resolver used while parsing documents
  private EntityResolver entityResolver = new
    DefaultEntityResolver();

// map documents: map between
//	File		Document		URL
  private Map documents = new HashMap();

  /**
   * Keyed by the same file names as documents.
   */
  private Map urls = new HashMap();

// notifier (and fileset listeners)

// general listeners
  private Set /* ConfigurationListener */ listeners =
    new HashSet /* ConfigurationListener */ ();

  private WeakListeners weakListeners = new WeakListeners();

  private Map /* String, Set<ConfigurationListener> */ filesetListeners =
    new HashMap /* String, Set<ConfigurationListener */ ();

  private Map /* String, WeakListeners */ filesetWeakListeners =
    new HashMap /* String, WeakListeners */ ();

// firing events
  private boolean isFiringEvents = false;
  /**
   * A FIFO queue. Pairs are added at the end and delivered from the front.
   */
  private LinkedList /* ListenerEventPair */ listenerEventPairList = 
    new LinkedList /* ListenerEventPair */ ();
}
