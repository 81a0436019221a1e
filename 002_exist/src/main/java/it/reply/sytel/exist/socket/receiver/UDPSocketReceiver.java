package it.reply.sytel.exist.socket.receiver;

import it.reply.sytel.exist.configuration.XMLConfig;
import it.reply.sytel.exist.configuration.XMLConfigException;
import it.reply.sytel.exist.log.EAILogger;
import it.reply.sytel.exist.socket.Packet;
import it.reply.sytel.exist.socket.PacketHandlerException;
import it.reply.sytel.exist.util.socket.UDPSocketRW;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

/**
 * Listens on a UDP port: every receiveRequest reads one datagram, and sendReply sends the reply
 * to the peer that datagram came from.
 */
public class UDPSocketReceiver extends AbstractSocketReceiver
{
	private static final Logger logger = EAILogger.getLogger(UDPSocketReceiver.class);

	protected DatagramSocket serverSocket;
	protected UDPSocketRW socketRW;

	public UDPSocketReceiver()
	{
	}

	@Override
	public void init(Node configNode) throws ReceiverException
	{
		try {
			String localAddr = XMLConfig.get(configNode, "@local-address", null);
			int localPort = XMLConfig.getInteger(configNode, "@local-port");
			rxTimeout = XMLConfig.getInteger(configNode, "@rx-timeout", 0);
			rxBufferSize = XMLConfig.getInteger(configNode, "@rx-buffer-size", 0);
			txBufferSize = XMLConfig.getInteger(configNode, "@tx-buffer-size", 0);

			InetAddress addr = (localAddr != null) ? InetAddress.getByName(localAddr) : null;
			serverSocket = new DatagramSocket(new InetSocketAddress(addr, localPort));
			serverSocket.setSoTimeout(rxTimeout);
			if (rxBufferSize > 0) serverSocket.setReceiveBufferSize(rxBufferSize);
			if (txBufferSize > 0) serverSocket.setSendBufferSize(txBufferSize);
			logger.info("UDP receiver listening on " + serverSocket.getLocalSocketAddress());
			phase = ReceiverPhase.IDLE;
		} catch (XMLConfigException exc) {
			throw new ReceiverException("Configuration error during initialization: " + exc, exc);
		} catch (IOException exc) {
			throw new ReceiverException("I/O Error while creating server socket: " + exc, exc);
		}
	}

	@Override
	public Packet receiveRequest() throws ReceiverException
	{
		checkReady(serverSocket != null);
		try {
			// Unconnected socket: the RW keeps the sender of the last datagram as reply target
			socketRW = new UDPSocketRW(serverSocket, null);
			Packet reqPkt = packetHandler.receiveRequestPacket(socketRW);
			phase = ReceiverPhase.REQUEST_RECEIVED;
			return reqPkt;
		} catch (Exception exc) {
			socketRW = null;
			throw new ReceiverException("Error while handling inbound packet: " + exc, exc);
		}
	}

	@Override
	public void sendReply(Packet packet) throws ReceiverException
	{
		if (phase != ReceiverPhase.REQUEST_RECEIVED || socketRW == null) {
			throw new ReceiverException("No request to reply to (phase " + phase + ")");
		}
		try {
			packetHandler.serializeReplyPacket(packet, socketRW);
		} catch (PacketHandlerException exc) {
			throw new ReceiverException("Error while sending reply packet: " + exc, exc);
		} finally {
			socketRW.terminate();
			socketRW = null;
			phase = ReceiverPhase.IDLE;
		}
	}

	@Override
	public void terminate()
	{
		if (serverSocket != null) {
			serverSocket.close();
			serverSocket = null;
		}
		socketRW = null;
		phase = ReceiverPhase.STOPPED;
	}
}
