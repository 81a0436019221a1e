/*
 * Takes a Configuration through init and sets up a given MBeanServer.
 */
package it.reply.sytel.exist.jmx;

import it.reply.sytel.exist.config.Configuration;

import javax.management.MBeanServer;

public interface MBeanServerInitializer
{
	void init(Configuration config)
	throws Exception;
	
	void initializeMBeanServer(MBeanServer server)
	throws Exception;
}
