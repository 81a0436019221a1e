/*
 * Enumeration of the transports ReceiverFactory can build. Instances are compared by identity, and
 * toString gives their label.
 */
package it.reply.sytel.exist.socket.receiver;

public class ReceiverType
{
	public static final ReceiverType TCP_IP = new ReceiverType();
	public static final ReceiverType UDP = new ReceiverType();

	@Override
	public String toString() 
	{
		String result = null;
		if (this == TCP_IP) {
			result = "TCP-IP";
		} else if (this == UDP) {
			result = "UDP";
		}
		return result;
	}

	private ReceiverType() 
	{
		// Restrict further instantiations
	}
}
