/*
 * MBean server hook that ignores its configuration and the server, and only forces JndiLoader's
 * singleton to be created. That creation loads jndi.xml and starts listening for changes to it.
 */
package it.reply.sytel.exist.j2ee.jndi;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.jmx.MBeanServerInitializer;

import javax.management.MBeanServer;

public class RegisterJndiLoader implements MBeanServerInitializer {

	public void init(Configuration conf) throws Exception { }

	public void initializeMBeanServer(MBeanServer server) throws Exception {	
		JndiLoader.instance();
	}	
}
