/*
 * Checked exception that protocol handlers raise when a packet is of the wrong kind or class, or
 * cannot be acknowledged.
 */
package it.reply.sytel.exist.socket;

public class ProtocolHandlerException extends Exception 
{
	public ProtocolHandlerException() 
	{
		super();
	}

	public ProtocolHandlerException(String message) 
	{
		super(message);
	}

	public ProtocolHandlerException(String message, Throwable cause) 
	{
		super(message, cause);
	}

	public ProtocolHandlerException(Throwable cause) 
	{
		super(cause);
	}

}
