/*
 * Keeps a JNDI namespace in step with jndi.xml through a lazily created singleton that reads every
 * provider entry. For each enabled provider it opens that provider's JNDI context and binds
 * objects built from its factory entries, while disabled providers and entries are unbound. Each
 * object is made in two stages: a Factory instantiates an ObjectFactory from the entry, and that
 * factory builds the value. Names are split on dots and slashes, and missing intermediate
 * subcontexts are created before the last component is bound. The loader listens on jndi.xml and
 * repeats the whole pass on each configurationLoaded event.
 */
package it.reply.sytel.exist.j2ee.jndi;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.ConfigurationCache;
import it.reply.sytel.exist.config.ConfigurationEvent;
import it.reply.sytel.exist.config.ConfigurationException;
import it.reply.sytel.exist.config.ConfigurationListener;
import it.reply.sytel.exist.config.Factory;
import it.reply.sytel.exist.j2ee.JNDIContext;
import it.reply.sytel.exist.log.EAILogger;

import java.util.StringTokenizer;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * Main class in charge of loading objects in the JNDI.
 * This class is an observer for the <code>jndi.xml</code>
 * configuration file.
 * Use that file to add as many entries to the JNDI directory
 * as you need. That objects are then instanced and kept alive
 * in memory by Java.
 * Since jndi.xml is observed, changing it inmediately modifies
 * the JNDI directory.
 */
public class JndiLoader implements ConfigurationListener
{
	private static final Logger logger = EAILogger.getLogger( JndiLoader.class );

	private static JndiLoader _instance = null;
	
	/**
	 * Synchronized so that concurrent first calls create only one loader, and the first call
	 * performs the initial load of jndi.xml.
	 */
	public static synchronized JndiLoader instance()
	{
		if (_instance == null)
			_instance = new JndiLoader();
		return _instance;
	}
	
	Factory factory;
	
	private JndiLoader()
	{
		// The factory must exist before init runs, because init reaches it through createObject.
		factory = new Factory(logger);
		init();
		try
		{
			ConfigurationCache.instance().addConfigurationListener(this, "jndi.xml");
		}
		catch (ConfigurationException exc)
		{
			logger.error("Error on ConfigurationCache instance: " + exc);
		}
	}
	
	/**
	 * Discarding the configuration leaves the current bindings in place.
	 */
	public void configurationDiscarded(ConfigurationEvent evt)
	{
	}
	
	public void configurationLoaded(ConfigurationEvent evt)
	{
		// Every reload reprocesses all providers. Entries using rebind replace existing objects,
		// while entries using bind keep them.
		init();
	}
	
	private void init()
	{
		Configuration configuration;
		Configuration[] providersConfiguration;
		try
		{
			// If jndi.xml cannot be read, the error is logged and nothing is bound or unbound.
			configuration = new Configuration("jndi.xml");
			providersConfiguration = configuration.getSubConfigurations("/jndi/provider");
		}
		catch (ConfigurationException exc)
		{
			logger.error("Error", exc);
			return;
		}

		try
		{
			ConfigurationCache.instance().addConfigurationListener(this, "jndi.xml");
		}
		catch (ConfigurationException exc)
		{
			logger.error("Error on ConfigurationCache instance: " + exc);
		}
		
		for (int i=0; i<providersConfiguration.length; i++)
		{
			String providerName = "";
			// Each provider has its own try, so a failure in one is logged and the remaining
			// providers are still processed.
			try
			{
				Configuration providerConfiguration = providersConfiguration[i];
				providerName = providerConfiguration.get("@name");
				boolean enabled = providerConfiguration.getBoolean("@enabled");
				if (enabled)
				{
					logger.info("Initializing JNDI: " + providerName);
					loadProvider(providerConfiguration);
				}
				else
				{
					logger.info("Unloading JNDI: " + providerName);
					unloadProvider(providerConfiguration);
				}
			}
			catch (Exception exc)
			{
				logger.error("Error initializing JNDI " + providerName, exc);
			}
		}
	}

	private void loadProvider(Configuration configuration) throws Exception
	{
		// configure JNDI context, which could be specialized
		JNDIContext jndiContext = new JNDIContext(configuration.getSubConfiguration("JNDIContext"));
		Context initialContext = jndiContext.getInitialContext();

		try
		{
			// Only child elements with type='factory' are treated as bindable entries.
			Configuration[] factoriesConfiguration = configuration.getSubConfigurations("*[@type='factory']");
			
			for (int i=0; i<factoriesConfiguration.length; i++)
			{
				String jndiName = "";
				// Starts true, so a failure that happens before @enabled is read is logged as a
				// loading error.
				boolean enabled = true;
				try
				{
					Configuration factoryConfiguration = factoriesConfiguration[i];
					jndiName = factoryConfiguration.get("@jndi-name");
					enabled = factoryConfiguration.getBoolean("@enabled");
					if (enabled)
					{
						logger.info("Loading object: " + jndiName);
						loadObject(initialContext, factoryConfiguration, jndiName);
					}
					else
					{
						logger.info("Unloading object: " + jndiName);
						unloadObject(initialContext, jndiName);
					}
				}
				catch (Exception exc)
				{
					logger.error("Error " + (enabled ? "" : "un") + "loading object " + jndiName, exc);
				}
			}
		}
		finally
		{
			// The context is closed even when reading the factory entries throws.
			jndiContext.close();
		}
	}
	
