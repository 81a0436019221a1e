package it.reply.sytel.exist.socket.receiver;

import it.reply.sytel.exist.configuration.XMLConfig;
import it.reply.sytel.exist.configuration.XMLConfigException;

import it.reply.sytel.exist.socket.Packet;
import it.reply.sytel.exist.socket.PacketHandlerException;
import it.reply.sytel.exist.util.socket.SocketRW;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.w3c.dom.Node;

/**
 * What the TCP and UDP receivers share: the packet handler, the phase, the socket settings and the
 * reply on the exchange of the last request.
 */
public abstract class AbstractSocketReceiver implements Receiver
{
	protected InboundPacketHandler packetHandler;
	protected ReceiverPhase phase = ReceiverPhase.IDLE;
	/** the exchange of the request received last, null between exchanges */
	protected SocketRW socketRW;

	/**
	 * Zero or negative values leave the platform default in place (rxTimeout 0: no limit).
	 */
	protected int rxTimeout;
	protected int rxBufferSize;
	protected int txBufferSize;

	/**
	 * Reads the socket settings of the configuration (@local-address, all interfaces when absent,
	 * @local-port, @rx-timeout, @rx-buffer-size, @tx-buffer-size) and opens the socket there.
	 */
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
			open(new InetSocketAddress(addr, localPort));
			phase = ReceiverPhase.IDLE;
		} catch (XMLConfigException exc) {
			throw new ReceiverException("Configuration error during initialization: " + exc, exc);
		} catch (IOException exc) {
			throw new ReceiverException("I/O Error while creating server socket: " + exc, exc);
		}
	}

	/**
	 * Opens the receiver's socket on the local address, with the settings read.
	 */
	protected abstract void open(InetSocketAddress local) throws IOException;

	@Override
	public ReceiverPhase getPhase()
	{
		return phase;
	}

	@Override
	public void setPacketHandler(InboundPacketHandler inboundPktHnd) throws ReceiverException
	{
		if (inboundPktHnd == null) {
			throw new ReceiverException("InboundPacketHandler object is NULL");
		}
		this.packetHandler = inboundPktHnd;
	}

	/**
	 * Refuses a receive without a handler, before init or after terminate.
	 */
	protected void checkReady(boolean socketOpen) throws ReceiverException
	{
		if (packetHandler == null) {
			throw new ReceiverException("PacketHandler object is NULL");
		}
		if (!socketOpen || phase == ReceiverPhase.STOPPED) {
			throw new ReceiverException("Receiver is not initialized or already terminated");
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
			endExchange();
			phase = ReceiverPhase.IDLE;
		}
	}

	/**
	 * Ends the exchange of the last request once its reply is sent.
	 */
	protected abstract void endExchange();
}
