/*
 * Tests reloading of cached XML configuration in two ways: through a reloader built from
 * ConfigurationReloader.xml, and by invoking the proxy MBean on the platform MBean server. Before
 * each test the JMX entry point is obtained, current.xml is loaded into the ConfigurationCache,
 * and a listener is registered that records each load and discard event as a string. A test clears
 * that list before each step, so each assertion sees only the events of one call. The listener is
 * removed after every test. The proxy test reloads the files it discarded, so later tests find the
 * cache as it was.
 */
package it.reply.sytel.exist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.ConfigurationCache;
import it.reply.sytel.exist.config.ConfigurationEvent;
import it.reply.sytel.exist.config.ConfigurationListener;
import it.reply.sytel.exist.config.Factory;
import it.reply.sytel.exist.configuration.reloader.ConfigurationReloadProxy;
import it.reply.sytel.exist.configuration.reloader.ConfigurationReloader;
import it.reply.sytel.exist.configuration.reloader.JMXXmlConfigurationReloader;
import it.reply.sytel.exist.jmx.JMXEntryPoint;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ConfigurationReloaderTest {

    /**
     * The proxy test finds its MBean on this server, queries it and invokes operations on it.
     */
    private static final MBeanServer SERVER = ManagementFactory.getPlatformMBeanServer();
    /**
     * Signature for MBean operations that take a single String, passed to invoke next to the
     * one-element file argument array.
     */
    private static final String[] ONE_STRING = { String.class.getName() };

    /** Records "loaded:file" and "discarded:file" as the cache fires them. */
    private final List<String> events = new ArrayList<String>();
    private final ConfigurationListener listener = new ConfigurationListener() {
        public void configurationLoaded(ConfigurationEvent evt) { events.add("loaded:" + evt.getFile()); }
        public void configurationDiscarded(ConfigurationEvent evt) { events.add("discarded:" + evt.getFile()); }
    };

    @Before
    public void listen() throws Exception {
        JMXEntryPoint.instance();
        // current.xml is loaded before the listener is added, so this initial load never shows up
        // in events.
        ConfigurationCache.instance().load("current.xml");
        ConfigurationCache.instance().addConfigurationListener(listener);
    }

    @After
    public void stopListening() throws Exception {
        ConfigurationCache.instance().removeConfigurationListener(listener);
    }

    /**
     * Reads ConfigurationReloader.xml, selects the element whose type attribute is reloader, and
     * has Factory build the object from it. The cast throws ClassCastException if the configured
     * class is not a ConfigurationReloader.
     */
    private static ConfigurationReloader shippedReloader() throws Exception {
        Configuration conf = new Configuration("ConfigurationReloader.xml");
        return (ConfigurationReloader) new Factory(null).createObject(conf.getSubConfiguration("//*[@type='reloader']"));
    }

    @Test
    public void reloaderFromTheShippedFileReloadsAndListsThroughTheProxyMBean() throws Exception {
        ConfigurationReloader reloader = shippedReloader();
        // current.xml is listed because the @Before step loaded it.
        assertTrue(Arrays.asList(reloader.getConfigurationItemsNames()).contains("current.xml"));

        // A local reload fires a discard and then a load for the file, so both events must be
        // recorded.
        reloader.reloadLocalConfiguration("current.xml");
        assertTrue(events.toString(), events.contains("discarded:current.xml") && events.contains("loaded:current.xml"));
        events.clear();
        reloader.reloadGlobalConfiguration("current.xml");
        assertTrue(events.toString(), events.contains("loaded:current.xml"));
        events.clear();
        reloader.reloadLocalConfigurations();
        assertTrue(events.toString(), events.contains("loaded:current.xml"));
        events.clear();
        reloader.reloadGlobalConfigurations();
        assertTrue(events.toString(), events.contains("loaded:current.xml"));
        events.clear();
        // main with no arguments must also trigger a reload of the cached file.
        JMXXmlConfigurationReloader.main(new String[0]);
        assertTrue(events.toString(), events.contains("loaded:current.xml"));

        // No proxy carries a Server key here, so the per-server forms find nothing and do nothing.
        events.clear();
        reloader.reloadGlobalConfigurations("srv1");
        assertEquals(0, events.size());
        // No proxy carries the server key srv1, so the per-server name list is empty rather than
        // null.
        assertEquals(0, reloader.getConfigurationItemsNames("srv1").length);
    }

    @Test
    public void proxyMBeanOperationsRunThroughThePlatformServer() throws Exception {
        // Takes the first MBean matching the proxy filter; next() throws NoSuchElementException if
        // no proxy is registered.
        ObjectName proxy = SERVER.queryNames(new ObjectName(ConfigurationReloadProxy.JMX_FILTER), null).iterator().next();
        Object[] file = { "current.xml" };
        SERVER.invoke(proxy, "discardLocal", file, ONE_STRING);
        // After discardLocal the cache no longer reports the file as loaded; loadLocal on the next
        // line puts it back.
        assertFalse(ConfigurationCache.instance().isLoaded("current.xml"));
        SERVER.invoke(proxy, "loadLocal", file, ONE_STRING);
        assertTrue(Arrays.asList((String[]) SERVER.invoke(proxy, "getLoadedFiles", null, null)).contains("current.xml"));

        events.clear();
        SERVER.invoke(proxy, "reloadLocal", file, ONE_STRING);
        assertTrue(events.toString(), events.contains("discarded:current.xml") && events.contains("loaded:current.xml"));
        events.clear();
        // Operations without parameters are invoked with null params and a null signature.
        SERVER.invoke(proxy, "reloadAllLocal", null, null);
        assertTrue(events.toString(), events.contains("loaded:current.xml"));

        // Snapshot of the loaded files taken before discardAllLocal empties the cache, so the loop
        // below can load each of them again.
        String[] loaded = (String[]) SERVER.getAttribute(proxy, "loadedFiles");
        SERVER.invoke(proxy, "discardAllLocal", null, null);
        // The loadedFiles attribute must read as an empty array once everything is discarded.
        assertEquals(0, ((String[]) SERVER.getAttribute(proxy, "loadedFiles")).length);
        // Later test classes expect their files (TaskConfig.xml) still in the cache.
        for (int i = 0; i < loaded.length; i++)
            SERVER.invoke(proxy, "loadLocal", new Object[] { loaded[i] }, ONE_STRING);
    }
}
