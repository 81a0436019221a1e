/*
 * Holds at most one open client connection at a time, in clientSocket and the inherited socketRW.
 * closeConnection releases both, and it is called before each accept, on every failed receive,
 * after each reply and on terminate.
 */
package it.reply.sytel.exist.socket.receiver;

import it.reply.sytel.exist.log.EAILogger;
import it.reply.sytel.exist.socket.Packet;
import it.reply.sytel.exist.socket.PacketHandlerException;
import it.reply.sytel.exist.util.socket.SocketRWException;
import it.reply.sytel.exist.util.socket.TCPIPSocketRW;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * Listens on a TCP port: every receiveRequest accepts one connection and reads a request from it,
 * and sendReply writes the reply on that same connection and closes it.
 */
public class TCPIPSocketReceiver extends AbstractSocketReceiver
{
	private static final Logger logger = EAILogger.getLogger(TCPIPSocketReceiver.class);

	protected ServerSocket serverSocket;
	protected Socket clientSocket;

	public TCPIPSocketReceiver()
	{
	}

	@Override
	protected void open(InetSocketAddress local) throws IOException
	{
		serverSocket = new ServerSocket();
		// Set before bind, where it takes effect, so a restarted receiver can rebind a port whose
		// old connections are still closing.
		serverSocket.setReuseAddress(true);
		// Given to the server socket before binding so that accepted connections inherit it.
		if (rxBufferSize > 0) serverSocket.setReceiveBufferSize(rxBufferSize);
		serverSocket.bind(local);
		logger.info("TCP-IP receiver listening on " + serverSocket.getLocalSocketAddress());
	}

	@Override
	public Packet receiveRequest() throws ReceiverException
	{
		checkReady(serverSocket != null);
		// Drops a connection left over from a request that got no reply, so only one connection is
		// ever open.
		closeConnection();
		try {
			clientSocket = serverSocket.accept();
			// The timeout bounds each read on this connection; 0 keeps reads blocking.
			if (rxTimeout > 0) clientSocket.setSoTimeout(rxTimeout);
			if (txBufferSize > 0) clientSocket.setSendBufferSize(txBufferSize);
			socketRW = new TCPIPSocketRW(clientSocket);
			Packet reqPkt = packetHandler.receiveRequestPacket(socketRW);
			// Only set once the whole request was read; on failure the phase is left as it was.
			phase = ReceiverPhase.REQUEST_RECEIVED;
			return reqPkt;
		} catch (IOException exc) {
			closeConnection();
			throw new ReceiverException("I/O Error while accepting connection: " + exc, exc);
		} catch (SocketRWException exc) {
			closeConnection();
			throw new ReceiverException("Error while reading from socket: " + exc, exc);
		} catch (PacketHandlerException exc) {
			closeConnection();
			throw new ReceiverException("Error while handling inbound packet: " + exc, exc);
		}
	}

	@Override
	protected void endExchange()
	{
		closeConnection();
	}

	@Override
	public void terminate()
	{
		closeConnection();
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (IOException exc) {
				logger.warn("I/O error while closing server socket: " + exc);
			}
			// Nulled so checkReady refuses later receives and a second terminate does no more than
			// set the phase.
			serverSocket = null;
		}
		phase = ReceiverPhase.STOPPED;
	}

	protected void closeConnection()
	{
		if (socketRW != null) {
			socketRW.terminate();
			socketRW = null;
		}
		if (clientSocket != null) {
			try {
				clientSocket.close();
			} catch (IOException exc) {
				logger.warn("I/O error while closing client socket: " + exc);
			}
			clientSocket = null;
		}
	}
}
