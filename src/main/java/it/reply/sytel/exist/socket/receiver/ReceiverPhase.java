/*
 * Enumeration of a receiver's states: idle, holding a received request, or stopped. Only these
 * three instances exist, so callers compare by identity.
 */
package it.reply.sytel.exist.socket.receiver;

public class ReceiverPhase
{
	public static final ReceiverPhase IDLE = new ReceiverPhase();
	public static final ReceiverPhase REQUEST_RECEIVED = new ReceiverPhase();
	public static final ReceiverPhase STOPPED = new ReceiverPhase();

	@Override
	public String toString()
	{
		String result = null;
		if (this == IDLE) {
			result = "IDLE";
		} else if (this == REQUEST_RECEIVED) {
			result = "REQUEST_RECEIVED";
		} else if (this == STOPPED) {
			result = "STOPPED";
		}
		return result;
	}

	private ReceiverPhase()
	{
		// Restrict further instantiations
	}
}
