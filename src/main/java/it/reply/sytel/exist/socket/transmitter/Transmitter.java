package it.reply.sytel.exist.socket.transmitter;

import it.reply.sytel.exist.socket.Packet;

import java.net.SocketAddress;

import org.w3c.dom.Node;

/**
*
*  Transmitter.java
*  A generic socket-based message transmitter for EAI modules.
*/
public interface Transmitter {

    /**
    * Initializes itself with given parameters.
    *
    * @param   configNode  A DOM node containing all necessary initialization
    *                      parameters.
    * @throws  TransmitterException if any error occurred during
    *                               initialiazation.
    */
    public void init(Node configNode) throws TransmitterException;

    /**
     * Set the packet handler as needed by the outbound communication
     * with the remote host.
     *
     * @param  ph the packet handler
     * @throws TransmitterException if any error occurs
     */
    public void setPacketHandler(OutboundPacketHandler ph)
    throws TransmitterException;

    /**
    * Send a request packet to the remote host using the default channel/socket.
    *
    * @param reqPkt the Packet instance containing the request packet to
    *               send on the socket channel
    * @throws TransmitterException if any error occurs
    * @return it.reply.sytel.exist.socket.Packet the received awaited reply
    */
    public Packet sendRequest(Packet reqPkt) throws TransmitterException;

    /**
    * Send a request packet to the remote host using the default channel/socket.
    *
    * @param   reqPkt the Packet instance containing the request packet to
    *                 send on the socket channel
    * @throws TransmitterException if any error occurs
    */
    public void sendAsyncRequest(Packet reqPkt) throws TransmitterException;

    /**
    * Send a request packet to the remote host using the specified channel/socket.
    *
    * @param reqPkt the Packet instance containing the request packet to
    *               send on the socket channel
    * @param theAddress the SocketAddress object containing the remote address
    *                   to connect to
    * @throws TransmitterException if any error occurs
    * @return it.reply.sytel.exist.socket.Packet the received awaited reply
    */
    public Packet sendRequest(Packet reqPkt, SocketAddress theAddress)
    throws TransmitterException;

    /**
    * Send a request packet to the remote host using the specified channel/socket.
    * Asynchronous communication: the remote host will not reply using the
    * created socket.
    *
    * @param reqPkt the Packet instance containing the request packet to
    *               send on the socket channel
    * @param theAddress the SocketAddress object containing the remote address
    *                   to connect to
    * @throws TransmitterException if any error occurs
    */
    public void sendAsyncRequest(Packet reqPkt
                                ,SocketAddress theAddress)
    throws TransmitterException;

    /**
     * Releases whatever the transmitter holds. The TCP and UDP transmitters open and close a
     * socket inside each send and keep none between calls, so their versions do nothing. A caller
     * may still call it once the transmitter is no longer needed.
     */
    public void terminate();

} // Transmitter
