/*
 * Checked exception raised by the crypt providers, optionally wrapping the lower-level cause.
 */
package it.reply.sytel.exist.util.crypt;

public class CryptException extends Exception
{
	private static final long serialVersionUID = 1L;

	public CryptException(String msg)
	{
		super(msg);
	}

	public CryptException(String msg, Throwable exc)
	{
		super(msg, exc);
	}
}
