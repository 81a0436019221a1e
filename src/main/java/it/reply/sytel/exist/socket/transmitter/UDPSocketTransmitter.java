/*
 * Sends packets to a remote host over UDP, using a new DatagramSocket for each request and closing
 * it before the call returns. init reads the default remote address, port, read timeout and buffer
 * sizes from a configuration node, and setPacketHandler supplies the OutboundPacketHandler that
 * turns packets into datagram payloads and back; both must run before a send. sendRequest sends
 * and then waits for one reply on the same socket, while sendAsyncRequest only sends.
 * openClientSocket and closeClientSocket own the socket's life, so nothing stays open between
 * calls.
 */
package it.reply.sytel.exist.socket.transmitter;

import it.reply.sytel.exist.configuration.XMLConfig;
import it.reply.sytel.exist.configuration.XMLConfigException;
import it.reply.sytel.exist.log.EAILogger;
import it.reply.sytel.exist.socket.Packet;
import it.reply.sytel.exist.socket.PacketHandlerException;
import it.reply.sytel.exist.util.socket.SocketRWException;
import it.reply.sytel.exist.util.socket.UDPSocketRW;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

/**
 *
 *  UDPSocketTransmitter.java
 *  Use UDP sockets to perform outbound communications.
 */
public class UDPSocketTransmitter
implements Transmitter {

    private static final Logger logger =
        EAILogger.getLogger(UDPSocketTransmitter.class);

    /**
     * Default destination set by init. It is null until then, which makes the one-argument send
     * methods fail.
     */
    protected InetSocketAddress remoteAddress;

    protected OutboundPacketHandler packetHandler;

    /**
     * Timeout in milliseconds and buffer sizes in bytes. The buffer sizes apply only when above
     * zero, but the timeout is always set, and 0 means wait without limit.
     */
    protected int rxTimeout;
    protected int rxBufferSize;
    protected int txBufferSize;

    /* ACK retries are NOT implemented yet */
    protected int numACKRetries;


    public UDPSocketTransmitter() {}

    /**
     * Initializes itself with given parameters.
     *
     * @param   configNode  A DOM node containing all necessary initialization
     *                      parameters.
     * @throws  TransmitterException if any error occurred during
     * initialiazation.
     */
    public void init(Node configNode)
    throws TransmitterException {

        // Resolves the host name once, so a later change of address is seen only if init runs
        // again. Any failure is rethrown as a TransmitterException.
        try {

            // read configuration elements
            String remoteAddr = XMLConfig.get(configNode, "@remote-address");
            // Remote address and port have no default, unlike the three tuning attributes, which
            // fall back to 0.
            int remotePort = XMLConfig.getInteger(configNode, "@remote-port");

            rxTimeout = XMLConfig.getInteger(configNode, "@rx-timeout", 0);
            rxBufferSize = XMLConfig.getInteger(configNode, "@rx-buffer-size", 0);
            txBufferSize = XMLConfig.getInteger(configNode, "@tx-buffer-size", 0);

            // initialize Transmitter objects
            remoteAddress = new InetSocketAddress(InetAddress.getByName(remoteAddr)
                                                 ,remotePort);

        } catch (UnknownHostException exc) {

            throw new TransmitterException("I/O Error while parsing remote IP " +
                                           "address: " + exc);

        } catch (XMLConfigException exc) {

            throw new TransmitterException("Configuration error during " +
                                           "initialization: " + exc);
        }

    }


    /**
     * Set the packet handler as needed by the outbound communication
     * with the remote host.
     *
     * @param  ph the packet handler
     * @throws TransmitterException if any error occurs
     */
    public void setPacketHandler(OutboundPacketHandler ph)
    throws TransmitterException {

        // A handler, once set, can be replaced but not cleared through this method.
        if (ph != null) {

            this.packetHandler = ph;

        } else {

            throw new TransmitterException("OutboundPacketHandler object is " +
                                           "NULL");
        }

    }

    /**
     * Send a request packet to the remote host using the configured remote
     * address.
     *
     * @param   reqPkt the Packet instance containing the request packet to
     *                 send on the socket channel
     * @throws  TransmitterException if any error occurs
     * @return	it.reply.sytel.exist.socket.Packet the received awaited reply
     */
    public Packet sendRequest(Packet reqPkt)
    throws TransmitterException {

        // Uses the address from init; the overload rejects it if init never ran.
        return sendRequest(reqPkt, remoteAddress);

    }

    /**
     * A new socket sends the request and then waits for the reply. Because the socket is connected
     * to the target, only datagrams from that address are accepted. With rx-timeout at 0 a receive
     * on the socket has no time limit, so a lost datagram can leave the caller waiting. With 3000,
     * the receive times out after three seconds.
     */
    public Packet sendRequest(Packet reqPkt, SocketAddress address)
    throws TransmitterException {

        if (reqPkt == null) {
            throw new TransmitterException("Passed byte array is NULL.");
        }

        if (address == null) {
            throw new TransmitterException("Passed SocketAddress object is " +
                                           "NULL.");
        }

        DatagramSocket clientSocket = null;
        UDPSocketRW socketRW = null;

        try {

            if (packetHandler != null) {

                logger.debug("Opening socket...");
                clientSocket = openClientSocket(address);

                // As in the TCP transmitter, a SocketRWException in this block can only come from
                // this constructor, and it is wrapped below.
                socketRW = new UDPSocketRW(clientSocket);

                logger.debug("Sending packet on channel...");
                packetHandler.serializeRequestPacket(reqPkt
                                                    ,socketRW);

                logger.debug("Packet successfully sent on channel.");

                // read reply packet from stream
                return packetHandler.receiveReplyPacket(socketRW, reqPkt);

            } else {

                throw new TransmitterException("PacketHandler object is NULL");

            }

        } catch (TransmitterException exc) {

            // Passed through, so errors from the handler check and from socket creation keep their
            // own message.
            throw exc;

        } catch (SocketRWException exc) {

            throw new TransmitterException("Error while sending packet on " +
                                           "socket: " + exc);

        } catch (PacketHandlerException exc) {

            throw new TransmitterException("Error while handling outbound " +
                                           "packet exchange: " + exc);

        } finally {

            // Runs on return and on every exception. The wrapper is terminated before its socket
            // is closed, and both stay null if the socket was never opened.
            if (socketRW != null) {
                socketRW.terminate();
                socketRW = null;
            }

            closeClientSocket(clientSocket);

        }

    }

    /**
     * Send a request packet to the remote host using the configured remote
     * address.
     *
     * @param   reqPkt the Packet instance containing the request packet to
     *                 send on the socket channel
     * @throws  TransmitterException if any error occurs
     */
    public void sendAsyncRequest(Packet reqPkt)
    throws TransmitterException {

        sendAsyncRequest(reqPkt, remoteAddress);

    }

    /**
     * Same steps without the receive. The socket is closed right after sending, so a reply
     * datagram addressed to its local port finds no listener.
     */
    public void sendAsyncRequest(Packet reqPkt, SocketAddress address)
    throws TransmitterException {

        if (reqPkt == null) {
            throw new TransmitterException("Passed byte array is NULL.");
        }

        if (address == null) {
            throw new TransmitterException("Passed SocketAddress object is " +
                                           "NULL.");
        }

        DatagramSocket clientSocket = null;
        UDPSocketRW socketRW = null;

        try {

            if (packetHandler != null) {

                logger.debug("Opening socket...");
                clientSocket = openClientSocket(address);

                socketRW = new UDPSocketRW(clientSocket);

                logger.debug("Sending packet on channel...");
                packetHandler.serializeRequestPacket(reqPkt
                                                    ,socketRW);

                logger.debug("Packet successfully sent on channel.");

            } else {

                throw new TransmitterException("PacketHandler object is NULL");

            }

        } catch (TransmitterException exc) {

            throw exc;

        } catch (SocketRWException exc) {

            throw new TransmitterException("Error while sending packet on " +
                                           "socket: " + exc);

        } catch (PacketHandlerException exc) {

            throw new TransmitterException("Error while handling outbound " +
                                           "packet exchange: " + exc);

        } finally {

            if (socketRW != null) {
                socketRW.terminate();
                socketRW = null;
            }

            closeClientSocket(clientSocket);

        }

    }

    /**
     * Nothing to release, since each request creates and closes its own socket.
     */
    public void terminate() {}

    /*
     * Methods to handle client sockets.
     */

    protected DatagramSocket openClientSocket(SocketAddress theAddress)
    throws TransmitterException {

        try {

            // Binds to an ephemeral local port on any local address; replies in sendRequest must
            // arrive at that port.
            DatagramSocket udpSocket = new DatagramSocket();

            udpSocket.setBroadcast(false);
            // Connecting a datagram socket sends no packet. It only fixes the destination for
            // sends and limits receives to datagrams from that address.
            udpSocket.connect(theAddress);
            // Applied even at 0, which disables the timeout.
            udpSocket.setSoTimeout(this.rxTimeout); // sets timeout on receiving operations

            // set read buffer size
            if (this.rxBufferSize > 0)
                udpSocket.setReceiveBufferSize(this.rxBufferSize);

            // set write buffer size
            if (this.txBufferSize > 0)
                udpSocket.setSendBufferSize(this.txBufferSize);

            // Guards the log line, because getInetAddress returns null on an unconnected socket.
            if (udpSocket.isConnected()) {
                logger.info("UDP socket created and connected to client address " +
                            udpSocket.getInetAddress().getHostAddress() + ":" +
                            udpSocket.getPort());
            }

            // print out buffers size and timeout
            logger.info("Read buffer size: " + udpSocket.getReceiveBufferSize());
            logger.info("Send buffer size: " + udpSocket.getSendBufferSize());
            logger.info("Read timeout    : " + udpSocket.getSoTimeout());

            return udpSocket;

        } catch (IOException exc) {

            // Covers SocketException from creation, connect and the option setters.
            throw new TransmitterException("I/O Error while creating client " +
                                           "socket channel: " + exc);

        }

    }

    /**
     * Null-safe and never throws, since disconnect and close on a DatagramSocket declare no
     * checked exception. Nothing from cleanup can therefore replace the send's own result or
     * exception.
     */
    protected void closeClientSocket(DatagramSocket udpSocket) {

        if (udpSocket != null) {

            logger.info("Closing client socket...");
            if (udpSocket.isConnected()) udpSocket.disconnect();

            if (!udpSocket.isClosed()) udpSocket.close();

            udpSocket = null;

        }

    }

} // UDPSocketTransmitter
