package it.reply.sytel.exist.connector.channels.existbuscore;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.ConfigurationException;
import it.reply.sytel.exist.connector.EBJObjectManager;
import it.reply.sytel.exist.connector.channels.EBJChannel;
import it.reply.sytel.exist.connector.channels.EBJChannelException;
import it.reply.sytel.exist.core.ExistBUS;
import it.reply.sytel.exist.data.EBData;
import it.reply.sytel.exist.data.EBPublicException;
import it.reply.sytel.exist.log.EAILogger;

import org.apache.log4j.Logger;

/**
 * EBJChannel implementation that bridges towards the ExistBUS.
 * The Channel could be defined using the following Configuration file example:
 * 
 * <Channels>
 *		<Channel id-channel="EBJQueueCoreChannel"
 *				 class="it.reply.sytel.exist.connector.channels.existbuscore.EBJExistBUSCoreChannel">
 *		</Channel>
 *		...
 * </Channels>
 *
 */
public class EBJExistBUSCoreChannel implements EBJChannel {

	/**
	 * The log4j logger.
	 */
	private static Logger logger = EAILogger.getLogger(EBJExistBUSCoreChannel.class);

	/**
	 * the channel identifier.
	 */
	private String channelId = null;

	/**
	 * The ExistBUS object.
	 */
	private ExistBUS existBUS = null;

	/**
	 * EBJChannel default constructor.
	 */
	public EBJExistBUSCoreChannel() {
	}

	/**
	 * Init method.
	 * @param ebjOM The object manager parent
	 * @param configuration The configuration
	 * @throws EBJChannelException If errors occurs
	 */
	public final void init(EBJObjectManager ebjOM,
						   Configuration configuration) throws EBJChannelException {
		// init only reads the channel id and constructs the ExistBUS. The ExistBUS init() call
		// happens later, in connect().
		logger.debug("BEGIN init");
		try {
			// Get the channel id
			this.channelId = configuration.get("@id-channel");
			logger.debug("new ExistBUS()....");
			// Create ExistBUS object
			existBUS = new ExistBUS();
		} catch (ConfigurationException exc) {
			// This clause must stay ahead of the catch of Exception. A configuration error reading
			// @id-channel is reported with its XPath, and any other failure, including one from
			// the ExistBUS constructor, becomes an instantiation error.
			throw new EBJChannelException(	"EBJ_ERROR_CHANNEL_CONFIGURATION",
											new String [][] {
												{"className", "EBJExistBUSCoreChannel"},
												{"method", "init(EBJObjectManager ebjOM, Configuration configuration)"},
												{"XPath", "@id-channel"},
												{"cause", exc.getMessage()}},
											exc);
		} catch (Exception exc) {
			throw new EBJChannelException(	"EBJ_INSTANTIATION_ERROR",
											new String [][] {
												{"className", "EBJExistBUSCoreChannel"},
												{"method", "init(EBJObjectManager ebjOM, Configuration configuration)"},
												{"cause", exc.getMessage()}},
											exc);
		}
		logger.debug("END init");
	}

	/**
	 * Destroy the EBJExistBUSCoreChannel.
	 *
	 */
	public final void destroy() {
		// The null check and the reset let destroy() be called more than once. After the first
		// call, later calls do nothing.
		if (existBUS != null) {
			existBUS.destroy();
			existBUS = null;
		}
	}

	/**
	 * Performs the request-one-way scenario.
	 * @param input The input messgae to be forwarded.
	 * @throws EBJChannelException If errors occur in the Channel
	 * @throws EBPublicException If errors occur in the subsequent entities
	 */
	public final void request(EBData input) throws EBJChannelException,
												   EBPublicException {
		// Delegate request
		existBUS.request(input);
	}

	/**
	 * Performs the request-reply scenario.
	 * @param input The input message to be forwarded.
	 * @return The reply message.
	 * @throws EBJChannelException If errors occur in the Channel
	 * @throws EBPublicException If errors occur in the subsequent entities
	 */
	public final EBData requestReply(EBData input) 	throws EBJChannelException,
														   EBPublicException {
	
		// Delegate request
		return existBUS.requestReply(input);
	}

	/**
	 * Performs the send operation, a message will be received back by a successive call to getReply().
	 * @param input The input message.
	 * @throws EBJChannelException 
	 * @throws EBPublicException
	 */
	public final void sendReply(EBData input) throws EBJChannelException,
													  EBPublicException {
		// delegate send
		existBUS.sendReply(input);
	}

	/**
	 * Performs the receive operation, on some channels it has the meaning of reading the object
	 * that have been prepared with a sendMessage.
	 * @param input The input message containing request information (match criteria).
	 * @return The request message
	 * @throws EBPublicException If errors occur
	 */
	public final EBData getRequest(EBData input) throws EBPublicException {
			// delegate get request
			return existBUS.getRequest(input);
	}

