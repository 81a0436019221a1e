/*
 * Registers a ConfigurationReloadProxy under JMX once an MBean server is available. init collects
 * name/value properties from configuration, expanding ${name} with system properties, and forces
 * the Component key. initializeMBeanServer first unregisters any earlier instance under that
 * descriptor and those properties, then registers a new proxy, so init must run first.
 */
package it.reply.sytel.exist.configuration.reloader;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.jmx.JMXEntryPoint;
import it.reply.sytel.exist.jmx.MBeanServerInitializer;
import it.reply.sytel.exist.log.EAILogger;

import java.util.Hashtable;

import javax.management.MBeanServer;

import org.apache.log4j.Logger;

/**
 * This class is used by the JMX init system to register
 * an MBean to reload configuration files.
 */
public class RegisterConfigurationReloaderProxy implements MBeanServerInitializer
{

    /**
     * Key/value pairs passed to JMXEntryPoint for both unregistering and registering; filled by
     * init.
     */
    private Hashtable properties = new Hashtable();
    private String descriptorName;
    private static final Logger logger = EAILogger.getLogger( RegisterConfigurationReloaderProxy.class );
              
    
    public final void init ( Configuration conf ) throws Exception
    {
        try
        {
            // A failure while reading these entries is printed and does not stop init; the
            // properties read so far are kept.
            Configuration[] list = conf.getSubConfigurations( "property" );

            for ( int i = 0; i < list.length; i++ )
            {
                Configuration node = list[i];

                // A missing name or value attribute is stored as 'undef'.
                String key = node.get( "@name", "undef" );
                String value = node.get( "@value", "undef" );
                properties.put( key, expand(value) );
            }
        }
        catch ( Exception exc )
        {
            exc.printStackTrace();
        }

        
        // Put after the loop, so it overrides any configured Component entry; the properties
        // therefore always carry Component=ConfigurationReload, the pair in
        // ConfigurationReloadProxy.JMX_FILTER.
        properties.put( ConfigurationReloadProxy.JMX_KEY_NAME, 
        				ConfigurationReloadProxy.JMX_KEY_VALUE );
        descriptorName = conf.get( "descriptor/@name", "ConfigurationReloader" );
    }



    /*
     * Expand any ${var} in the string value
     */ 
    private String expand(String text)
    {
        // idx marks where the next search starts; it moves past each inserted value, so text
        // coming from a system property is never expanded again.
        int idx = 0;

        while (true) 
        {
            int beginIndex = text.indexOf("${", idx);
            if (beginIndex == -1) break;
        
            int endIndex = text.indexOf("}", beginIndex);
            // An unterminated '${' stops expansion, leaving the rest of the text unchanged.
            if (endIndex == -1) break; // error in the string
        
            String propName = text.substring(beginIndex+2, endIndex);
            // An unset property expands to its own name, e.g. with 'env'=prod, '${env}-bus'
            // becomes 'prod-bus', but with env unset it becomes 'env-bus'.
            String paramValue = System.getProperty(propName, propName);

            text = text.substring(0, beginIndex) 
                     + paramValue 
                     + text.substring(endIndex+1);
    
            idx = beginIndex + paramValue.length();
        }

        return text;
    }




    public final void initializeMBeanServer (MBeanServer server) throws Exception
    {
		JMXEntryPoint jmx = JMXEntryPoint.instance();
		ConfigurationReloadProxy proxy = new ConfigurationReloadProxy();

		// Unregister any previous instance, ignoring failures
		try { jmx.unregisterObject(proxy, descriptorName, properties); } catch (Exception exc) { logger.warn("Exception unregistering JMX Object.");}

		// Registration failures are not caught here and propagate to the caller.
		jmx.registerObject(proxy, descriptorName, properties);        
    }
}