	private void unloadProvider(Configuration configuration) throws Exception
	{
		JNDIContext jndiContext = new JNDIContext(configuration.getSubConfiguration("JNDIContext"));
		Context initialContext = jndiContext.getInitialContext();

		try
		{
			// Every factory entry of the provider is unbound, whatever each entry's own @enabled
			// flag says.
			Configuration[] factoriesConfiguration = configuration.getSubConfigurations("*[@type='factory']");
			
			for (int i=0; i<factoriesConfiguration.length; i++)
			{
				String jndiName = "";
				try
				{
					Configuration factoryConfiguration = factoriesConfiguration[i];
					jndiName = factoryConfiguration.get("@jndi-name");
					logger.info("Unloading object: " + jndiName);
					unloadObject(initialContext, jndiName);
				}
				catch (Exception exc)
				{
					logger.error("Error unloading object " + jndiName, exc);
				}
			}
		}
		finally
		{
			jndiContext.close();
		}
	}
	
	private void loadObject(Context initialContext, Configuration configuration, String jndiName) throws Exception
	{
		Object object = createObject(configuration);
		// The operation defaults to rebind when the attribute is absent.
		String operation = configuration.get("@operation", "rebind");
		loadObject(initialContext, object, operation, jndiName);
	}

	private void unloadObject(Context initialContext, String jndiName) throws Exception
	{
		// Unbinds the jndi-name string as given, without the dot and slash splitting that
		// createName applies when binding.
		initialContext.unbind(jndiName);
	}
	
	private void loadObject(Context initialContext, Object object, String operation, String jndiName) throws Exception
	{
		Name name = createName(jndiName);
		Context context = createIntermediateContexts(initialContext, name);
		// The last component is bound inside the context reached by walking the earlier ones. For
		// jdbc/app.ds, the object is bound as ds inside jdbc/app.
		String lastName = (String) name.get(name.size() - 1); 
		
		// Only rebind and bind have an effect, so any other operation value builds the object but
		// binds nothing.
		if (operation.equals("rebind"))
		{
			context.rebind(lastName, object);
		}
		else if (operation.equals("bind"))
		{
			// With bind, an existing child of the same name is left untouched and the new object
			// is dropped.
			Object oldChild = lookupChild(context, lastName);
			if (oldChild == null)
				context.bind(lastName, object);
		}
	}

	private Object createObject(Configuration configuration) throws Exception
	{
		// The Factory builds an ObjectFactory, such as JavaBeanFactory, from the entry, and that
		// object then builds the value to bind from the same entry.
		ObjectFactory objectFactory = (ObjectFactory) this.factory.createObject(configuration);
		return objectFactory.createObject(configuration);
	}
	
	private Context createIntermediateContexts(Context initialContext, Name name) throws Exception
	{
		int N = name.size();
		Context context = initialContext;
		// Stops one short of the end, because the last component is the binding name and not a
		// context.
		for (int i=0; i < N - 1; i++)
		{
			String component = (String) name.get(i);
			Object child = lookupChild(context, component);
			// Missing components are created as subcontexts and existing contexts are entered. Any
			// other bound object raises JndiLoaderConflictException naming the path prefix.
			if (child == null)
				context = context.createSubcontext(component);
			else if (child instanceof Context)
				context = (Context) child;
			else
				throw new JndiLoaderConflictException("ATTENTION: conflicts with " + toString(name));
		}
		return context;
	}

	private Object lookupChild(Context context, String name) throws Exception
	{
		NamingEnumeration namingEnumeration;
		try
		{
			// If listing "." raises a NamingException, the empty name is listed instead.
			namingEnumeration = context.list(".");
		}
		catch (NamingException exc)
		{
			namingEnumeration = context.list("");
		}
		// Membership is checked by scanning the listing, so an absent name yields null and no
		// lookup is attempted.
		while (namingEnumeration.hasMore())
		{
			NameClassPair nameClassPair = (NameClassPair) namingEnumeration.next();
			if (name.equals(nameClassPair.getName()))
				return context.lookup(name);
		}
		return null;
	}
	
	private Name createName(String jndiName) throws Exception
	{
		// Both dots and slashes separate components and empty tokens are dropped, so a.b/c and
		// a//b.c both give [a, b, c].
		StringTokenizer tokenizer = new StringTokenizer(jndiName, "./", false);
		CompositeName compositeName = new CompositeName();
		while (tokenizer.hasMoreTokens())
			compositeName.add(tokenizer.nextToken());
		return compositeName;
	}

	private String toString(Name name)
	{
		StringBuffer buff = new StringBuffer();
		int N = name.size();
		// Joins every component except the last, each preceded by a slash, so [jdbc, app, ds]
		// becomes /jdbc/app.
		for (int i=0; i < N - 1; i++)
		{
			String component = (String) name.get(i);
			buff.append("/");
			buff.append(component);
		}
		return buff.toString();
	}
}
