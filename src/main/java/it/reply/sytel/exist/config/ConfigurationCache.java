/*
 * Loads XML configuration files from the class path, caches the parsed DOM documents and their
 * URLs by file name, and notifies listeners when a file is loaded or discarded. A single instance
 * is created lazily by instance(), which runs the classes named in system properties during
 * construction. A file whose root is the config element in CONFIG_NS is a composite: each document
 * it lists is parsed, and XPath-selected fragments from the later ones are merged into the first.
 * Events are queued as listener/event pairs and drained by fireEvents. Every public entry point
 * first drains any pending queue, so a listener that calls back into the cache sees earlier events
 * delivered first.
 */
package it.reply.sytel.exist.config;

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

public final class ConfigurationCache {

    /**
     * System property read once in init(); only the value "true", in any case, turns logging on.
     */
    public static final String DEBUG_PROPERTY = "configuration.debug";

    /**
     * Base name for the initialization-class properties: this name, then configuration.init0, then
     * this name followed by .1, .2 and so on.
     */
    public static final String INIT_PROPERTY = "configuration.init";

    /**
     * Namespace that marks a composite configuration root and its document and merging elements.
     */
    public static final String CONFIG_NS = "http://exist.reply.it";

    /**
     * Lifecycle states of the singleton, kept in cacheState and switched only by instance().
     */
    private static final int NOT_EXISTS = 0;
    private static final int BUILDING = 1;
    private static final int EXISTS = 2;
    private static final int BAD = 3;

    private ConfigurationCache() {
    }

    /**
     * Synchronized on the class, so only a call from the same thread can arrive in BUILDING, for
     * example an initialization class calling instance() from its constructor; it gets the
     * half-built instance. After a failed init the state stays BAD, and later calls return the
     * instance whose init threw instead of retrying.
     */
    public synchronized static ConfigurationCache instance() throws ConfigurationException {
        switch (cacheState) {
            case NOT_EXISTS:
                _instance = new ConfigurationCache();
                cacheState = BUILDING;
                try {
                    _instance.init();
                } catch (ConfigurationException exc) {
                    cacheState = BAD;
                    throw exc;
                }
                cacheState = EXISTS;
                break;
            case BUILDING:
                log("instance() during BUILDING state.");
                log("This message may be not an error if the application is initializing.");
                break;
            case EXISTS:
                break;
            case BAD:
                log("instance() during BAD state.");
                log("This message indicates that the configuration mechanism is not working properly.");
                break;
            default:
                String msg = "Internal error: unknown state: " + cacheState;
                log(msg);
                throw new ConfigurationException(msg);
        } // switch

        return _instance;
    }

    /**
     * One queued delivery; the same event is paired once with each listener set that holds a
     * listener for it.
     */
    static class ListenerEventPair {

        ConfigurationListener listener;

        ConfigurationEvent event;

        ListenerEventPair(ConfigurationListener listener, ConfigurationEvent event) {
            this.listener = listener;
            this.event = event;
        }

    }

    /**
     * Answers every external entity with an empty input, so the parser does not fetch DTDs or
     * entities named by their system ids.
     */
    static class DefaultEntityResolver implements EntityResolver {

        public InputSource resolveEntity(String publicId, String systemId) {
            return new InputSource(new StringReader(""));
        }

    }

    private static ConfigurationCache _instance = null;

    /**
     * Static, so it holds the state of the single instance.
     */
    private static int cacheState = NOT_EXISTS;

    private static boolean logEnabled = false;

    /**
     * Used only when documents are parsed; changing it does not affect documents already cached.
     */
    private EntityResolver entityResolver = new DefaultEntityResolver();

    /**
     * File name to parsed document; for a composite file this is the merged result, not the
     * composite document itself.
     */
    private Map documents = new HashMap();

    /**
     * File name to resolved URL; getURL fills it before parsing, so a file whose parse failed can
     * still have an entry here.
     */
    private Map urls = new HashMap();

    /**
     * Global strong and weak listeners; the add methods keep a listener in only one of the two.
     */
    private Set listeners = new HashSet();

