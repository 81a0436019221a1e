package it.reply.sytel.exist.socket.receiver;

/**
 * What the TCP and UDP receivers share: the packet handler, the phase and the socket settings.
 */
public abstract class AbstractSocketReceiver implements Receiver
{
	protected InboundPacketHandler packetHandler;
	protected ReceiverPhase phase = ReceiverPhase.IDLE;

	/**
	 * Zero or negative values leave the platform default in place (rxTimeout 0: no limit).
	 */
	protected int rxTimeout;
	protected int rxBufferSize;
	protected int txBufferSize;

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
}
