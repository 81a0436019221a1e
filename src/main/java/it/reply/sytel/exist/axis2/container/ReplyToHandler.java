/*
 * Builds the two reply-to collaborators once, at construction, from child configurations selected
 * by their type attribute, and exposes them through getters.
 */
package it.reply.sytel.exist.axis2.container;

import it.reply.sytel.exist.axis2.replyto.ContainerReplyToGetter;
import it.reply.sytel.exist.axis2.replyto.ReplyToStoreManager;
import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.Factory;
import it.reply.sytel.exist.config.InitializationException;
import it.reply.sytel.exist.log.EAILogger;

import org.apache.log4j.Logger;

/**
 * Holds the ReplyToGetter and the ReplyToStoreManager built from the given configuration.
 * 
 */
public class ReplyToHandler {

	private static Logger logger = EAILogger.getLogger(ReplyToHandler.class);
	
	private ContainerReplyToGetter replyToGetter = null;
	private ReplyToStoreManager replyToStoreManager = null;
	
	public ReplyToHandler(Configuration config) throws InitializationException {
		try {
			// The child whose type is replyToGetter configures a ContainerReplyToGetter directly.
			// The replyToStoreManager child is instead passed to Factory.createObject and the
			// result is cast, so its concrete class comes from configuration.
			Configuration getterConfig = config.getSubConfiguration("*[@type='replyToGetter']");
			if (logger.isDebugEnabled()) logger.debug("replyToGetter: " + getterConfig);
			this.replyToGetter = new ContainerReplyToGetter(getterConfig);
			if (logger.isDebugEnabled()) logger.debug("ReplyToGetter loaded");
			
			Configuration storeConfig = config.getSubConfiguration("*[@type='replyToStoreManager']");
			if (logger.isDebugEnabled()) logger.debug("replyToStoreManager: " + storeConfig);
			Factory factory = new Factory(logger);
			this.replyToStoreManager = (ReplyToStoreManager)factory.createObject(storeConfig);
			if (logger.isDebugEnabled()) logger.debug("replyToStoreManager loaded");			
		} catch (Exception exc) {
			throw new InitializationException("Error initializing ReplyToHandler", exc);
		}
	}

	public ContainerReplyToGetter getReplyToGetter() {
		return replyToGetter;
	}

	public ReplyToStoreManager getReplyToStoreManager() {
		return replyToStoreManager;
	}
	
    
}