    private WeakListeners weakListeners = new WeakListeners();

    /**
     * File name to the set of listeners for that file only; an entry is removed as soon as its set
     * becomes empty.
     */
    private Map filesetListeners = new HashMap();

    private Map filesetWeakListeners = new HashMap();

    /**
     * True from the first enqueue until fireEvents has emptied the queue.
     */
    private boolean isFiringEvents = false;

    /**
     * FIFO queue of ListenerEventPair; events are delivered in the order they were queued.
     */
    private LinkedList listenerEventPairList = new LinkedList();

    /**
     * Sets the static flag, so it affects all logging; init() sets it only once, when the instance
     * is built, so a later call here persists.
     */
    public void setLogEnabled(boolean logEnabled) {
        ConfigurationCache.logEnabled = logEnabled;
    }

    public boolean isLogEnabled() {
        return logEnabled;
    }

    /**
     * A null resolver is allowed: the parsing methods then leave the builder's own resolver in
     * place.
     */
    public synchronized void setEntityResolver(EntityResolver entityResolver) {
        if (isFiringEvents) fireEvents();
        this.entityResolver = entityResolver;
        log("EntityResolver=" + this.entityResolver);
    }

    public synchronized void setDefaultEntityResolver() {
        if (isFiringEvents) fireEvents();
        entityResolver = new DefaultEntityResolver();
        log("EntityResolver=" + entityResolver);
    }

    public synchronized EntityResolver getEntityResolver() {
        if (isFiringEvents) fireEvents();
        return entityResolver;
    }

    /**
     * Synchronized like the methods that change the cache. A null name is rejected rather than
     * reported as not loaded.
     */
    public synchronized boolean isLoaded(String file) {
        if (file == null) throw new IllegalArgumentException("No file specified");
        return documents.containsKey(file);
    }

    /**
     * Parses and caches the file if needed, firing a load event only on a first load, and returns
     * its URL.
     */
    public synchronized URL load(String file) throws ConfigurationException {
        log("load(" + file + ")");
        getDocument(file);
        return (URL) urls.get(file);
    }

    /**
     * The keys are copied before discardAll replaces the maps. All removal events fire before any
     * reload; if one load throws, the remaining files stay unloaded.
     */
    public synchronized void reloadAll() throws ConfigurationException {
        log("reloadAll()");
        if (isFiringEvents) fireEvents();
        Set keys = documents.keySet();
        String arr[] = new String[keys.size()];
        keys.toArray(arr);
        discardAll();
        for (int i = 0; i < arr.length; i++) {
            load(arr[i]);
        }
    }

    /**
     * A file that is not loaded is ignored rather than loaded.
     */
    public synchronized void reload(String file) throws ConfigurationException {
        log("reload(" + file + ")");
        if (isFiringEvents) fireEvents();
        boolean mustReload = documents.containsKey(file);
        if (mustReload) {
            discard(file);
            load(file);
        }
    }

    /**
     * Both maps are replaced before any event is queued, and delivery waits until every removal is
     * queued, so each listener already sees an empty cache.
     */
    public synchronized void discardAll() {
        log("discardAll()");
        if (isFiringEvents) fireEvents();
        Set keys = documents.keySet();
        String arr[] = new String[keys.size()];
        keys.toArray(arr);
        Map oldUrls = urls;
        documents = new HashMap();
        urls = new HashMap();
        for (int i = 0; i < arr.length; i++) {
            ConfigurationEvent event = new ConfigurationEvent(ConfigurationEvent.EVT_FILE_REMOVED, arr[i], (URL) oldUrls.get(arr[i]));
            fireConfigurationEvent(event, false);
        }
        fireEvents();
    }

    /**
     * The URL is read before removal so the event can still carry it.
     */
    public synchronized void discard(String file) {
        log("discard(" + file + ")");
        if (isFiringEvents) fireEvents();
        if (documents.containsKey(file)) {
            URL url = (URL) urls.get(file);
            documents.remove(file);
            urls.remove(file);
            ConfigurationEvent event = new ConfigurationEvent(ConfigurationEvent.EVT_FILE_REMOVED, file, url);
            fireConfigurationEvent(event, true);
        }
    }

