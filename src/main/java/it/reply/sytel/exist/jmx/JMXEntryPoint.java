/*
 * Keeps one process-wide handle on an MBean server and registers plain objects on it as model
 * MBeans. instance() builds it lazily from JMXEntryPoint.xml: a finder object supplies the server,
 * then initializer objects prepare it, while a static state field records whether building has not
 * started, is running, has finished or has failed. registerObject derives the MBean's interface by
 * reflection in buildInfo and attributeName and names it through buildName. The unregisterObject
 * overloads reuse buildName, so the same descriptor name and properties reach the same MBean.
 */
package it.reply.sytel.exist.jmx;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.Factory;
import it.reply.sytel.exist.log.EAILogger;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.management.Descriptor;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.modelmbean.DescriptorSupport;
import javax.management.modelmbean.ModelMBeanAttributeInfo;
import javax.management.modelmbean.ModelMBeanConstructorInfo;
import javax.management.modelmbean.ModelMBeanInfoSupport;
import javax.management.modelmbean.ModelMBeanNotificationInfo;
import javax.management.modelmbean.ModelMBeanOperationInfo;
import javax.management.modelmbean.RequiredModelMBean;

import org.apache.log4j.Logger;

/**
 * Single access point to the MBean server. The server is located by the configured
 * MBeanServerFinder, then the configured MBeanServerInitializers run in file order.
 * Objects are registered as model MBeans in the ExistBUS domain, named by their key properties
 * plus name=descriptorName.
 */
public final class JMXEntryPoint
{
	public static final String CFG_FILE = "JMXEntryPoint.xml";
	public static final String DOMAIN = "ExistBUS";
	public static final String DESCRIPTOR_KEY = "name";

	/**
	 * Lifecycle of the singleton, kept in state; only instance() changes it, and always under the
	 * class lock.
	 */
	private static final int NOT_EXISTS = 0;
	private static final int BUILDING = 1;
	private static final int EXISTS = 2;
	private static final int BAD = 3;

	private static JMXEntryPoint _instance = null;
	private static int state = NOT_EXISTS;
	private static final Logger logger = EAILogger.getLogger(JMXEntryPoint.class);

	private MBeanServer server;

	private JMXEntryPoint()
	{
	}

	/**
	 * The initializers call instance() again on the same thread: they get the instance already
	 * published in BUILDING state. After a failed start, later calls throw without retrying.
	 */
	public static synchronized JMXEntryPoint instance() throws Exception
	{
		// The method is synchronized, so other threads wait here while one thread builds; Java
		// monitors are reentrant, which is what lets the building thread come back in.
		switch (state)
		{
			case NOT_EXISTS:
				Configuration conf = new Configuration(CFG_FILE, "/JMXEntryPoint");
				Factory factory = new Factory(logger);
				JMXEntryPoint jmx = new JMXEntryPoint();
				try
				{
					MBeanServerFinder finder = (MBeanServerFinder) factory.createChildObject(conf, "MBeanServerFinder");
					finder.init(conf.getSubConfiguration("MBeanServerFinder"));
					jmx.server = finder.findMBeanServer();
				}
				catch (Exception exc)
				{
					// No instance is published on this path, so _instance stays null and every
					// later call takes the BAD branch.
					state = BAD;
					throw exc;
				}
				// Published before the initializers run, because they need it; a failure before
				// this point leaves nothing half-built visible.
				_instance = jmx;
				state = BUILDING;
				try
				{
					jmx.runInitializers(conf, factory);
				}
				finally
				{
					// Set in finally, so an exception from reading the initializer list still
					// propagates but leaves a usable instance with its server for later calls.
					state = EXISTS;
				}
				break;
			case BAD:
				throw new Exception("JMXEntryPoint could not find its MBean server");
			default:
				break;
		}
		return _instance;
	}

	/**
	 * A failing initializer is logged and skipped, so the others still run.
	 */
	private void runInitializers(Configuration conf, Factory factory) throws Exception
	{
		Configuration[] list = conf.getSubConfigurations("MBeanServerInitializer");
		for (int i = 0; i < list.length; i++)
		{
			// Read before the try so the failure log names the configured class even when creating
			// the object fails.
			String cn = list[i].get("@class", "");
			try
			{
				MBeanServerInitializer initializer = (MBeanServerInitializer) factory.createObject(list[i]);
				initializer.init(list[i]);
				initializer.initializeMBeanServer(server);
				logger.info("MBeanServerInitializer done: " + cn);
			}
			catch (Throwable exc)
			{
				// Throwable also covers Errors, such as a linkage error from a bad class.
				logger.error("MBeanServerInitializer failed: " + cn, exc);
			}
		}
	}

