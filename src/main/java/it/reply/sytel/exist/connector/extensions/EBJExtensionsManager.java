package it.reply.sytel.exist.connector.extensions;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.ConfigurationException;
import it.reply.sytel.exist.connector.EBJManagement;
import it.reply.sytel.exist.connector.EBJObject;
import it.reply.sytel.exist.connector.EBJObjectException;
import it.reply.sytel.exist.connector.EBJObjectFactory;
import it.reply.sytel.exist.connector.EBJObjectManager;
import it.reply.sytel.exist.log.EAILogger;

import org.apache.log4j.Logger;

/**
 * EBJExtensionsManager implementation that introduce a manager for Extensions.
 * The Extension could be configured in the Extensions session of the configuration file.
 *
 * <Extension id-ext="id"
 *            class="it.reply.sytel.exist.connector.extensions.xxxxxExtension"
 *            ...
 *            ...
 * </Extension>
 *
 */
public class EBJExtensionsManager extends EBJObjectManager {

	/**
	 * The default class name.
	 */
	private String CLASSNAME = this.getClass().getName();

	/**
	 * The log4j logger.
	 */
	private static Logger logger = EAILogger.getLogger(EBJExtensionsManager.class);

	/**
	 * The default constuctor.
	 *
	 * @param ebjManager The EBJManagement
	 */
	public EBJExtensionsManager(EBJManagement ebjManager) {
		super(ebjManager);
	}

	/**
	 * Return the EBJ extension object, taken from the cache or created.
	 * @param idExtension The extension object identifier
	 * @return An EBJObject representing the extension object
	 * @throws EBJExtensionException If errors occur
	 */
	public EBJObject getEBJObject(String idExtension) throws EBJExtensionException {
		logger.debug("BEGIN getEBJObject("+idExtension + ")");

		// When the release flag is set, the whole cache is emptied once before this lookup and the
		// flag is cleared. That lookup and later ones then recreate extensions from the
		// configuration file.
		if (release) {
			logger.debug("Release all the extensions.");
			releaseAllObjects();
			this.setRelease(false);
		}

		// EBJ extension object to return
		EBJExtension ebjEx = null;

		// A null or empty id skips both the cache and creation. The method then returns null
		// without an exception.
		if ((idExtension != null) && (!idExtension.equals(""))) {
			ebjEx = (EBJExtension) objectsCache.get(idExtension);
			if (ebjEx != null) {
				logger.debug("The extension <" + idExtension
					+ "> has been found in the cache. Return it.");
				return ebjEx;
			}
			logger.debug("The extension <" + idExtension + "> has not been found in the cache. Create it.");
			// Create the XPath for the extension node
			String XPath = "/EBJClientConfiguration/Extensions/*[@id-ext='"+ idExtension + "']";
			Configuration chNode;
			try {
				chNode = new Configuration(this.getConfFileName(), XPath);
				ebjEx = (EBJExtension) createEBJObject(chNode);
				// The cache is filled only after successful creation, so a failed creation is
				// attempted again on the next call.
				objectsCache.put(idExtension, ebjEx);
			} catch (ConfigurationException exc) {
				throw new EBJExtensionException(
						EBJExtension.EBJ_ERROR_EXTENSION_CONFIGURATION,
						new String[][] {
							{"className", CLASSNAME},
							{"method", "getEBJObject(String idExtension)"},
							{"node", getConfFileName()},
							{"XPath", XPath},
							{"cause", exc.getMessage()}},
						exc);
			}
		}
		logger.debug("END getEBJObject");
		return ebjEx;
	}

	/**
	 * Create a new EBJ extension object via custom configuration and EBJ external definition.
	 * @param extNode The Node containing the extension configuration
	 * @return An EBJObject representing the extension object
	 * @throws EBJExtensionException In case of any error creating the extension object.
	 */
	protected EBJObject createEBJObject(Configuration extNode) throws EBJExtensionException {
		logger.debug("BEGIN createEBJObject(Node extNode)");
		EBJObject ebjObj = null;
		String id = "";
		String nameClass = "";
		try {
			id = extNode.get("@id-ext");
			logger.debug("@id-ext <" + id + ">");
		} catch (ConfigurationException exc) {
			throw new EBJExtensionException(
					EBJExtension.EBJ_ERROR_EXTENSION_CONFIGURATION,
					new String[][] {
							{"className", CLASSNAME},
							{"method", "createEBJObject(Node extNode)"},
							{"node", id},
							{"XPath", "@id-ext"},
							{"cause", exc.getMessage()}
					},
					exc);
		}
		try {
			nameClass = extNode.get("@class");
			logger.debug("@class <" + nameClass + ">");
		} catch (ConfigurationException exc) {
			throw new EBJExtensionException(
					EBJExtension.EBJ_ERROR_EXTENSION_CONFIGURATION,
					new String[][] {
							{"className", CLASSNAME},
							{"method", "createEBJObject(Node extNode)"},
							{"node", nameClass},
							{"XPath", "@class"},
							{"cause", exc.getMessage()}
					},
					exc);
		}
		// The Configuration reads above may return null rather than throw. This check turns a
		// missing class or id into a configuration error.
		if ((nameClass == null) || id == null) {
			throw new EBJExtensionException(
					EBJExtension.EBJ_ERROR_EXTENSION_CONFIGURATION,
					new String[][] {
							{"className", CLASSNAME},
							{"method", "createEBJObject(Node extNode)"},
							{"node", nameClass},
							{"XPath", "@class - @id-transaction"}
					});
		}
		try {
			// The factory receives this manager as the object manager. That is what lets a
			// ComplexExtension resolve its inner extensions through the same cache.
			ebjObj = EBJObjectFactory.getObject(this, nameClass, extNode);
			logger.debug("The extension object has been created.");
		} catch (EBJObjectException exc) {
			throw new EBJExtensionException(
					EBJExtension.EBJ_ERROR_EXTENSION_CREATION,
					new String[][] {
							{"className", CLASSNAME},
							{"method", "createEBJObject(Node extNode)"},
							{"cause", exc.getMessage()}
					},
					exc);
		}
		logger.debug("END createEBJObject(Node extNode)");
		return ebjObj;
	}

}
