package it.reply.sytel.exist.virtual.ws.axis2;

import it.reply.sytel.exist.axis2.replyto.ReplyToStoreManager;
import it.reply.sytel.exist.axis2.replyto.VMReplyToIDGetter;
import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.Factory;
import it.reply.sytel.exist.config.InitializationException;
import it.reply.sytel.exist.log.EAILogger;

import org.apache.log4j.Logger;

/**
 * Questa classe incapsula le operazioni relative al trattamento dei ReplyTo.
 *
 */
public class ReplyToHandler {

	private static Logger logger = EAILogger.getLogger(ReplyToHandler.class);

	/**
	 * Il replyToIDGetter in uso
	 */
	private VMReplyToIDGetter replyToIDGetter = null;

	/**
	 * Il replyToStoreManager in uso
	 */
	private ReplyToStoreManager replyToStoreManager = null;

	/**
	 * il costruttore.
	 *
	 * @param config
	 *            la configurazione in uso
	 * @throws InitializationException
	 *             se vi é stato un errore esso viene incapsulato nel
	 *             InitializationException.
	 */
	public ReplyToHandler(Configuration config) throws InitializationException {

		// Both parts are built by Factory from the sub-configurations whose type attribute is
		// replyToIDGetter and replyToStoreManager, getter first. Any failure, including a cast
		// error when the configured class is not of the expected type, becomes an
		// InitializationException with no logging here. The constructor then does not complete.
		try {
			Factory factory = new Factory(logger);

			// initialize replyToGetter
			Configuration getterConfig = config
					.getSubConfiguration("*[@type='replyToIDGetter']");
			// The guard skips building the message text when debug logging is off.
			if (logger.isDebugEnabled()) {
				logger.debug("replyToGetter: " + getterConfig);
			}
			replyToIDGetter = (VMReplyToIDGetter) factory
					.createObject(getterConfig);

			if (logger.isDebugEnabled()) {
				logger.debug("ReplyToGetter loaded");
			}

			// initialize replyToStoreManager
			Configuration storeConfig = config
					.getSubConfiguration("*[@type='replyToStoreManager']");
			if (logger.isDebugEnabled()) {
				logger.debug("replyToStoreManager: " + storeConfig);
			}
			replyToStoreManager = (ReplyToStoreManager) factory
					.createObject(storeConfig);

			if (logger.isDebugEnabled()) {
				logger.debug("replyToStoreManager loaded");
			}

		} catch (Exception exc) {
			throw new InitializationException(
					"Error initializing ReplyToHandler", exc);
		}
	}

	/**
	 * Getter the replyToGetter.
	 *
	 * @return Returns the replyToGetter.
	 */
	public VMReplyToIDGetter getReplyToGetter() {
		// Both fields are assigned only in the constructor, so the getters return the instances it
		// built.
		return replyToIDGetter;
	}

	/**
	 * Getter the replyToStoreManager.
	 *
	 * @return Returns the replyToStoreManager.
	 */
	public ReplyToStoreManager getReplyToStoreManager() {
		return replyToStoreManager;
	}
}