    /**
     * Snapshot in HashMap order; later changes to the cache do not affect the returned array.
     */
    public synchronized String[] getLoadedFiles() {
        Set keys = documents.keySet();
        String[] arr = new String[keys.size()];
        keys.toArray(arr);
        return arr;
    }

    /**
     * Global registration: it receives events for every file. If the listener was weak it becomes
     * strong.
     */
    public synchronized void addConfigurationListener(ConfigurationListener listener) {
        log("addConfigurationListener(" + listener + ")");
        if (isFiringEvents) fireEvents();
        if (weakListeners.contains(listener)) {
            weakListeners.remove(listener);
        }
        listeners.add(listener);
    }

    public synchronized void addWeakConfigurationListener(ConfigurationListener listener) {
        log("addWeakConfigurationListener(" + listener + ")");
        if (isFiringEvents) fireEvents();
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
        weakListeners.add(listener);
    }

    public synchronized void addConfigurationListener(ConfigurationListener listener, String filename) {
        log("addConfigurationListener(" + listener + ", " + filename + ")");
        List fileList = new ArrayList(1);
        fileList.add(filename);
        addConfigurationListener(listener, fileList);
    }

    public synchronized void addWeakConfigurationListener(ConfigurationListener listener, String filename) {
        log("addWeakConfigurationListener(" + listener + ", " + filename + ")");
        List fileList = new ArrayList(1);
        fileList.add(filename);
        addWeakConfigurationListener(listener, fileList);
    }

    /**
     * For each file the listener joins the strong set and leaves that file's weak set, dropping
     * the weak entry if it empties. A listener also registered globally is queued twice for the
     * same event.
     */
    public synchronized void addConfigurationListener(ConfigurationListener listener, List fileList) {
        log("addConfigurationListener(" + listener + ", " + fileList + ")");
        if (isFiringEvents) fireEvents();
        for (int i = 0; i < fileList.size(); i++) {
            String currFilename = (String) fileList.get(i);
            Set listenersSubset = (Set) filesetListeners.get(currFilename);
            if (listenersSubset == null) {
                listenersSubset = new HashSet();
                filesetListeners.put(currFilename, listenersSubset);
            }
            listenersSubset.add(listener);
            WeakListeners weakListenersSubset = (WeakListeners) filesetWeakListeners.get(currFilename);
            if (weakListenersSubset != null) {
                weakListenersSubset.remove(listener);
                if (weakListenersSubset.size() == 0) {
                    filesetWeakListeners.remove(currFilename);
                }
            }
        }
    }

    public synchronized void addWeakConfigurationListener(ConfigurationListener listener, List fileList) {
        log("addWeakConfigurationListener(" + listener + ", " + fileList + ")");
        if (isFiringEvents) fireEvents();
        for (int i = 0; i < fileList.size(); i++) {
            String currFilename = (String) fileList.get(i);
            WeakListeners weakListenersSubset = (WeakListeners) filesetWeakListeners.get(currFilename);
            if (weakListenersSubset == null) {
                weakListenersSubset = new WeakListeners();
                filesetWeakListeners.put(currFilename, weakListenersSubset);
            }
            weakListenersSubset.add(listener);
            Set listenersSubset = (Set) filesetListeners.get(currFilename);
            if (listenersSubset != null) {
                listenersSubset.remove(listener);
                if (listenersSubset.size() == 0) {
                    filesetListeners.remove(currFilename);
                }
            }
        }
    }

    /**
     * Removes only the global registrations; per-file registrations stay.
     */
    public synchronized void removeConfigurationListener(ConfigurationListener listener) {
        log("removeConfigurationListener(" + listener + ")");
        if (isFiringEvents) fireEvents();
        listeners.remove(listener);
        weakListeners.remove(listener);
    }

    public synchronized void removeConfigurationListener(ConfigurationListener listener, String filename) {
        log("removeConfigurationListener(" + listener + ", " + filename + ")");
        List fileList = new ArrayList(1);
        fileList.add(filename);
        removeConfigurationListener(listener, fileList);
    }

