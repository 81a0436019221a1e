/*
 * Enumeration of the reply modes a protocol handler can request. The private constructor limits
 * instances to the two constants, so identity comparison works and toString names each one.
 */
package it.reply.sytel.exist.socket.receiver;

public class InboundResponseType
{
	public static final InboundResponseType ACKNOWLEDGE = new InboundResponseType();
	public static final InboundResponseType APPLICATION = new InboundResponseType();

	@Override
	public String toString()
	{
		String result = null;
		if (this == ACKNOWLEDGE) {
			result = "ACKNOWLEDGE";
		} else if (this == APPLICATION) {
			result = "APPLICATION";
		}
		return result;
	}

	private InboundResponseType()
	{
		// Restrict further instantiations
	}
}
