/*
 * Supplies JNDI initial contexts built from a stored environment Hashtable, given either to the
 * constructor or to init, which ignores the Configuration. A fresh InitialContext is created on
 * every getInitialContext call, and a null environment gives the default JNDI environment.
 */
package it.reply.sytel.exist.j2ee.jndi;

import it.reply.sytel.exist.config.Configuration;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * The default JNDI specialized.
 */
public class JNDIDefaultSpecialized implements JNDISpecialized
{
	private Hashtable properties;
	
	public JNDIDefaultSpecialized()
	{
	}
	
	public JNDIDefaultSpecialized(Hashtable properties)
	{
		this.properties = properties;
	}
	
	public void init(Configuration conf, Hashtable properties) throws Exception
	{
		this.properties = properties;
	}
	
	public Context getInitialContext() throws NamingException
	{
		return new InitialContext(properties);
	}
}
