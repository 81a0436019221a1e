package it.reply.sytel.exist.connector.channels;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.ConfigurationException;
import it.reply.sytel.exist.configuration.XMLConfig;
import it.reply.sytel.exist.configuration.XMLConfigException;
import it.reply.sytel.exist.connector.EBJManagement;
import it.reply.sytel.exist.connector.EBJObject;
import it.reply.sytel.exist.connector.EBJObjectException;
import it.reply.sytel.exist.connector.EBJObjectFactory;
import it.reply.sytel.exist.connector.EBJObjectManager;
import it.reply.sytel.exist.log.EAILogger;

import org.apache.log4j.Logger;

/**
 * EBJChannelsManager implementation that introduce a manager for Channels.
 * The Channels are configured in the Channels section of the configuration file:
 *
 * <Channels default-channel-id="id">
 *     <Channel id-channel="id"
 *              class="it.reply.sytel.exist.connector.channels.xxxxxChannel"
 *              ...
 *     </Channel>
 * </Channels>
 */
public class EBJChannelsManager extends EBJObjectManager {

	public static final String EBJ_ERROR_CHANNEL_CONFIGURATION = "EBJ_ERROR_CHANNEL_CONFIGURATION";
	public static final String EBJ_ERROR_CHANNEL_CREATION = "EBJ_ERROR_CHANNEL_CREATION";

	private static final String DEFAULT_CHANNEL_XPATH = "/EBJClientConfiguration/Channels/@default-channel-id";

	/**
	 * The default class name.
	 */
	private String CLASSNAME = this.getClass().getName();

	/**
	 * The log4j logger.
	 */
	private static Logger logger = EAILogger.getLogger(EBJChannelsManager.class);

	/**
	 * The default constuctor.
	 *
	 * @param ebjManager The EBJManagement
	 */
	public EBJChannelsManager(EBJManagement ebjManager) {
		super(ebjManager);
	}

	/**
	 * Return the EBJ channel object, taken from the cache or created.
	 * @param idChannel The channel identifier
	 * @return An EBJObject representing the channel
	 * @throws EBJChannelException If the channel is not configured or can't be created
	 */
	public EBJObject getEBJObject(String idChannel) throws EBJChannelException {
		logger.debug("BEGIN getEBJObject(" + idChannel + ")");

		// When the release flag is set, the whole cache is emptied once before this lookup.
		if (release) {
			logger.debug("Release all the channels.");
			releaseAllObjects();
			this.setRelease(false);
		}

		// Every caller uses the channel it gets, so an unknown id is an error, not null.
		if ((idChannel == null) || idChannel.equals("")) {
			throw new EBJChannelException(EBJ_ERROR_CHANNEL_CONFIGURATION,
					new String[][] {
						{"className", CLASSNAME},
						{"method", "getEBJObject(String idChannel)"},
						{"node", getConfFileName()},
						{"cause", "No channel id, and no default channel configured."}});
		}

		EBJChannel channel = (EBJChannel) objectsCache.get(idChannel);
		if (channel != null) {
			logger.debug("The channel <" + idChannel + "> has been found in the cache. Return it.");
			return channel;
		}
		logger.debug("The channel <" + idChannel + "> has not been found in the cache. Create it.");
		String XPath = "/EBJClientConfiguration/Channels/*[@id-channel='" + idChannel + "']";
		Configuration chNode;
		try {
			chNode = new Configuration(this.getConfFileName(), XPath);
		} catch (ConfigurationException exc) {
			throw new EBJChannelException(EBJ_ERROR_CHANNEL_CONFIGURATION,
					new String[][] {
						{"className", CLASSNAME},
						{"method", "getEBJObject(String idChannel)"},
						{"node", getConfFileName()},
						{"XPath", XPath},
						{"cause", exc.getMessage()}},
					exc);
		}
		// The cache is filled only after successful creation, so a failed creation is
		// attempted again on the next call.
		channel = (EBJChannel) createEBJObject(chNode);
		objectsCache.put(idChannel, channel);
		logger.debug("END getEBJObject");
		return channel;
	}

	/**
	 * Create a new EBJ channel from its configuration node.
	 * @param chNode The Node containing the channel configuration
	 * @return An EBJObject representing the channel
	 * @throws EBJChannelException In case of any error creating the channel.
	 */
	protected EBJObject createEBJObject(Configuration chNode) throws EBJChannelException {
		logger.debug("BEGIN createEBJObject(Configuration chNode)");
		String nameClass = null;
		try {
			nameClass = chNode.get("@class");
			logger.debug("@class <" + nameClass + ">");
		} catch (ConfigurationException exc) {
			throw new EBJChannelException(EBJ_ERROR_CHANNEL_CONFIGURATION,
					new String[][] {
						{"className", CLASSNAME},
						{"method", "createEBJObject(Configuration chNode)"},
						{"XPath", "@class"},
						{"cause", exc.getMessage()}},
					exc);
		}
		if (nameClass == null) {
			throw new EBJChannelException(EBJ_ERROR_CHANNEL_CONFIGURATION,
					new String[][] {
						{"className", CLASSNAME},
						{"method", "createEBJObject(Configuration chNode)"},
						{"XPath", "@class"},
						{"cause", "No class configured for the channel."}});
		}
		EBJObject ebjObj;
		try {
			ebjObj = EBJObjectFactory.getObject(this, nameClass, chNode);
		} catch (EBJObjectException exc) {
			throw new EBJChannelException(EBJ_ERROR_CHANNEL_CREATION,
					new String[][] {
						{"className", CLASSNAME},
						{"method", "createEBJObject(Configuration chNode)"},
						{"cause", exc.getMessage()}},
					exc);
		}
		// The factory builds any EBJObject; a class that is not a channel is a creation error.
		if (!(ebjObj instanceof EBJChannel)) {
			ebjObj.destroy();
			throw new EBJChannelException(EBJ_ERROR_CHANNEL_CREATION,
					new String[][] {
						{"className", CLASSNAME},
						{"method", "createEBJObject(Configuration chNode)"},
						{"cause", nameClass + " is not an EBJChannel."}});
		}
		logger.debug("END createEBJObject(Configuration chNode)");
		return ebjObj;
	}

	/**
	 * Return the id of the default channel, used by the services without id-channel.
	 * @return the default channel id, null if none is configured or the file can't be read
	 */
	public String getDefaultChannelID() {
		try {
			return XMLConfig.get(this.getConfFileName(), DEFAULT_CHANNEL_XPATH);
		} catch (XMLConfigException exc) {
			// The null id is reported by getEBJObject when the channel is used.
			logger.error("Can't read " + DEFAULT_CHANNEL_XPATH + " in " + getConfFileName(), exc);
			return null;
		}
	}

	/**
	 * Connect the channel.
	 * @param idChannel The channel identifier
	 * @throws EBJChannelException If the channel can't be got or connected
	 */
	public void connect(String idChannel) throws EBJChannelException {
		((EBJChannel) getEBJObject(idChannel)).connect();
	}

	/**
	 * Disconnect the channel.
	 * @param idChannel The channel identifier
	 * @throws EBJChannelException If the channel can't be got
	 */
	public void disconnect(String idChannel) throws EBJChannelException {
		((EBJChannel) getEBJObject(idChannel)).disconnect();
	}

}
