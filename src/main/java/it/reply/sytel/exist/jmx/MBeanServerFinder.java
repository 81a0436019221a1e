/*
 * Locates an MBeanServer after init with a Configuration, and reports the server's name.
 */
package it.reply.sytel.exist.jmx;

import it.reply.sytel.exist.config.Configuration;

import javax.management.MBeanServer;

public interface MBeanServerFinder
{
	void init(Configuration config)
	throws Exception;
	
	MBeanServer findMBeanServer()
	throws Exception;

	String getServerName();
}
