package it.reply.sytel.exist.socket.receiver;

import it.reply.sytel.exist.log.EAILogger;
import it.reply.sytel.exist.socket.Packet;
import it.reply.sytel.exist.util.socket.UDPSocketRW;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

import org.apache.log4j.Logger;

/**
 * Listens on a UDP port: every receiveRequest reads one datagram, and sendReply sends the reply
 * to the peer that datagram came from.
 */
public class UDPSocketReceiver extends AbstractSocketReceiver
{
	private static final Logger logger = EAILogger.getLogger(UDPSocketReceiver.class);

	protected DatagramSocket serverSocket;

	public UDPSocketReceiver()
	{
	}

	@Override
	protected void open(InetSocketAddress local) throws IOException
	{
		serverSocket = new DatagramSocket(local);
		serverSocket.setSoTimeout(rxTimeout);
		if (rxBufferSize > 0) serverSocket.setReceiveBufferSize(rxBufferSize);
		if (txBufferSize > 0) serverSocket.setSendBufferSize(txBufferSize);
		logger.info("UDP receiver listening on " + serverSocket.getLocalSocketAddress());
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
	protected void endExchange()
	{
		socketRW.terminate();
		socketRW = null;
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
