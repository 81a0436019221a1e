/*
 * Loads a process-wide map from namespace prefix to namespace URI out of an XML resource on the
 * class path, and answers lookups from it. Every call to instance() goes through the synchronized
 * init(), which builds the singleton and parses the resource only on the first call; later calls
 * see the flag set and return the same object. If the resource is absent or fails to parse, the
 * map stays empty and loading is not tried again.
 */
package it.reply.sytel.flowapp.configuration;

import it.reply.sytel.exist.log.StdOutLoggerSwitch;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * This singleton manages the central registry of the namespaces used in the
 * configurations, for all the classes having XPath configuration.
 */
public class ConfigurationNamespacesRegistry {
    
    public static ConfigurationNamespacesRegistry instance()
    {
        init();
        return _instance;
    }
    
    /**
     * Returns the map's key view rather than a copy; it is empty when the resource could not be
     * loaded.
     */
    public Set<String> getNSPrefixSet() {
       return registry.keySet(); 
    }
    
    public String getNS(String nsPrefix) {
       // Gives null for a prefix that no XPathNamespace element declared.
       return registry.get(nsPrefix); 
    }
    
    // Private implementation
    
    private static final String BASE_CFG_FILENAME = System.getProperty("flowapp.nsregistry.config.file", 
            "flowapp_config_xpath.xml");
    
    /**
     * Resolved once at class initialization from the base name, which the system property
     * flowapp.nsregistry.config.file can override; setting the property later has no effect.
     */
    private static final String CFG_XPATH_CONF = 
                ConfigFilenameManager.getCurrentFilename(BASE_CFG_FILENAME);
    
    private static AtomicBoolean initialized = new AtomicBoolean(false);
    private static ConfigurationNamespacesRegistry _instance;

    private Map<String,String> registry = new HashMap<String,String>();
    
    private ConfigurationNamespacesRegistry() {}
    
    /**
     * Synchronized so only one thread parses. The flag is set even after a failed load, so a
     * broken or absent resource leaves an empty registry for the life of the class.
     */
    private static synchronized void init() {
        if (!initialized.get()) {
            _instance = new ConfigurationNamespacesRegistry();
            
            Document document = null;
            Element root = null;
            
            // Falls back to the system class loader when the class was loaded by the bootstrap
            // loader, which reports a null loader.
            ClassLoader loader = ConfigurationNamespacesRegistry.class.getClassLoader();
            if(loader == null) 
            {
                loader = ClassLoader.getSystemClassLoader();
            }
            
            URL url = loader.getResource(CFG_XPATH_CONF);
            
            if (url!=null) {
                InputStream is = null;
                try {
                    is = url.openStream();
                    BufferedInputStream in = new BufferedInputStream(is,1024);
                    InputSource source = new InputSource(in);
                    // The system id lets the parser resolve relative references against the
                    // resource URL.
                    source.setSystemId(url.toString());
                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    DocumentBuilder db = dbf.newDocumentBuilder();
                    // Every external entity, such as a DTD, is replaced with empty content, so
                    // parsing reads no other files.
                    db.setEntityResolver( new DefaultEntityResolver() );
                    document = db.parse( source );                            
                    root = document.getDocumentElement();
                } catch (Exception exc) {
                    StdOutLoggerSwitch.error("ERROR: cannot load FlowApp configuration namespaces");
                    exc.printStackTrace();
                } finally {
                    // Closing the underlying stream also covers the buffered wrapper. Close errors
                    // are ignored because by then the document is parsed or the load has already
                    // failed.
                    if (is != null) {
                        try {
                            is.close();
                        } catch (Exception closeExc) {
                            // nothing more to do
                        }
                    }
                }
            } else {
                StdOutLoggerSwitch.info("INFO: FlowApp configuration namespaces NOT available");
            }
            
            // root is still null when the resource was missing or the parse threw, and the
            // registry then stays empty.
            if (root!=null) {
                _instance.loadNamespaces(root);
            }
            
            initialized.set(true);
        }
    }
    
    private void loadNamespaces(Element root) {
        NodeList xpathNamespaces = 
            root.getElementsByTagName("XPathNamespace");
        // getElementsByTagName matches XPathNamespace elements at any depth, in document order. A
        // prefix declared twice keeps the later namespace, since put overwrites.
        for (int i=0; i<xpathNamespaces.getLength(); i++) {
            Element node = (Element)xpathNamespaces.item(i);
            String prefix = node.getAttribute("prefix");
            String namespace = node.getAttribute("namespace");
            if (namespace==null) {
                namespace = "";
            }
            StdOutLoggerSwitch.info("### Loading FlowApp configuration namespace: " +
                    prefix + " -> " + namespace);
            registry.put(prefix, namespace);
        }
    }
    
    // Resolves every external entity to empty content
    private static class DefaultEntityResolver implements EntityResolver {   
        @Override
        public InputSource resolveEntity (String publicId, String systemId)  {
            return new InputSource(new StringReader(""));
        }
    }


}
