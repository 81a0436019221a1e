package it.reply.sytel.exist.socket;

/**
 * Raised when a Packet cannot be built from a raw message.
 */
public class PacketException extends Exception 
{
	private static final long serialVersionUID = 1L;

	public PacketException(String message) 
	{
		super(message);
	}
}
