package it.reply.sytel.exist.socket;

import it.reply.sytel.flowapp.util.binary.ByteArrayConverter;

/**
 * A simple implementation of the Packet interface.  
 * Only the payload is handled in this implementation and there is no header at all.  
 * Only data packets are managed.
 */

public class SimplePacket implements Packet 
{
	/**
	 * Holds the received array itself, not a copy.
	 */
	protected byte[] payload;
	
	@Override
	public boolean isDataPacket()
	{
		return true;
	}
	
	@Override
	public boolean isControlPacket()
	{
		return false;
	}

	@Override
	public byte[] getHeader()
	{
		// SimplePacket has no header, so callers must accept null.
		return null;
	}

	@Override
	public byte[] getPayload()
	{
		return payload;
	}

	/**
	 * The raw message is the payload and nothing more.
	 */
	public byte[] getRawMessage()
	{
		return getPayload();
	}
	
	/**
	 * The only way to build a SimplePacket. A null array raises PacketException.
	 */
	public static Packet createPacket(byte[] rawMessage) throws PacketException
	{
		return new SimplePacket(rawMessage);
	}

	@Override
	public String toString()
	{
		// Dump of the payload
		return ByteArrayConverter.dumpByteArray(payload,4);
	}

	private SimplePacket(byte[] rawMessage) throws PacketException
	{
		if (rawMessage == null) {
			throw new PacketException("Passed byte array is NULL");
		}
		// Kept by reference, so later changes to the caller's array show through.
		this.payload = rawMessage;
	}
}
