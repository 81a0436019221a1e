package it.reply.sytel.exist.socket.transmitter;

import it.reply.sytel.exist.socket.Packet;
import it.reply.sytel.exist.socket.PacketException;
import it.reply.sytel.exist.socket.PacketHandlerException;
import it.reply.sytel.exist.socket.SimplePacket;
import it.reply.sytel.exist.util.socket.SocketRW;
import it.reply.sytel.exist.util.socket.SocketRWException;

import org.w3c.dom.Node;

/**
 *
 *  SimpleOutboundPacketHandler.java
 *  A packet handler for outbound communication on sockets using
 *  SimplePacket instances.
 */
public class SimpleOutboundPacketHandler
implements OutboundPacketHandler {

    public SimpleOutboundPacketHandler() {}

    /**
    * Initializes itself with given parameters.
    *
    * @param   configNode  A DOM node containing all necessary initialization
    *                      parameters.
    * @throws  PacketHandlerException if any error occurred during
    *                                 initialization.
    */
    public void init(Node configNode)
    throws PacketHandlerException {}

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
    throws PacketHandlerException {

        // check parameters
        if (reqPkt == null) {
            throw new PacketHandlerException("Passed Packet object is NULL.");
        }

        // check if packet is really a SimplePacket instance
        try {

            // Only a SimplePacket carries the raw byte message this handler writes, so any other
            // Packet type is rejected before anything reaches the socket.
            if (!(reqPkt instanceof SimplePacket)) {
                throw new PacketHandlerException("Passed Packet instance is " +
                                                 "NOT a SimplePacket instance");
            }

            byte[] rawMessage = ((SimplePacket)reqPkt).getRawMessage();

            // The socket is checked after the packet type, so a non-SimplePacket is reported even
            // when the socket is also null.
            if (outboundSocketRW == null) {
                throw new PacketHandlerException("Passed SocketRW object is " +
                                                 "NULL.");
            }

            // The raw message is written exactly as stored in the packet. No framing or length
            // prefix is added here.
            outboundSocketRW.writeBytes(rawMessage);

        } catch (SocketRWException exc) {

            // Only the text of the socket error is kept in the new message; the original exception
            // is not attached as a cause.
            throw new PacketHandlerException("Error while sending request " +
                                             "packet on outbound channel: " +
                                             exc);

        }

    }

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
    throws PacketHandlerException {

        if (socketRW == null) {
            throw new PacketHandlerException("Passed SocketRW object is NULL.");
        }

        Packet receivedPkt = null;

        try {

            // read a message from the given input stream
            byte[] rawMessage = socketRW.readBytes(100);

            // if rawMessage read from socket is null, then returned Packet
            // is null, too
            if (rawMessage != null) {

                // Unlike a null read, which gives a null reply, an empty array is treated as an
                // error.
                if (rawMessage.length == 0) {
                    throw new PacketHandlerException("Received raw message " +
                                                     "is null or empty");
                }

                // A parsing failure surfaces as PacketException and is wrapped below.
                receivedPkt = SimplePacket.createPacket(rawMessage);

            }

        } catch (SocketRWException exc) {

            throw new PacketHandlerException("I/O error while receiving raw " +
                                             "message from outbound socket: " +
                                             exc);

        } catch (PacketException exc) {

            throw new PacketHandlerException("Error while creating Packet " +
                                             "object from received raw " +
                                             "message: " + exc);

        } catch (RuntimeException exc) {

            // Runtime failures during packet creation are also converted, so callers see a
            // PacketHandlerException rather than an unchecked error.
            throw new PacketHandlerException("Runtime error while creating " +
                                             "Packet object: " + exc);

        }

        // Null when the read returned null, so callers must handle a null reply.
        return receivedPkt;

    }

} // SimpleOutboundPacketHandler
