/*
 * Builds a Java bean from a configuration entry, then sets its properties in configuration order.
 * The class comes from @bean-class, and each property child supplies an @property name and an
 * @value string. BeanUtils.setProperty converts each string to the property's type.
 */
package it.reply.sytel.exist.j2ee.jndi;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.Factory;

import org.apache.commons.beanutils.BeanUtils;

/**
 * Use this class to create Java Beans and place them in the JNDI.
 */
public class JavaBeanFactory implements ObjectFactory
{
	private Factory factory;

	public JavaBeanFactory()
	{
		factory = new Factory(null);
	}
	
	public Object createObject(Configuration configuration) throws Exception
	{
		Object obj = factory.createObject(configuration, "@bean-class");
		Configuration[] propertiesConfiguration = configuration.getSubConfigurations("property");
		for (int i=0; i<propertiesConfiguration.length; i++)
		{
			Configuration propertyConfiguration = propertiesConfiguration[i];
			String property = propertyConfiguration.get("@property");
			String value = propertyConfiguration.get("@value");
			BeanUtils.setProperty(obj, property, value);
		}
		return obj;
	}
}
