package it.reply.sytel.exist.log;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.ConfigurationCache;
import it.reply.sytel.exist.config.ConfigurationEvent;
import it.reply.sytel.exist.config.ConfigurationException;
import it.reply.sytel.exist.config.ConfigurationListener;
import it.reply.sytel.exist.config.PrivilegedConfigurationAccess;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;
import org.w3c.dom.Document;

	/**
	 * Logging system Log4j wrapper. Log4j is configured calling {@link DOMConfigurator#configure(org.w3c.dom.Element)} with the configuration
	 * on xml file.
	 * 
	 * Following an example of configuration file
	 * 
	 * <pre>
	 * &lt;?xml version="1.0" encoding="UTF-8" ?&gt;
	 * &lt;!DOCTYPE log4j:configuration SYSTEM "log4j.dtd"&gt;
	 * 
	 * &lt;log4j:configuration xmlns:log4j="http://jakarta.apache.org/log4j/"&gt;
	 * 
	 *    &lt;!-- notice that the sintax of the tag: log4j:configuration is important --&gt;
	 *    
	 *    &lt;!-- Appenders --&gt;
	 *    &lt;appender name="console" class="org.apache.log4j.ConsoleAppender"&gt;
	 *       &lt;param name="Target" value="System.out" /&gt;
	 *       &lt;layout class="org.apache.log4j.PatternLayout"&gt;
	 *          &lt;param name="ConversionPattern" value="%-4r [%t] %-5p %c %x - %m%n" /&gt;
	 *       &lt;/layout&gt;
	 *    &lt;/appender&gt;
	 *    &lt;appender name="ChainsawConsole" class="org.apache.log4j.net.SocketAppender"&gt;
	 *       &lt;param name="RemoteHost" value="127.0.0.1" /&gt;
	 *       &lt;param name="Port" value="2000" /&gt;
	 *       &lt;param name="LocationInfo" value="true" /&gt;
	 *    &lt;/appender&gt;
	 *        
	 *    &lt;!-- Root Logger --&gt;
	 *    &lt;root&gt;
	 *       &lt;level value="error"/&gt;
	 *       &lt;appender-ref ref="console"/&gt;
	 *       &lt;appender-ref ref="ChainsawConsole"/&gt;
	 *    &lt;/root&gt;
	 *    
	 *    &lt;logger name="NIGValidator.category"&gt;
	 *       &lt;level value="debug"/&gt;
	 *    &lt;/logger&gt;
	 * 
	 * &lt;/log4j:configuration&gt;
	 * </pre>
	 * 
	 * 
	 */
	public final class EAILogger
	{
	
		/**
		 * Set once and never reset. setConfigurationFile() is refused after that, and getLogger()
		 * reads it outside the lock, so init() checks it again inside.
		 */
		private static boolean initialized = false;
		private static String configurationFile = "exist-log4j.xml";
		private static ConfigurationListener configurationListenerConfiguration = null;
	
		/**
		 * Prevents the creation of an EAILogger.
		 */
		private EAILogger()
		{
		}
	
		/**
		 * Initializes the Logger. Reads the configuration file
		 */
		private synchronized static void init()
		{
			if( initialized )
			{
				return;
			}
			// Set before registering, so a failed registration or load is not retried by later
			// getLogger() calls.
			initialized = true;
	
			registerConfiguration();
		}
	
		/**
		 * Reads the configuration file registering a ConfigurationListener to the
		 * ConfigurationCache. If the configuration file changes and it is loaded
		 * again the ConfigurationListenerConfiguration will reconfigure Log4J.
		 */
		private static void registerConfiguration()
		{
			// The listener is built and registered at most once, so repeated calls do not add
			// duplicate listeners to the ConfigurationCache.
			if( EAILogger.configurationListenerConfiguration == null )
			{
				EAILogger.configurationListenerConfiguration = new ConfigurationListener()
				{
					@Override
					public void configurationLoaded(final ConfigurationEvent event)
					{
						StdOutLoggerSwitch.info("EAILogger configurationLoaded called from ConfigurationCache");
						EAILogger.configurationChanged(event);
					}
	
					@Override
					public void configurationDiscarded(
					ConfigurationEvent event)
					{
						StdOutLoggerSwitch.info("EAILogger configurationDiscarded called from ConfigurationCache");
					}
				};
	
				try
				{
					final ConfigurationCache configCache =
						ConfigurationCache.instance();
					// The listener is registered before load(), so a loaded event raised by this
					// first load can reach it and configure Log4J.
					configCache.addConfigurationListener(
						EAILogger.configurationListenerConfiguration,
						EAILogger.configurationFile);
					configCache.load(EAILogger.configurationFile);
				}
				catch(ConfigurationException e)
				{
					// Errors are printed and not rethrown, so getLogger() still returns a Log4J
					// logger when the file cannot be registered or loaded.
					StdOutLoggerSwitch.error("EAILogger. Exception into register or loading the file:[" + configurationFile + "]");
					e.printStackTrace();
				}
			}
		}
	
		/**
		 * Gets the location of the Log4J configuration file.
		 * 
		 * @return the URL of the configuration file, relative to the current
		 *         directory.
		 */
		public static String getConfigurationFile()
		{
			return configurationFile;
		}
	
		/**
		 * Sets the location of the Log4J configuration file. New Logger instances
		 * will gather information from the new configuration file, but existing
		 * Logger instances will still use the old configurations.
		 * 
		 * @param _configurationFile
		 *            the URL of the configuration file, relative to the current
		 *            directory, or the same as a certain entry in exist.xml
		 *            configuration file
		 * @throws IllegalStateException
		 *             if an initialization has already been done by a call to
		 *             <code>EAILogger.getLogger()</code>.
		 */
		public static void setConfigurationFile(String _configurationFile)
			throws IllegalStateException
		{
			// This only works before the first getLogger() call. After that, the registered
			// listener stays bound to the old file name.
			if( initialized )
			{
				throw new IllegalStateException(
					"Cannot set the configuration file: Log4J already initialized.");
			}
			EAILogger.configurationFile = _configurationFile;
		}
	
		/**
		 * Gets a <code>Logger</code> instance from Log4J, initializing the
		 * Configuration if not already done. The Logger instances already obtained
		 * are not affected on eventual reload of Log4J configuration.
		 * 
		 * @param cls
		 *            the class to init.
		 * @return the <code>Logger</code> instance of the class
		 */
		public static Logger getLogger( Class cls )
		{
			if( !initialized )
			{
				init();
			}
			return Logger.getLogger( cls);
		}
	
		/**
		 * Gets a <code>Logger</code> instance from Log4J, initializing the
		 * Configuration if not already done. The Logger instances already obtained
		 * are not affected on eventual reload of Log4J configuration.
		 * 
		 * @param logger
		 *            the name of the logger.
		 * @return the <code>Logger</code> instance with the given name
		 */
		public static Logger getLogger(String logger)
		{
			if( !initialized )
			{
				init();
			}
			return Logger.getLogger( logger );
		}
	
		/**
		 * Reloads the Configuration file to registered ConfigurationListeners,
		 * thus reconfiguring Log4J and any other listening Componentes.
		 */
		private static void reloadConfiguration()
		{
	
//			Get the configuration (forcing a reload)	
			try
			{
				// The reload goes through a new Configuration on the same file name, not through
				// ConfigurationCache. A ConfigurationException is printed and not passed to the
				// caller.
				Configuration conf = new Configuration(EAILogger.configurationFile);
				conf.reload();
			}
			catch(ConfigurationException exc)
			{
				StdOutLoggerSwitch.error("EAILogger. Exception into reloading the Configuration log4j");
				exc.printStackTrace();
	
			}
	
		}
	
		/**
		 * Forces a reconfiguration of the Logger by reloading its configuration
		 * file. Any objects which are listening as ConfigurationListeners are
		 * notified.
		 */
		public static void reload()
		{
			reloadConfiguration();
		}
	
		/**
		 * Called when a configuration file is loaded. If the loaded file is the
		 * Log4J configuration file, Log4J is reconfigured with it.
		 * 
		 * @param event
		 *            the ConfigurationEvent that caused this method to be called.
		 */
		private static void configurationChanged(final ConfigurationEvent event)
		{
			StdOutLoggerSwitch.info("Initializing Log4J with URL: " + event.getURL() + "]...");
			// Only event code 2 for the current configurationFile reconfigures Log4J. Any other
			// event or file only produces the two info lines.
			if(event.getEvent() == ConfigurationEvent.EVT_FILE_LOADED && event.getFile().equals(configurationFile))
			{
				StdOutLoggerSwitch.info("Initializing Log4J with URL: " + event.getURL());
				final Configuration configuration = new Configuration(EAILogger.configurationFile);
				Document document = null;
		
				try
				{
					document = (new PrivilegedConfigurationAccess(configuration)).getDocument();
					// The whole document element is passed to DOMConfigurator, so the file's root
					// must be the log4j:configuration element.
					DOMConfigurator.configure(document.getDocumentElement());
				}
				catch (ConfigurationException e)
				{
					StdOutLoggerSwitch.error("EAILogger. Exception into configurationChanged log4j");
					e.printStackTrace();
				}
			}
			// This DONE line is printed for every event, including those that were skipped.
			StdOutLoggerSwitch.info("Initializing Log4J with URL: " + event.getURL() + "]... DONE");
		}
}
