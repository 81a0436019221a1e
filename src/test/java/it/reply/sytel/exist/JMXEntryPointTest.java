/*
 * Checks JMXEntryPoint against the platform MBean server. instance() must return one shared
 * object, and after it the configuration proxy and reload proxy MBeans are registered. The proxy's
 * operations must run through MBeanServer.invoke. registerObject must expose a plain object's
 * getter and public methods as an attribute and operations under distinct names, each of which can
 * then be unregistered on its own.
 */
package it.reply.sytel.exist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import it.reply.sytel.exist.configuration.reloader.ConfigurationReloadProxy;
import it.reply.sytel.exist.jmx.JMXEntryPoint;
import it.reply.sytel.exist.jmx.ModelMBeanUser;

import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.Hashtable;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.modelmbean.ModelMBean;

import org.junit.Test;

public class JMXEntryPointTest {

    /**
     * Queried directly; the assertions rely on JMXEntryPoint registering its MBeans into the
     * platform server.
     */
    private static final MBeanServer SERVER = ManagementFactory.getPlatformMBeanServer();

    /** A plain object to register: one getter, one operation, and it wants its model MBean. */
    public static class Probe implements ModelMBeanUser {
        int count;
        ObjectName named;
        public int getCount() { return count; }
        /**
         * Overloaded, so MBean invocations must pick the version by their signature array.
         */
        public int add(int n) { return count += n; }
        public int add(int n, int times) { return count += n * times; }
        /**
         * Keeps the last name passed, so the test can see which registration called it most
         * recently.
         */
        public void setMBean(ModelMBean mbean, ObjectName mbeanName) { named = mbeanName; }
        public ModelMBean getMBean(ObjectName mbeanName) { return null; }
    }

    @Test
    public void instanceRunsTheInitializersAndTheirMBeansAreInTheDomain() throws Exception {
        assertSame(JMXEntryPoint.instance(), JMXEntryPoint.instance());
        assertEquals(1, SERVER.queryNames(new ObjectName("ExistBUS:Component=ConfigurationProxy,*"), null).size());
        assertEquals(1, SERVER.queryNames(new ObjectName(ConfigurationReloadProxy.JMX_FILTER), null).size());
    }

    @Test
    public void configurationProxyOperationsRunThroughTheMBeanServer() throws Exception {
        JMXEntryPoint.instance();
        ObjectName proxy = SERVER.queryNames(new ObjectName("ExistBUS:Component=ConfigurationProxy,*"), null).iterator().next();
        // load and reload take the file name with a String signature. Afterwards the loadedFiles
        // attribute must list current.xml.
        SERVER.invoke(proxy, "load", new Object[] {"current.xml"}, new String[] {String.class.getName()});
        SERVER.invoke(proxy, "reload", new Object[] {"current.xml"}, new String[] {String.class.getName()});
        String[] files = (String[]) SERVER.getAttribute(proxy, "loadedFiles");
        assertTrue(Arrays.toString(files), Arrays.asList(files).contains("current.xml"));
        SERVER.invoke(proxy, "discard", new Object[] {"current.xml"}, new String[] {String.class.getName()});
        // The same list is read through the getLoadedFiles operation; after discard it must no
        // longer contain current.xml.
        files = (String[]) SERVER.invoke(proxy, "getLoadedFiles", new Object[0], new String[0]);
        assertFalse(Arrays.toString(files), Arrays.asList(files).contains("current.xml"));
    }

    @Test
    public void descriptorNamesDoNotReplaceEachOtherAndUnregisterRemovesOne() throws Exception {
        JMXEntryPoint jmx = JMXEntryPoint.instance();
        Hashtable props = new Hashtable();
        props.put("Component", "Probe");
        Probe probe = new Probe();
        // The same probe is registered under two descriptor names with one property table.
        // setMBean runs for each registration, so after the second, named holds the internal name.
        ObjectName plain = jmx.registerObject(probe, "Probe", props);
        ObjectName internal = jmx.registerObject(probe, "Probe_Internal", props);
        assertFalse(plain.equals(internal));
        assertEquals(internal, probe.named);
        assertEquals(2, SERVER.queryNames(new ObjectName("ExistBUS:Component=Probe,*"), null).size());
        // Both MBeans wrap the same probe and so share count: first 3, then 3 + 2 * 5 = 13.
        SERVER.invoke(plain, "add", new Object[] {Integer.valueOf(3)}, new String[] {"int"});
        assertEquals(Integer.valueOf(3), SERVER.getAttribute(internal, "count"));
        SERVER.invoke(internal, "add", new Object[] {Integer.valueOf(2), Integer.valueOf(5)}, new String[] {"int", "int"});
        assertEquals(Integer.valueOf(13), SERVER.getAttribute(plain, "count"));
        assertEquals("the caller's properties are reused, so they stay as given", 1, props.size());

        // Unregistering by object, name and properties removes only the plain MBean. The internal
        // one is then removed by its ObjectName.
        jmx.unregisterObject(probe, "Probe", props);
        assertFalse(SERVER.isRegistered(plain));
        assertTrue(SERVER.isRegistered(internal));
        jmx.unregisterObject(internal);
        assertFalse(SERVER.isRegistered(internal));
        // Registered with no property table, it appears under name=Probe, and unregistering by
        // that name alone removes it.
        jmx.registerObject(probe, "Probe");
        jmx.unregisterObject("Probe");
        assertEquals(0, SERVER.queryNames(new ObjectName("ExistBUS:name=Probe,*"), null).size());
    }
}