    public synchronized void removeConfigurationListener(ConfigurationListener listener, List fileList) {
        log("removeConfigurationListener(" + listener + ", " + fileList + ")");
        if (isFiringEvents) fireEvents();
        for (int i = 0; i < fileList.size(); i++) {
            String currFilename = (String) fileList.get(i);
            Set listenersSubset = (Set) filesetListeners.get(currFilename);
            if (listenersSubset != null) {
                listenersSubset.remove(listener);
                if (listenersSubset.size() == 0) {
                    filesetListeners.remove(currFilename);
                }
            }
            WeakListeners weakListenersSubset = (WeakListeners) filesetWeakListeners.get(currFilename);
            if (weakListenersSubset != null) {
                weakListenersSubset.remove(listener);
                if (weakListenersSubset.size() == 0) {
                    filesetWeakListeners.remove(currFilename);
                }
            }
        }
    }

    /**
     * Cached URLs win; otherwise the file name is looked up as a resource of this class's class
     * loader and the result is cached even before the document is parsed.
     */
    public synchronized URL getURL(String file) throws ConfigurationException {
        if (isFiringEvents) fireEvents();
        URL url = (URL) urls.get(file);
        if (url != null) return url;
        url = getClass().getClassLoader().getResource(file);
        if (url == null) {
            log("File not found: " + file);
            throw new ConfigurationException(
                    "Configuration file not found" +
                    " (File:" + file +
                    ", Node:-" +  // node
                    ", XPath:-" + // xpath
                    ")");
        }
        urls.put(file, url);
        log("URL: " + url);
        return url;
    }

    /**
     * A cached document is returned without any event. On a first load, any failure of reading or
     * merging is logged and wrapped with the file name, and nothing is put into documents.
     */
    synchronized Document getDocument(String file) throws ConfigurationException {
        if (isFiringEvents) fireEvents();
        if (file == null) throw new IllegalArgumentException("No file specified");
        Document document = (Document) documents.get(file);
        if (document != null) return document;
        URL currentUrl = getURL(file);
        log("Reading: " + currentUrl);
        try {
            document = readDocument(currentUrl);
            documents.put(file, document);
            urls.put(file, currentUrl);
            ConfigurationEvent event = new ConfigurationEvent(ConfigurationEvent.EVT_FILE_LOADED, file, (URL) urls.get(file));
            fireConfigurationEvent(event, true);
        } catch (Throwable thr) {
            log(thr);
            throw new ConfigurationException("File: " + file, thr);
        }
        return document;
    }

    /**
     * Builds a namespace-aware parser with the current resolver and merges the parts listed under
     * the given root; a ConfigurationException passes through unwrapped, and other failures are
     * wrapped.
     */
    synchronized Document readCompositeConfiguration(URL baseUrl, Document document) throws ConfigurationException {
        try {

            if (!isCompositeConfiguration(document)) {
                throw new ConfigurationException("given document is not a composite configuration");
            }

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            DocumentBuilder db = dbf.newDocumentBuilder();
            if (entityResolver != null) {
                db.setEntityResolver(entityResolver);
            }

            Element root = document.getDocumentElement();
            return readCompositeConfiguration(baseUrl, db, root);

        } catch (ConfigurationException exc) {
            throw exc;
        } catch (Exception exc) {
            throw new ConfigurationException("Cannot read composite configuration", exc);
        }
    }

    /**
     * Needs a namespace-aware DOM; otherwise getLocalName is null and the check is false.
     */
    static boolean isCompositeConfiguration(Document document) {
        // Namespace is CONFIG_NS
        // Local name is config
        Element root = document.getDocumentElement();
        String namespace = root.getNamespaceURI();
        String localName = root.getLocalName();
        return CONFIG_NS.equals(namespace) && "config".equals(localName);
    }

