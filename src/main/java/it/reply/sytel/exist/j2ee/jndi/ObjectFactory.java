/*
 * Contract for building the object that JndiLoader binds from one configuration entry.
 */
package it.reply.sytel.exist.j2ee.jndi;

import it.reply.sytel.exist.config.Configuration;

public interface ObjectFactory
{
	public Object createObject(Configuration configuration) throws Exception;
}
