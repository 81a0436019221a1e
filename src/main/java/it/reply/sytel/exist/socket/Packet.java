package it.reply.sytel.exist.socket;

/**
 * Interface definition for the Packet object type.  
 * This is exchanged on a Socket-based communication channel and passed to protocol handlers for checks.
 */

public interface Packet 
{
	/**
	 * A packet reports whether it carries data or is a control packet.
	 */
	boolean 	isDataPacket();
	boolean 	isControlPacket();
	/**
	 * May return null when a packet has no header, as SimplePacket does.
	 */
	byte[] 		getHeader();
	byte[] 		getPayload();
}
