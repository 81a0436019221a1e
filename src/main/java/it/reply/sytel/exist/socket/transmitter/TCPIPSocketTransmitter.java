/*
 * Sends packets to a remote host over TCP, opening a new connection for every request and closing
 * it before the call returns. init reads the default remote address, port, read timeout and buffer
 * sizes from a configuration node, and setPacketHandler supplies the OutboundPacketHandler that
 * writes requests and reads replies; both must run before a send. sendRequest writes the request
 * and then reads one reply on the same connection, while sendAsyncRequest only writes.
 * openClientSocket and closeClientSocket handle socket setup and teardown, so nothing stays open
 * between calls.
 */
package it.reply.sytel.exist.socket.transmitter;

import it.reply.sytel.exist.configuration.XMLConfig;
import it.reply.sytel.exist.configuration.XMLConfigException;
import it.reply.sytel.exist.log.EAILogger;
import it.reply.sytel.exist.socket.Packet;
import it.reply.sytel.exist.socket.PacketHandlerException;
import it.reply.sytel.exist.util.socket.SocketRWException;
import it.reply.sytel.exist.util.socket.TCPIPSocketRW;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

public class TCPIPSocketTransmitter
implements Transmitter {

    private static final Logger logger =
        EAILogger.getLogger(TCPIPSocketTransmitter.class);

    /**
     * Default destination, resolved once in init. The one-argument send methods use it, and they
     * fail with a TransmitterException while it is still null.
     */
    protected SocketAddress remoteAddress;

    /**
     * Left null until setPacketHandler runs; both send paths check it before opening any socket.
     */
    protected OutboundPacketHandler packetHandler;

    /**
     * Read timeout in milliseconds and buffer sizes in bytes. openClientSocket applies only values
     * above zero, so 0 keeps the platform default.
     */
    protected int rxTimeout;
    protected int rxBufferSize;
    protected int txBufferSize;


    public TCPIPSocketTransmitter() {}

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

        // The host name is resolved here, once. An unresolvable host or any XMLConfigException
        // aborts init with a TransmitterException, and remoteAddress, which is assigned last,
        // keeps its earlier value.
        try {
            // read configuration elements
            String remoteAddr = XMLConfig.get(configNode, "@remote-address");
            int remotePort = XMLConfig.getInteger(configNode, "@remote-port");

            // For example, rx-timeout="5000" makes a read on the socket wait at most five seconds.
            // Omitting it leaves the socket default of 0, which is an unbounded wait.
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

        // Rejecting null means a handler, once set, can be replaced but never cleared.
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
     * @return  it.reply.sytel.exist.socket.Packet the received awaited reply
     */
    public Packet sendRequest(Packet reqPkt)
    throws TransmitterException {

        return sendRequest(reqPkt, remoteAddress);

    }

    /**
     * Opens a connection, wraps it in TCPIPSocketRW, lets the handler write the request, then lets
     * it read the reply on the same connection. The finally block closes that connection
     * afterwards, so the whole reply must be read inside receiveReplyPacket. A null reply from the
     * handler is returned as is.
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

        Socket clientSocket = null;
        TCPIPSocketRW socketRW = null;

        try {

            if (packetHandler != null) {

                logger.debug("Opening socket...");
                clientSocket = openClientSocket(address);

                // The SocketRWException handled below can only come from this constructor, because
                // the other calls in this block declare different checked exceptions.
                socketRW = new TCPIPSocketRW(clientSocket);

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

            // Passed through unchanged, so errors from openClientSocket and from the handler check
            // keep their own message.
            throw exc;

        } catch (SocketRWException exc) {

            throw new TransmitterException("Error while sending packet on " +
                                           "socket: " + exc);

        } catch (PacketHandlerException exc) {

            throw new TransmitterException("Error while handling outbound " +
                                           "packet exchange: " + exc);

        } finally {

            // Runs on return and on every exception. The wrapper is terminated before the socket
            // it wraps is closed; if opening failed, both are still null and nothing happens.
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
     * Same sequence without the read: the connection is closed right after the request is written,
     * so any reply the remote host sends on it is never read.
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

        Socket clientSocket = null;
        TCPIPSocketRW socketRW = null;

        try {

            if (packetHandler != null) {

                logger.debug("Opening socket...");
                clientSocket = openClientSocket(address);

                socketRW = new TCPIPSocketRW(clientSocket);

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
     * Nothing to release, since each request opens and closes its own socket.
     */
    public void terminate() {}

    /*
     * Methods to handle client sockets.
     */

    protected Socket openClientSocket(SocketAddress theAddress)
    throws TransmitterException {

        try {

            /* create socked and connect to server */

            Socket clientSocket = new Socket();

            // Options are set before connect. The receive buffer size in particular must be set
            // before connecting to affect the TCP window offered to the peer.
            if (rxBufferSize > 0) clientSocket.setReceiveBufferSize(rxBufferSize);
            if (txBufferSize > 0) clientSocket.setSendBufferSize(txBufferSize);
            if (rxTimeout > 0) clientSocket.setSoTimeout(rxTimeout);

            // No connect timeout is given, so connecting to an unreachable host blocks until the
            // operating system gives up.
            clientSocket.connect(theAddress);

            logger.info("TCP-IP socket created and connected to remote address " +
                        clientSocket.getInetAddress().getHostAddress() + ":" +
                        clientSocket.getPort());

            logger.info("Read  buffer size: " + clientSocket.getReceiveBufferSize());
            logger.info("Read  timeout    : " + clientSocket.getSoTimeout());
            logger.info("Write buffer size: " + clientSocket.getSendBufferSize());

            return clientSocket;

        } catch (IOException exc) {

            throw new TransmitterException("I/O Error while creating client socket: " + exc);

        }

    }

    /**
     * Null-safe and skips a socket that is already closed. A failed close is only logged, so it
     * cannot replace the send's own result or exception.
     */
    protected void closeClientSocket(Socket theClientSocket) {

        try {

            if (theClientSocket != null) {
                if (!theClientSocket.isClosed()) {
                    logger.info("Closing client socket...");
                    theClientSocket.close();
                    theClientSocket = null;
                }
            }

        } catch (IOException exc) {

            logger.warn("I/O error while closing client socket channel: " + exc);

        }

    }

} // TCPIPSocketTransmitter
