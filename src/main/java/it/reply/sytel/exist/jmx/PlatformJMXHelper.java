/*
 * Implements JMXHelper by delegating to JMXEntryPoint and JMXUtils for everything local, while
 * init fills a name-to-URL table that only the two-argument queryGlobalMbeanServer reads. The
 * local and global variants of invoke reach the same server, since both pass a null server name to
 * JMXUtils, which accepts no other.
 */
package it.reply.sytel.exist.jmx;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.ConfigurationException;
import it.reply.sytel.exist.config.InitializationException;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/**
 * The local and the global MBean server are both the one JMXEntryPoint found. A single peer of
 * the cluster is reached through the JDK's JMX remote connector at the URL its server node gives,
 * e.g. &lt;server name="srv1" url="service:jmx:rmi:///jndi/rmi://host:9999/jmxrmi"/&gt;.
 */
public class PlatformJMXHelper implements JMXHelper
{
	private Map<String, String> peers = new HashMap<String, String>();

	public void init(Configuration conf) throws InitializationException
	{
		try
		{
			Configuration[] servers = conf.getSubConfigurations("server");
			for (int i = 0; i < servers.length; i++)
				peers.put(servers[i].get("@name", ""), servers[i].get("@url", ""));
		}
		catch (ConfigurationException exc)
		{
			throw new InitializationException("Error reading the peer servers", exc);
		}
	}

	public Set<ObjectName> queryLocalMbeanServer(String query) throws Exception
	{
		return server().queryNames(new ObjectName(query), null);
	}

	public Set<ObjectName> queryGlobalMbeanServer(String query) throws Exception
	{
		return queryLocalMbeanServer(query);
	}

	public Set<ObjectName> queryGlobalMbeanServer(String server, String query) throws Exception
	{
		String url = peers.get(server);
		// Checked before connecting, so an unknown name costs no network call.
		if (url == null)
			throw new IllegalArgumentException("Unknown server: " + server);
		// A new connection is made for every call and closed in finally once the names have been
		// read; nothing is cached between queries.
		JMXConnector connector = JMXConnectorFactory.connect(new JMXServiceURL(url));
		try
		{
			MBeanServerConnection connection = connector.getMBeanServerConnection();
			return connection.queryNames(new ObjectName(query), null);
		}
		finally
		{
			connector.close();
		}
	}

	public Object invokeLocalMbeanServer(ObjectName objName, String opName, Object[] params, String[] signature) throws Exception
	{
		return JMXUtils.invoke(objName.toString(), opName, params, signature, true, null);
	}

	public Object invokeGlobalMbeanServer(ObjectName objName, String opName, Object[] params, String[] signature) throws Exception
	{
		return JMXUtils.invoke(objName.toString(), opName, params, signature, false, null);
	}

	public Object getGlobalAttibute(ObjectName objName, String attributeName) throws Exception
	{
		// get always returns an Object[]; for a plain name it has one element, and a pattern with
		// no match makes index 0 throw ArrayIndexOutOfBoundsException.
		return ((Object[]) JMXUtils.get(objName.toString(), attributeName, false, null))[0];
	}

	public void registerLocalMbean(Object mbean, ObjectName name) throws Exception
	{
		JMXEntryPoint.instance().registerMBean(mbean, name);
	}

	public void unregisterLocalMbean(ObjectName name) throws Exception
	{
		JMXEntryPoint.instance().unregisterObject(name);
	}

	private static MBeanServer server() throws Exception
	{
		return JMXEntryPoint.instance().getMBeanServer();
	}
}
