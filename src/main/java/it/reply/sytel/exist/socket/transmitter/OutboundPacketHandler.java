package it.reply.sytel.exist.socket.transmitter;

import it.reply.sytel.exist.socket.Packet;
import it.reply.sytel.exist.socket.PacketHandlerException;
import it.reply.sytel.exist.util.socket.SocketRW;

import org.w3c.dom.Node;

/**
 *
 *  OutboundPacketHandler.java
 *  A generic packet handler for outbound communication on sockets.
 */
public interface OutboundPacketHandler {

    /**
    * Initializes itself with given parameters.
    *
    * @param   configNode  A DOM node containing all necessary initialization
    *                      parameters.
    * @throws  PacketHandlerException if any error occurred during
    *                                 initialization.
    */
    public void init(Node configNode) throws PacketHandlerException;

    /**
    * Method used to serialize and send an outgoing request packet on the
    * outgoing socket.
    *
    * @param  reqPkt the outgoing Packet
    * @param  outboundSocketRW socket to use for sending data over network
    * @throws PacketHandlerException if any error occurs
    */
    public void serializeRequestPacket(Packet reqPkt
                                      ,SocketRW outboundSocketRW)
    throws PacketHandlerException;

    /**
    * Method used to receive and de-serialize the common reply packet on
    * outbound sockets.
    *
    * @param  socketRW socket to use for receiving the reply packet
    * @param  reqPkt the previously sent request Packet
    * @return it.reply.sytel.exist.socket.Packet the received packet
    * @throws PacketHandlerException if any error occurs
    */
    public Packet receiveReplyPacket(SocketRW socketRW, Packet reqPkt)
    throws PacketHandlerException;

} // OutboundPacketHandler
