package it.reply.sytel.exist.connector.channels;

import it.reply.sytel.exist.connector.EBJObject;
import it.reply.sytel.exist.data.EBData;
import it.reply.sytel.exist.data.EBPublicException;

/**
 * A channel carries the operations of the EBJConnector towards the server.
 * Channels are created by the EBJChannelsManager from the Channels section of the
 * configuration file:
 *
 * <Channels default-channel-id="id">
 *     <Channel id-channel="id" class="it.reply.sytel.exist.connector.channels.xxxxxChannel"/>
 * </Channels>
 *
 * For each operation EBJ calls connect, start, the operation and end, in this order.
 */
public interface EBJChannel extends EBJObject {

	void request(EBData input) throws EBJChannelException, EBPublicException;

	EBData requestReply(EBData input) throws EBJChannelException, EBPublicException;

	void sendReply(EBData input) throws EBJChannelException, EBPublicException;

	EBData getRequest(EBData input) throws EBJChannelException, EBPublicException;

	EBData getReply(EBData input) throws EBJChannelException, EBPublicException;

	void sendMessage(EBData input) throws EBJChannelException, EBPublicException;

	EBData receiveMessage(EBData input) throws EBJChannelException, EBPublicException;

	/**
	 * Called before every operation, and by EBJ.connect(idChannel).
	 */
	void connect() throws EBJChannelException;

	/**
	 * Called by EBJ.disconnect(idChannel).
	 */
	void disconnect();

	/**
	 * Called after connect, before every operation.
	 */
	void start() throws EBJChannelException;

	/**
	 * Called after every operation, whether it succeeded or not.
	 */
	void end();

	/**
	 * Acknowledges every data received that needs it.
	 */
	void acknowledgeAll() throws EBJChannelException;

	/**
	 * Acknowledges the data received with the TID of data.
	 */
	void acknowledge(EBData data) throws EBJChannelException;

	/**
	 * Tells if the data received with the TID of data waits for an acknowledge.
	 */
	boolean needsAcknowledge(EBData data);

	/**
	 * Tells if any data received waits for an acknowledge.
	 */
	boolean needsAcknowledge();

}
