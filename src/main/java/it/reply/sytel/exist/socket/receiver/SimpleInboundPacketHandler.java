package it.reply.sytel.exist.socket.receiver;

import it.reply.sytel.exist.socket.Packet;
import it.reply.sytel.exist.socket.PacketException;
import it.reply.sytel.exist.socket.PacketHandlerException;
import it.reply.sytel.exist.socket.SimplePacket;
import it.reply.sytel.exist.util.socket.SocketRW;
import it.reply.sytel.exist.util.socket.SocketRWException;

import org.w3c.dom.Node;

/**
 * A simple implementation for the PacketHandler interface.  
 * The handlers configuration tag is useless in this implementation.
 * <p>Since only simple packets are involved, the structure is really simple:
 * <ul>
 *   <li>all the bytes coming from the input socket are picked up and simply "clan up" in a byte array;
 *   <li>all the bytes of the byte array are used as payload in a simple (but structured) packet, 
 *       byte ordering or endianness aren't worried of;
 *   <li>the raw message of the output packet is written to the socket as answer.
 * </ul>
 */

public class SimpleInboundPacketHandler implements InboundPacketHandler
{
	/**
	 * Since no root tag for a handler's configuration is required, no inner attributes are managed here 
	 *     (and this is obviously true for the SimpleInbound...), so the passed node is ignored.
	 */
	@Override
	public void init(Node configNode) throws PacketHandlerException
	{
		// NOP
	}
	
	/**
	 * Composes all the bytes coming from the input socket's buffer so that these ones are assembled and "ordinately" cast in to a byte[].
	 * 
	 * @return The Packet built from the received bytes, or null if nothing was read
	 */
	@Override
	public Packet receiveRequestPacket(SocketRW socketRW) throws PacketHandlerException
	{
		// A null SocketRW is rejected before any read.
		if (socketRW == null) {
			throw new PacketHandlerException("Passed SocketRW object is NULL.");
		}

		Packet receivedPkt = null;
		
		// Read the content from the channel...
		try {
			byte[] rawMessage = socketRW.readBytes(100);
			// A null read means nothing was received and gives a null packet. An empty array is
			// treated as an error.
			if (rawMessage != null) {
				if (rawMessage.length == 0) {
					throw new PacketHandlerException("Received raw message is null or empty");
				}
				receivedPkt = SimplePacket.createPacket(rawMessage);	
			}
			return receivedPkt;
		} catch (SocketRWException exc) {
			throw new PacketHandlerException("I/O error while receiving raw message from inbound socket: "+exc);
		} catch (PacketException exc) {
			throw new PacketHandlerException("Error while creating Packet object from received raw message: "+exc);
		} catch (RuntimeException exc) {
			throw new PacketHandlerException("Runtime error while creating Packet object: "+exc);
		}
	}
	
	/**
	 * Prints at the output stream of the socket the byte contents of the input <tt>rplyPkt</tt>.
	 */
	@Override
	public void serializeReplyPacket(Packet rplyPkt, SocketRW inboundSocketRW) throws PacketHandlerException
	{
		// At least, the input must not be NULL...
		if (rplyPkt == null) {
			throw new PacketHandlerException("Passed Packet object is NULL.");
		}
		
		try {
			// Only SimplePacket is accepted, because its raw message is the whole reply.
			if (!(rplyPkt instanceof SimplePacket)) {
				throw new PacketHandlerException("Passed Packet instance is NOT a SimplePacket instance");
			}
			byte[] rawMessage = ((SimplePacket)rplyPkt).getRawMessage();
			// The packet is checked before the socket, so packet errors are reported first.
			if (inboundSocketRW == null) {
				throw new PacketHandlerException("Passed SocketRW object is NULL.");
			}
			// The whole raw message is written in a single call, with no framing added.
			inboundSocketRW.writeBytes(rawMessage);
		} catch (SocketRWException exc) {
			throw new PacketHandlerException("Error while sending reply packet on inbound channel: "+exc);
		}
	}
}
