package it.reply.sytel.exist.socket.receiver;

import it.reply.sytel.exist.socket.Packet;
import it.reply.sytel.exist.socket.ProtocolHandlerException;

import org.w3c.dom.Node;

/**
 * Defines the behaviour of the component that is in charge of handling the fields of the Packet instance: it needs to be 
 *     implemented for each supported packet structure.
 * It needs to be configured to the application and it implements the communication protocol's policies.
 */

public interface InboundProtocolHandler
{

	/**
	 * Receives the handler's configuration node. getRequiredResponseType decides whether
	 * acknowledgeDataPacket is used: ACKNOWLEDGE requests it, while APPLICATION leaves replies to
	 * the application. checkDataPacket and handleControlPacket may return null, which means no
	 * reply is sent.
	 */
	public void init(Node configNode) throws ProtocolHandlerException;

	/**
	 * This method supports for each incoming data packet request for the kind of sending behaviour expected for the generated answer, if any.
	 * 
	 * @return Passes back an InboundResponseType object: 
	 *             the value will be InboundResponseType.ACKNOWLEDGE means the acknowledge packet method must be requested after the request packet was archived
	 */
	public InboundResponseType getRequiredResponseType();

	/**
	 * This method is applied to complete an header with data coming from the payload before the packet is archived, 
	 *     and it returns a Packet object in answer to the passed same one.
	 * 
	 * @param reqPkt			The data packet request
	 * @return					The Packet in answer to the passed one, if any
	 * @throws ProtocolHandlerException
	 */
	public Packet checkDataPacket(Packet reqPkt) throws ProtocolHandlerException;

	/**
	 * This method is applied to send back an acknowledge packet on the reception of a incoming data packet whenever set by the protocol policies.
	 * 
	 * @return					The acknowledge packet
	 * @throws ProtocolHandlerException
	 */
	public Packet acknowledgeDataPacket(Packet reqPkt) throws ProtocolHandlerException;

	/**
	 * A "control" packet is a generic packet that is used as a special request to the the inbound socket, and may or not 
	 *     trigger a specific operation on it or a further behaviour: it can be used to ask the socket to answer back 
	 *     with a particular packet used generally for packet checkings of any type (counters, ID request and so on...).
	 * This method will be called if the ReceiverPhase's phase is REQUEST_RECEIVED.
	 * 
	 * @param reqPkt		The control packet request
	 * @return				The returned Packet must be used to reply to the peer: if the returned value is NULL no reply will be sent back 
	 * 						(this represents the default behaviour).
	 * @throws ProtocolHandlerException
	 */
	public Packet handleControlPacket(Packet reqPkt) throws ProtocolHandlerException;

}
