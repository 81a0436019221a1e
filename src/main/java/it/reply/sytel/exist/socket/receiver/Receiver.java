package it.reply.sytel.exist.socket.receiver;

import it.reply.sytel.exist.socket.Packet;

import org.w3c.dom.Node;

/**
 * Implementing the Inbound Socket Handler design pattern, the Receiver defines the abstract class structure 
 *     for dealing with transport protocol layer: it arranges and (through its internal objects) it manages 
 *     the communication on a Socket and the explicitly defined data protocol layer.
 */

public interface Receiver 
{
	/**
	 * Configures the receiver from its node.
	 */
	public void init(Node configNode) throws ReceiverException;
	
	/**
	 * One of the ReceiverPhase constants. Control packets are handled in REQUEST_RECEIVED.
	 */
	public ReceiverPhase getPhase();

	public void setPacketHandler(InboundPacketHandler inboundPktHnd) throws ReceiverException;
	
	// Invokes receive on the inbound socket and parse the data to retrieve the packet..
	public Packet receiveRequest() throws ReceiverException;
	
	// Takes the packet and serializes it to the outbound socket.
	public void sendReply(Packet packet) throws ReceiverException;
	
	/**
	 * Declares no exception, so implementations must handle failures while closing.
	 */
	public void terminate();
	
}
