/*
 * Checked exception that packet handlers raise when receiving, building or serializing a packet
 * fails; each constructor passes its arguments to Exception.
 */
package it.reply.sytel.exist.socket;

public class PacketHandlerException extends Exception 
{
	private static final long serialVersionUID = -5910277799974479072L;

	public PacketHandlerException() 
	{
		super();
	}

	public PacketHandlerException(String message) 
	{
		super(message);
	}

	public PacketHandlerException(String message, Throwable cause) 
	{
		super(message, cause);
	}

	public PacketHandlerException(Throwable cause) 
	{
		super(cause);
	}

}
