package it.reply.sytel.exist.socket.receiver;

import it.reply.sytel.exist.socket.Packet;
import it.reply.sytel.exist.socket.PacketHandlerException;
import it.reply.sytel.exist.util.socket.SocketRW;

import org.w3c.dom.Node;

/**
 * Defines the behaviour of the component that effectively creates a Packet instance from the data received from a 
 *     Socket-based communication channel and that serializes a Packet object to the text stream delivered on the same 
 *     Socket-based communication channel.
 * It needs to be implemented for each different communication environment there is.
 */

public interface InboundPacketHandler 
{

	/**
	 * Receives the handler's configuration node. Implementations may ignore it, as
	 * SimpleInboundPacketHandler does. receiveRequestPacket may return null when nothing was read.
	 * serializeReplyPacket writes the reply's bytes to the given SocketRW. Both report failures
	 * only as PacketHandlerException.
	 */
	public void init(Node configNode) throws PacketHandlerException;

	/**
	 * Receives bytes from the passed SocketRW, decodes these bytes and produces a Packet instance.
	 * The received data must be reassembled in Packet object: the requirement is that the data integrity must be 
	 *     guaranteed both form the semantic and physical point of view, so at output all the necessary data as to be 
	 *     exposed for further processing (therefore, no reading/writing is allowed at returning end).
	 * 
	 * @return A reference to a Packet instance (exposing the received raw message as its phiysical attribute)
	 * 
	 * @throws PacketHandlerException
	 */
	public Packet receiveRequestPacket(SocketRW socketRW) throws PacketHandlerException;

	/**
	 * Takes the passed Packet instance and arranges the byte[] the Packet is made up of  into a text stream as it 
	 *     needs to be raw-sent on the byte array associated with the passed SocketRW instance.
	 * There is no need to strictly reconstruct a text stream since what is obtained from the received Packet instance 
	 *     is a physical representation of the packet itself: so it is simply the data that are sent, whilst packet 
	 *     boundaries, if any, will be determined backward when the byte array will be handled (refer to the implementations to get more details).
	 */
	public void serializeReplyPacket(Packet rplyPkt, SocketRW inboundSocketRW) throws PacketHandlerException;

}
