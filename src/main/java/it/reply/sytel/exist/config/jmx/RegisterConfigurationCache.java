/*
 * Prepares a JMX registration for a ConfigurationProxy. init reads property children into a
 * name/value table, expanding ${...} references, then adds a Component key and reads the
 * descriptor name. initializeMBeanServer uses both, so init must run first.
 */
package it.reply.sytel.exist.config.jmx;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.jmx.JMXEntryPoint;
import it.reply.sytel.exist.jmx.MBeanServerInitializer;
import it.reply.sytel.exist.log.EAILogger;

import java.util.Hashtable;

import javax.management.MBeanServer;

import org.apache.log4j.Logger;

/**
 * This class is useful to configure the registration of an instance of the
 * MBean: {@link ConfigurationProxy}.
 */
public class RegisterConfigurationCache implements MBeanServerInitializer {

	private Hashtable properties;
	private String descriptorName;

	public RegisterConfigurationCache() {
		properties = new Hashtable();
	}

	@Override
	public final void init(Configuration conf) throws Exception {
		try {
			Configuration[] configs =
				conf.getSubConfigurations("property");
			for (int i = 0; i < configs.length; i++) {
				Configuration config = configs[i];
				// Missing name or value attributes become "undef".
				String key = config.get("@name", "undef");
				String value = config.get("@value", "undef");
				properties.put(key, expand(value));
			}
		} catch (Exception exc) {
			// Read errors are printed and ignored, so the Component key and descriptor name are
			// still set.
			exc.printStackTrace();
		}

		// Set after the loop, so it overrides any property named Component.
		properties.put("Component", "ConfigurationProxy");
		this.descriptorName =
			conf.get("descriptor/@name", "Configuration");		
	}

	/**
	 * Replaces ${...} references with the matching system property value,
	 * or with the property name itself when it is not set.
	 */
	private String expand(String text) {
		int idx = 0;
		for (;;) {
			int beginIndex = text.indexOf("${", idx);

			// Example: "${a}/x" with system property a unset becomes "a/x".
			if (beginIndex == -1) {
				return text;
			}

			int endIndex = text.indexOf("}", beginIndex);

			// An unclosed "${" stops expansion and returns the text as it stands.
			if (endIndex == -1) {
				break;
			}

			String propName = text.substring(beginIndex + 2, endIndex);
			String paramValue = System.getProperty(propName, propName);
			text =
				text.substring(0, beginIndex)
					+ paramValue
					+ text.substring(endIndex + 1);
			// Resumes after the inserted value, so a value that itself contains "${" is not
			// expanded again.
			idx = beginIndex + paramValue.length();
		}
		return text;
	}
	
	private static final Logger logger = EAILogger.getLogger(RegisterConfigurationCache.class);

	@Override
	public final void initializeMBeanServer(MBeanServer server)
		throws Exception {
		JMXEntryPoint jmx = JMXEntryPoint.instance();
		ConfigurationProxy proxy = new ConfigurationProxy();
		try {
			// Unregisters first so that a repeated initialization does not collide with an earlier
			// registration; a failure here is only logged.
			jmx.unregisterObject(proxy, descriptorName, properties);
		}catch(Exception exc) {
			logger.warn("Exception unregistering JMX Object.");
		}
		jmx.registerObject(proxy, descriptorName, properties);
	}
}
