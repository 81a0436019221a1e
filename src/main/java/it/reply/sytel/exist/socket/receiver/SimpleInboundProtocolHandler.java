/*
 * Protocol handler for SimplePacket traffic that produces no replies. It asks for APPLICATION
 * responses, returns null for a valid data packet and refuses acknowledgements. Each method checks
 * the packet kind first, then that it is a SimplePacket, and throws ProtocolHandlerException on
 * either mismatch.
 */
package it.reply.sytel.exist.socket.receiver;

import it.reply.sytel.exist.socket.Packet;
import it.reply.sytel.exist.socket.ProtocolHandlerException;
import it.reply.sytel.exist.socket.SimplePacket;

import org.w3c.dom.Node;

public class SimpleInboundProtocolHandler implements InboundProtocolHandler 
{

	public SimpleInboundProtocolHandler() 
	{
		super();
	}

	@Override
	public void init(Node configNode) throws ProtocolHandlerException
	{
		// NOP
	}
	
	@Override
	public InboundResponseType getRequiredResponseType()
	{
		// Per the interface contract, anything other than ACKNOWLEDGE means the acknowledge step
		// is not requested.
		return InboundResponseType.APPLICATION;
	}
	    
	@Override
	public Packet checkDataPacket(Packet reqPkt) throws ProtocolHandlerException
	{
		if (reqPkt.isDataPacket()) {
			if (reqPkt instanceof SimplePacket) {
				// There must exist the definition for an APPLICATION's method, so we don't process this packet (returning NULL)
				return null;
			} else {
				throw new ProtocolHandlerException("Passed Packet instance is NOT a SimplePacket instance");
			}
		} else {
			throw new ProtocolHandlerException("Passed Packet instance is NOT a data packet");
		}
	}

	@Override
	public Packet acknowledgeDataPacket(Packet reqPkt) throws ProtocolHandlerException 
	{
		// Every path throws, including a valid SimplePacket data packet, since no acknowledge
		// policy exists.
		if (reqPkt.isDataPacket()) {
			if (reqPkt instanceof SimplePacket) {
				throw new ProtocolHandlerException("No acknowledge policy defined for SimpleInboundProtocol");
			} else {
				throw new ProtocolHandlerException("Passed Packet instance is NOT a SimplePacket instance");
			}
		} else {
			throw new ProtocolHandlerException("Passed Packet instance is NOT a data packet");
		}
	}

	@Override
	public Packet handleControlPacket(Packet reqPkt) throws ProtocolHandlerException 
	{
		// SimplePacket.isControlPacket always returns false, so any SimplePacket passed here gets
		// the not-a-control-packet error.
		if (reqPkt.isControlPacket()) {
			if (reqPkt instanceof SimplePacket) {
				return null; // No reply packet
			} else {
				throw new ProtocolHandlerException("Passed Packet instance is NOT a SimplePacket instance");
			}
		} else {
			throw new ProtocolHandlerException("Passed Packet instance is NOT a control packet");
		}
	}
}
