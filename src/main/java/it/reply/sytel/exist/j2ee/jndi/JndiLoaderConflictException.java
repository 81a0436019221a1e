/*
 * Checked exception that JndiLoader throws when a component of a binding path is already bound to
 * an object that is not a context.
 */
package it.reply.sytel.exist.j2ee.jndi;

/**
 * A conflict exception in loading the JNDI.
 */
public class JndiLoaderConflictException extends Exception
{
	public JndiLoaderConflictException()
	{
		super();
	}

	public JndiLoaderConflictException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public JndiLoaderConflictException(String message)
	{
		super(message);
	}

	public JndiLoaderConflictException(Throwable cause)
	{
		super(cause);
	}
}
