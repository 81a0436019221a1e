package it.reply.sytel.exist.socket.receiver;

/**
 * Raised by Receiver implementations and by ReceiverFactory.
 */
public class ReceiverException extends Exception 
{
	private static final long serialVersionUID = 1L;

	public ReceiverException(String message) 
	{
		super(message);
	}

	public ReceiverException(String message, Throwable cause) 
	{
		super(message, cause);
	}
}
