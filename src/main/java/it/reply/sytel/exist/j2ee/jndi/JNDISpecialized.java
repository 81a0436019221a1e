package it.reply.sytel.exist.j2ee.jndi;

import it.reply.sytel.exist.config.Configuration;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;

/**
 * The interface JNDISpecialized allows to specialize the JNDI using
 * a specific implementation.
 */
public interface JNDISpecialized
{
	/**
	 * Receives the provider configuration and the JNDI environment before any context is
	 * requested.
	 */
	public void init(Configuration conf, Hashtable properties) throws Exception;
	
	public Context getInitialContext() throws NamingException;
}