    /**
     * The numbered properties are read from 1 upward until the first missing one, so with .1 and
     * .3 set but not .2, the class in .3 is never run. A failing class stops the rest and leaves
     * the cache BAD.
     */
    private void init() throws ConfigurationException {
        // Logging
        String val = System.getProperty(DEBUG_PROPERTY);
        if (val != null) {
            logEnabled = val.equalsIgnoreCase("true");
            log("STARTED");
        } else {
            logEnabled = false;
        }
        // Initialization classes
        init(System.getProperty(INIT_PROPERTY));
        init(System.getProperty("configuration.init0"));
        boolean loop = true;
        for (int i = 1; loop; i++) {
            String propertyName = INIT_PROPERTY + '.' + i;
            val = System.getProperty(propertyName);
            if (val != null) {
                init(val);
            } else {
                loop = false;
            }
        }
    }

    /**
     * Only the side effects of the no-argument constructor matter; the created object is
     * discarded.
     */
    private void init(String className) throws ConfigurationException {
        if (className == null) return;
        log("Initialization class: " + className);
        try {
            Class.forName(className).newInstance();
        } catch (Exception exc) {
            throw new ConfigurationException("Error during initialization: " + exc, exc);
        }
    }

    /**
     * Queues the event for the global strong, global weak, per-file strong and per-file weak
     * listeners, in that order; with doFire false the caller must drain the queue later.
     */
    private void fireConfigurationEvent(ConfigurationEvent evt, boolean doFire) {
        this.isFiringEvents = true;
        for (Iterator i = listeners.iterator(); i.hasNext();) {
            ConfigurationListener listener = (ConfigurationListener) i.next();
            listenerEventPairList.addLast(new ListenerEventPair(listener, evt));
        }
        for (Iterator i = weakListeners.iterator(); i.hasNext();) {
            ConfigurationListener listener = (ConfigurationListener) i.next();
            listenerEventPairList.addLast(new ListenerEventPair(listener, evt));
        }
        String filename = evt.getFile();
        Set fileListeners = (Set) filesetListeners.get(filename);
        if (fileListeners != null) {
            for (Iterator j = fileListeners.iterator(); j.hasNext();) {
                ConfigurationListener fileListener = (ConfigurationListener) j.next();
                listenerEventPairList.addLast(new ListenerEventPair(fileListener, evt));
            }
        }
        WeakListeners weakFileListeners = (WeakListeners) filesetWeakListeners.get(filename);
        if (weakFileListeners != null) {
            for (Iterator j = weakFileListeners.iterator(); j.hasNext();) {
                ConfigurationListener fileListener = (ConfigurationListener) j.next();
                listenerEventPairList.addLast(new ListenerEventPair(fileListener, evt));
            }
        }
        if (doFire) fireEvents();
    }

    /**
     * A listener that calls back into the cache drains the rest of the queue inside that call, so
     * the outer loop may find it already empty. A listener exception is printed and does not stop
     * later deliveries.
     */
    private void fireEvents() {
        if (!isFiringEvents) return;
        while (listenerEventPairList.size() != 0) {
            ListenerEventPair pair = (ListenerEventPair) listenerEventPairList.removeFirst();
            log("Firing " + pair.event + " to " + pair.listener);
            try {
                if (pair.event.getEvent() == ConfigurationEvent.EVT_FILE_LOADED) {
                    pair.listener.configurationLoaded(pair.event);
                } else {
                    pair.listener.configurationDiscarded(pair.event);
                }
            } catch (Throwable exc) {
                exc.printStackTrace();
            }
        }
        this.isFiringEvents = false;
    }

    /**
     * Writes to standard output; a Throwable is turned into its message followed by its stack
     * trace.
     */
    private static void log(Object obj) {
        if (logEnabled) {
            if (obj instanceof Throwable) {
                Throwable exc = (Throwable) obj;
                StringWriter out = new StringWriter();
                PrintWriter print = new PrintWriter(out);
                print.println(exc.getMessage());
                exc.printStackTrace(print);
                obj = out.toString();
            }
            System.out.println("ConfigurationCache: " + obj);
        }
    }

