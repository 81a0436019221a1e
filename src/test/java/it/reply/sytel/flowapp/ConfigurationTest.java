/*
 * Checks the flowapp Configuration: a composite file merges its documents into one tree, Factory
 * builds and initializes the configured child for a type, and a start path can use a registered
 * namespace prefix.
 */
package it.reply.sytel.flowapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import it.reply.sytel.exist.config.InitializationException;
import it.reply.sytel.flowapp.configuration.Configurable;
import it.reply.sytel.flowapp.configuration.Configuration;
import it.reply.sytel.flowapp.configuration.Factory;

import org.apache.log4j.Logger;
import org.junit.Test;

public class ConfigurationTest {

    public static class Plugin implements Configurable {
        String name;

        public void init(Configuration cfg) throws InitializationException {
            // Reads the element's name attribute, or null when it is absent.
            name = cfg.get("@name", null);
        }
    }

    @Test
    public void compositeFileMergesItsDocumentsIntoSubConfigurations() throws Exception {
        Configuration cfg = new Configuration("flowapp/composite.xml", "/app");
        Configuration[] services = cfg.getSubConfigurations("services/service");
        assertEquals(2, services.length);
        // The second service's timeout comes from a merged document and is read as an int. A path
        // that matches nothing returns the given default 9.
        assertEquals("b", services[1].get("@name"));
        assertEquals(7, services[1].getInteger("@timeout"));
        assertEquals(9, cfg.getInteger("services/service[@name='x']/@timeout", 9));
    }

    @Test
    public void factoryBuildsTheConfigurableChildOfAType() throws Exception {
        Configuration cfg = new Configuration("flowapp/base.xml", "/app");
        // createChildObjectByType builds the queue child's class, here Plugin, and its init sets
        // the name to first.
        Plugin plugin = (Plugin) new Factory(Logger.getLogger(getClass())).createChildObjectByType(cfg, "queue");
        assertEquals("first", plugin.name);
        assertTrue(cfg.exists("services/service[@name='a']"));
    }

    @Test
    public void startingNodeIsSelectedWithTheRegisteredNamespaces() throws Exception {
        // The fl prefix in the start path resolves only because its namespace is registered with
        // the configuration.
        Configuration cfg = new Configuration("flowapp/flows.xml", "/fl:flows");
        assertEquals("f1", cfg.get("fl:flow/@name"));
    }
}