	public ObjectName registerObject(Object object, String descriptorName) throws Exception
	{
		return registerObject(object, descriptorName, new Hashtable());
	}

	public ObjectName registerObject(Object object, String descriptorName, Hashtable props) throws Exception
	{
		// Example: descriptorName q1 and props {type=Queue} give an ObjectName with domain
		// ExistBUS and the keys type=Queue and name=q1.
		ObjectName name = buildName(descriptorName, props);
		RequiredModelMBean mbean = new RequiredModelMBean(buildInfo(object, descriptorName));
		// ObjectReference is the managed-resource type RequiredModelMBean accepts; its operations
		// then invoke the object's own methods.
		mbean.setManagedResource(object, "ObjectReference");
		server.registerMBean(mbean, name);
		// Reached only when registration succeeded, so a ModelMBeanUser learns its MBean and name
		// only once they are live on the server.
		if (object instanceof ModelMBeanUser)
			((ModelMBeanUser) object).setMBean(mbean, name);
		return name;
	}

	public void unregisterObject(Object object, String descriptorName, Hashtable props) throws Exception
	{
		unregisterObject(descriptorName, props);
	}

	public void unregisterObject(String descriptorName) throws Exception
	{
		unregisterObject(descriptorName, new Hashtable());
	}

	public void unregisterObject(String descriptorName, Hashtable props) throws Exception
	{
		unregisterObject(buildName(descriptorName, props));
	}

	public void unregisterObject(ObjectName name) throws Exception
	{
		server.unregisterMBean(name);
	}

	public void registerMBean(Object mbean, ObjectName name) throws Exception
	{
		server.registerMBean(mbean, name);
	}

	public MBeanServer getMBeanServer()
	{
		return server;
	}

	private ObjectName buildName(String descriptorName, Hashtable props) throws Exception
	{
		// Copied so the caller's table is left untouched; a name entry in props is overwritten by
		// descriptorName.
		Hashtable keys = new Hashtable(props);
		keys.put(DESCRIPTOR_KEY, descriptorName);
		return new ObjectName(DOMAIN, keys);
	}

	/**
	 * Every public instance method not declared by Object becomes an operation; a getter
	 * (getX or isX, no parameters) also becomes the read-only attribute x.
	 */
	private static ModelMBeanInfoSupport buildInfo(Object object, String descriptorName)
	{
		List attributes = new ArrayList();
		List operations = new ArrayList();
		Method[] methods = object.getClass().getMethods();
		for (int i = 0; i < methods.length; i++)
		{
			Method m = methods[i];
			// getMethods lists public methods including inherited ones; bridge methods are skipped
			// so a generic override is not listed twice.
			if (m.getDeclaringClass() == Object.class || Modifier.isStatic(m.getModifiers()) || m.isBridge())
				continue;
			String attribute = attributeName(m);
			Descriptor od = new DescriptorSupport(new String[] {
				"name=" + m.getName(), "descriptorType=operation",
				"role=" + (attribute == null ? "operation" : "getter"), "currencyTimeLimit=-1" });
			operations.add(new ModelMBeanOperationInfo(m.getName(), m, od));
			if (attribute != null)
			{
				Descriptor ad = new DescriptorSupport(new String[] {
					"name=" + attribute, "descriptorType=attribute",
					"getMethod=" + m.getName(), "currencyTimeLimit=-1" });
				// Readable and never writable; the isIs flag is true for the is-form getters.
				attributes.add(new ModelMBeanAttributeInfo(attribute, m.getReturnType().getName(), attribute,
					true, false, m.getName().startsWith("is"), ad));
			}
		}
		return new ModelMBeanInfoSupport(object.getClass().getName(), descriptorName,
			(ModelMBeanAttributeInfo[]) attributes.toArray(new ModelMBeanAttributeInfo[0]),
			new ModelMBeanConstructorInfo[0],
			(ModelMBeanOperationInfo[]) operations.toArray(new ModelMBeanOperationInfo[0]),
			new ModelMBeanNotificationInfo[0]);
	}

	private static String attributeName(Method m)
	{
		// Examples: getQueueSize() gives queueSize, isRunning() returning boolean gives running,
		// isRunning() returning Boolean gives null, and a method named just get or is gives null
		// through the length check.
		if (m.getParameterTypes().length != 0 || m.getReturnType() == void.class)
			return null;
		String n = m.getName();
		int p = n.startsWith("get") ? 3 : (n.startsWith("is") && m.getReturnType() == boolean.class ? 2 : 0);
		if (p == 0 || n.length() == p)
			return null;
		return Character.toLowerCase(n.charAt(p)) + n.substring(p + 1);
	}
}