    /**
     * For a composite root, the URL of the composite file is the base against which its listed
     * documents are resolved.
     */
    private Document readDocument(URL url) throws Exception {

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        DocumentBuilder db = dbf.newDocumentBuilder();
        if (entityResolver != null) {
            db.setEntityResolver(entityResolver);
        }

        // Read document
        Document document = readXML(url, db);

        Element root = document.getDocumentElement();

        String namespace = root.getNamespaceURI();
        String localName = root.getLocalName();

        if (CONFIG_NS.equals(namespace) && "config".equals(localName)) {
           return readCompositeConfiguration(url, db, root);
        }

        return document;
    }

    private Document readXML(URL url, DocumentBuilder db)
            throws Exception {

        log("Reading: " + url);

        // The system id lets the parser resolve relative references inside the file against its
        // URL; the finally block closes the raw stream even if parsing fails.
        InputStream is = url.openStream();
        try {
        BufferedInputStream in = new BufferedInputStream(is, 4096);
        InputSource source = new InputSource(in);
        source.setSystemId(url.toString());
        Document document = db.parse(source);

        return document;
        } finally {
            is.close();
        }

    }

    private Document readXML(URL baseUrl, DocumentBuilder db, Element documentElement)
            throws Exception {

        String documentName = documentElement.getAttribute("document");
        return readXML(baseUrl, db, documentName);
    }

    private Document readXML(URL baseUrl, DocumentBuilder db, String relativeLocation)
            throws Exception {

        if (relativeLocation.startsWith("file://")) {
            relativeLocation = relativeLocation.substring(7);
        }

        URL url = new URL(baseUrl, relativeLocation);
        return readXML(url, db);
    }

    /**
     * The local documents shadows the cache field. Document elements are found among all
     * descendants in document order; the first parsed becomes the result and each later one is
     * merged into it. With no document elements the result is null.
     */
    private Document readCompositeConfiguration(URL baseUrl, DocumentBuilder db, Element config)
            throws Exception {

        NodeList documents = config.getElementsByTagNameNS(CONFIG_NS, "document");

        Document document = null;
        for (int i = 0; i < documents.getLength(); i++) {
            Element documentElement = (Element) documents.item(i);
            Document currentDocument = readXML(baseUrl, db, documentElement);
            if (document == null) {
                document = currentDocument;
            } else {
                mergeXML(document, currentDocument, documentElement);
            }
        }

        return document;

    }

    /**
     * Each merging element under this document element is applied in turn, so later fragments are
     * appended after earlier ones.
     */
    private void mergeXML(Document global, Document current, Element currentElement)
            throws Exception {

        NodeList fragments = currentElement.getElementsByTagNameNS(CONFIG_NS, "merging");

        for (int i = 0; i < fragments.getLength(); i++) {
            Element fragmentElement = (Element) fragments.item(i);
            mergeFragment(global, current, fragmentElement);
        }
    }

    /**
     * src is evaluated against the part being merged and dest against the accumulated document.
     * Each selected node is deep-copied with importNode, because DOM rejects appending a node
     * owned by another document, then appended to the first dest match. The dest path is evaluated
     * only when src selects something.
     */
    private void mergeFragment(Document global, Document current, Element fragmentElement)
            throws Exception {

        String src = fragmentElement.getAttribute("src");
        String dest = fragmentElement.getAttribute("dest");

        List sources = selectNodeList(current, src);

        if (sources != null && sources.size() > 0) {

            Node destNode = selectSingleNode(global, dest);

            for (Iterator it = sources.iterator(); it.hasNext();) {
                Node node = (Node) it.next();
                node = global.importNode(node, true);
                destNode.appendChild(node);
            }

        }

    }

    /**
     * The XPath is compiled on every call; selectSingleNode returns the first match in document
     * order, or null.
     */
    private Node selectSingleNode(Node contextNode, String xpath) throws Exception {
        DOMXPath domXPath = new DOMXPath(xpath);
        return (Node) domXPath.selectSingleNode(contextNode);
    }

    private List selectNodeList(Node contextNode, String xpath) throws Exception {
        DOMXPath domXPath = new DOMXPath(xpath);
        return domXPath.selectNodes(contextNode);
    }

}
