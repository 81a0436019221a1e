package it.reply.sytel.exist.jmx;

import java.util.Set;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanServer;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;

/**
 * Static access to the MBeans of the server JMXEntryPoint found. A name may be an ObjectName
 * pattern: the call then goes to every matching MBean. The local and the global server are the
 * same one here; the last parameter (a server name) is reserved and must be null.
 */
public final class JMXUtils
{
	private JMXUtils()
	{
	}

	/**
	 * Returns an Object[] holding the attribute of each matching MBean, in query order.
	 */
	public static Object get(String objectNamePattern, String attribute, boolean local, String server) throws Exception
	{
		MBeanServer mbs = server(server);
		ObjectName[] names = names(mbs, objectNamePattern);
		Object[] values = new Object[names.length];
		for (int i = 0; i < names.length; i++)
			values[i] = mbs.getAttribute(names[i], attribute);
		return values;
	}

	/**
	 * A plain name returns the operation's result; a pattern returns an Object[] with one result
	 * per matching MBean and throws InstanceNotFoundException when none matches.
	 */
	public static Object invoke(String objectNamePattern, String operation, Object[] params, String[] signature, boolean local, String server)
			throws Exception
	{
		MBeanServer mbs = server(server);
		ObjectName name = new ObjectName(objectNamePattern);
		if (!name.isPattern())
			return mbs.invoke(name, operation, params, signature);
		ObjectName[] names = names(mbs, objectNamePattern);
		if (names.length == 0)
			throw new InstanceNotFoundException(objectNamePattern);
		Object[] results = new Object[names.length];
		for (int i = 0; i < names.length; i++)
			results[i] = mbs.invoke(names[i], operation, params, signature);
		return results;
	}

	public static void addNotificationListener(String objectName, NotificationListener listener, NotificationFilter filter, Object handback,
			boolean local, String server) throws Exception
	{
		MBeanServer mbs = server(server);
		ObjectName[] names = names(mbs, objectName);
		for (int i = 0; i < names.length; i++)
			mbs.addNotificationListener(names[i], listener, filter, handback);
	}

	public static void removeNotificationListener(String objectName, NotificationListener listener, boolean local, String server) throws Exception
	{
		MBeanServer mbs = server(server);
		ObjectName[] names = names(mbs, objectName);
		for (int i = 0; i < names.length; i++)
			mbs.removeNotificationListener(names[i], listener);
	}

	private static MBeanServer server(String server) throws Exception
	{
		if (server != null)
			throw new IllegalArgumentException("Unknown MBean server: " + server);
		return JMXEntryPoint.instance().getMBeanServer();
	}

	/**
	 * A plain name is used as is, so a missing MBean fails in the call; a pattern is queried.
	 */
	private static ObjectName[] names(MBeanServer mbs, String objectNamePattern) throws Exception
	{
		ObjectName name = new ObjectName(objectNamePattern);
		if (!name.isPattern())
			return new ObjectName[] { name };
		Set set = mbs.queryNames(name, null);
		return (ObjectName[]) set.toArray(new ObjectName[set.size()]);
	}
}
