/*
 * Supplies the JDK platform MBean server to JMXEntryPoint, and keeps a server name, default
 * platform, that init may replace from @server-name.
 */
package it.reply.sytel.exist.jmx;

import it.reply.sytel.exist.config.Configuration;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;

/**
 * Finds the JDK platform MBean server.
 */
public class PlatformMBeanServerFinder implements MBeanServerFinder
{
	private String serverName = "platform";

	public void init(Configuration config) throws Exception
	{
		serverName = config.get("@server-name", serverName);
	}

	public MBeanServer findMBeanServer() throws Exception
	{
		return ManagementFactory.getPlatformMBeanServer();
	}

	public String getServerName()
	{
		return serverName;
	}
}