	/**
	 * Retrieves the reply message delegating to the ExistBUS.
	 * @param input The input message
	 * @return The reply message
	 * @throws EBJChannelException 
	 * @throws EBPublicException
	 */
	public final EBData getReply(EBData input) 	throws EBJChannelException,
													   EBPublicException {	
		// Delegate get reply
		return existBUS.getReply(input);
	}

	/**
	 * This operation is not implemented for this channel. A call to this method will raise
	 * an EBJChannelException.
	 * @param input The input message.
	 * @throws EBJChannelException If called.
	 * @throws EBPublicException Never raised.
	 */
	public final void sendMessage(EBData input) throws EBJChannelException,
														EBPublicException {
		// This channel does not support sendMessage. Every call fails with the operation name in
		// the parameters and no cause exception attached. receiveMessage behaves the same way.
		throw new EBJChannelException("EBJ_ERROR_CHANNEL_INVOCATION",
										new String [][] {
											{"className", "EBJExistBUSCoreChannel"},
											{"method", "sendMessage(EBData input)"},
											{"operation", "sendMessage"},
											{"cause", "Operation 'sendMessage' not implemented."}});
		
	}

	/**
	 * This operation is not implemented for this channel. A call to this method will raise
	 * an EBJChannelException.
	 * @param input The input message.
	 * @throws EBJChannelException If called.
	 * @throws EBPublicException Never raised.
	 */
	public final EBData receiveMessage(EBData input) throws EBJChannelException,
													   		EBPublicException {
		// This always fails, in the same way as sendMessage.
		throw new EBJChannelException("EBJ_ERROR_CHANNEL_INVOCATION",
				new String [][] {
					{"className", "EBJExistBUSCoreChannel"},
					{"method", "receiveMessage(EBData input)"},
					{"operation", "receiveMessage"},
					{"cause", "Operation 'receiveMessage' not implemented."}});
	}

	/**
	 * This method initializes the ExistBUS managed by this Channel.
	 * @throws EBJChannelException If the ExistBUS can't be initialized
	 */
	public final void connect() throws EBJChannelException {
		// Any exception from ExistBUS.init(), checked or runtime, is wrapped as
		// EBJ_CHANNEL_NOT_CONNECTED_ERROR with the original as its cause. Before init() has run,
		// the reference is null, and the resulting exception is wrapped the same way.
		try {
			existBUS.init();
		} catch (Exception exc) {
			throw new EBJChannelException(	"EBJ_CHANNEL_NOT_CONNECTED_ERROR",
											new String [][] {
												{"className", "EBJExistBUSCoreChannel"},
												{"method", "init(EBJObjectManager ebjOM, Node chNode)"},
												{"cause", exc.getMessage()}},
											exc);
		}
	}

	/**
	 * This method destroys the ExistBUS managed by this Channel.
	 */
	public final void disconnect() {
		// Destroy the ExistBUS
		existBUS.destroy();
	}

	/**
	 * Not implemented for this channel.
	 */
	public final void end() {
		// Not implemented.
	}

	/**
	 * Not implemented for this channel.
	 */
	public final boolean isConnected() throws EBJChannelException {
		// Not implemented.
		return true;
	}

	/**
	 * Not implemented for this channel.
	 */
	public final void start() throws EBJChannelException {
		// Not implemented.
	}

	/**
	 * Not implemented for this channel.
	 */
	public final String getConnectionPolicy() {
		// Not implemented.
		return null;
	}

	/**
	 * Not implemented for this channel.
	 */
	public final void setConnectionPolicy(String connectionPolicy) {
		// Not implemented.
	}

	/**
	 * Return the channel identifier.
	 * @return A String containing the channel identifier.
	 */
	public final String getChannelId() {
		// This holds the value read from @id-channel in init(), unless setChannelId has replaced
		// it since.
		return channelId;
	}

	/**
	 * Set the channel identifier.
	 * @param channelId The channel identifier.
	 */
	public final void setChannelId(String channelId) {
		this.channelId = channelId;
	}

	/**
	 * Not implemented for this channel.
	 */
	public final void acknowledgeAll() throws EBJChannelException {
		// Not implemented.
	}

	/**
	 * Not implemented for this channel.
	 */
	public final void acknowledge(EBData input) throws EBJChannelException {
		// Not implemented.
	}

	/**
	 * Not implemented for this channel.
	 */
	public final boolean needsAcknowledge(EBData input) {
		// Not implemented.
		return false;
	}

	/**
	 * Not implemented for this channel.
	 */
	public final boolean needsAcknowledge() {
		// Not implemented.
		return false;
	}
}
