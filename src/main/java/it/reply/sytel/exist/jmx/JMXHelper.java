/*
 * Contract for querying and invoking MBeans on a local MBean server and on a global one,
 * optionally on a named server, and for registering local MBeans. It extends Configurable, and
 * JMXHelperConfigurationFile holds an XML file name.
 */
package it.reply.sytel.exist.jmx;

import it.reply.sytel.exist.config.Configurable;

import java.util.Set;

import javax.management.ObjectName;

public interface JMXHelper
extends Configurable
{
    final static String JMXHelperConfigurationFile = "JMXHelperConfiguration.xml";

    Set<ObjectName> queryLocalMbeanServer(String query)
	throws Exception;

    Set<ObjectName> queryGlobalMbeanServer(String server, String query)
	throws Exception;

    Set<ObjectName> queryGlobalMbeanServer(String query)
	throws Exception;

    /**
     * params and signature are parallel arrays of arguments and their type names, as
     * MBeanServer.invoke expects.
     */
    Object invokeLocalMbeanServer(ObjectName objName, String opName, Object[] params, String[] signature) 
	throws Exception;

    Object invokeGlobalMbeanServer(ObjectName objName, String opName, Object[] params, String[] signature)
	throws Exception;

    Object getGlobalAttibute(ObjectName objName, String attributeName)
	throws Exception;

    void registerLocalMbean(Object mbean, ObjectName name)
    throws Exception;
    
    void unregisterLocalMbean(ObjectName name)
    throws Exception;
    
}
