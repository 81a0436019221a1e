package it.reply.sytel.exist.configuration;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.ConfigurationCache;
import it.reply.sytel.exist.config.ConfigurationException;
import it.reply.sytel.exist.config.PrivilegedConfigurationAccess;
import it.reply.sytel.exist.log.StdOutLoggerSwitch;
import it.reply.sytel.flowapp.evt.EventHandler;

import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p>Title: Exist</p>
 * <p>Description: static access to the XML configuration files found on the classpath.</p>
 * This is the older configuration API. It keeps no cache of its own: every call is delegated to
 * the shared <CODE>it.reply.sytel.exist.config.ConfigurationCache</CODE> through
 * <CODE>Configuration</CODE> and <CODE>PrivilegedConfigurationAccess</CODE>, so a file loaded,
 * reloaded or discarded here is loaded, reloaded or discarded for the newer API too, and the
 * other way round.
 * <p>
 * XPath expressions are evaluated by the <CODE>Configuration</CODE> XPath engine (Jaxen on DOM).
 * The methods taking a file evaluate from the document node of that file, loading it if needed;
 * the methods taking a node evaluate relative to that node (an absolute path like
 * <CODE>//x</CODE> still searches the whole document owning the node). The string value of a
 * selection is the concatenation of the text of all the selected nodes; an empty selection gives
 * null.
 * <p>
 * ConfigurationListeners registered here receive a <CODE>ConfigurationEvent</CODE> through the
 * <CODE>EventHandler</CODE> each time their file is loaded (code 2) or removed (code 1) from the
 * cache, whoever caused it. Delivery is asynchronous, on the EventHandler dispatching thread.
 */
public final class XMLConfig {

	/** Name of the ConfigurationListener method that receives the events */
	private static final String EVENT_METHOD = "configurationChanged";

	/**
	 * The single listener registered on the ConfigurationCache for the files that have
	 * ConfigurationListeners. It turns each cache event into a ConfigurationEvent with the same
	 * code and hands it to the EventHandler.
	 */
	private static final it.reply.sytel.exist.config.ConfigurationListener CACHE_BRIDGE =
		new it.reply.sytel.exist.config.ConfigurationListener() {
			public void configurationLoaded(it.reply.sytel.exist.config.ConfigurationEvent evt) {
				forward(evt);
			}

			public void configurationDiscarded(it.reply.sytel.exist.config.ConfigurationEvent evt) {
				forward(evt);
			}

			private void forward(it.reply.sytel.exist.config.ConfigurationEvent evt) {
				// Only queued here: the listeners run later on the dispatching thread, not while
				// the cache lock is held.
				EventHandler.fireEvent(EVENT_METHOD, new ConfigurationEvent(evt.getEvent(), evt.getFile()));
			}
		};

	/**
	 * Only static methods; no instances are created.
	 */
	private XMLConfig() {
	}

	/**
	 * Returns the string selected by the XPath, relative to the given node.
	 * @param node the context node
	 * @param xpath the xpath
	 * @return the selected value, null if nothing is selected
	 * @throws XMLConfigException if the node is null or the XPath cannot be evaluated
	 */
	public static String get(Node node, String xpath) throws XMLConfigException {
		Configuration conf = createConfiguration(node);
		try {
			return conf.get(xpath);
		} catch (ConfigurationException exc) {
			throw xpathError(xpath, exc);
		} finally {
			conf.close();
		}
	}

	/**
	 * Returns the string selected by the XPath, relative to the given node, or the default value.
	 * This method does not throw exceptions.
	 * @param node the context node
	 * @param xpath the xpath
	 * @param defaultValue returned if nothing is selected, or in case of any error
	 * @return the selected value or the default value
	 */
	public static String get(Node node, String xpath, String defaultValue) {
		if (node == null) return defaultValue;
		try {
			Configuration conf = PrivilegedConfigurationAccess.createConfiguration(node);
			try {
				// Configuration.get(String, String) already gives the default on any failure.
				return conf.get(xpath, defaultValue);
			} finally {
				conf.close();
			}
		} catch (Exception exc) {
			return defaultValue;
		}
	}

	/**
	 * Returns the string selected by the XPath in the given configuration file.
	 * The file is loaded into the cache if it is not loaded yet.
	 * @param file the configuration file name (a classpath resource)
	 * @param xpath the xpath, evaluated from the document node
	 * @return the selected value, null if nothing is selected
	 * @throws XMLConfigException if the file cannot be found or read, or the XPath cannot be evaluated
	 */
	public static String get(String file, String xpath) throws XMLConfigException {
		Configuration conf = new Configuration(file);
		try {
			return conf.get(xpath);
		} catch (ConfigurationException exc) {
			throw fileError(file, xpath, exc);
		} finally {
			conf.close();
		}
	}

	/**
	 * Returns the integer selected by the XPath, relative to the given node.
	 * @param node the context node
	 * @param xpath the xpath
	 * @return the selected value
	 * @throws XMLConfigException if nothing is selected, the value is not a valid integer, the node
	 * is null or the XPath cannot be evaluated
	 */
	public static int getInteger(Node node, String xpath) throws XMLConfigException {
		String value = get(node, xpath);
		if (value == null) {
			throw new XMLConfigException("XPath: " + xpath + " - value not found");
		}
		return parseInt(xpath, value);
	}

	/**
	 * Returns the integer selected by the XPath, relative to the given node, or the default value
	 * if nothing is selected.
	 * @param node the context node
	 * @param xpath the xpath
	 * @param defaultValue returned if nothing is selected
	 * @return the selected value or the default value
	 * @throws XMLConfigException if the value is present but is not a valid integer, the node is
	 * null or the XPath cannot be evaluated
	 */
	public static int getInteger(Node node, String xpath, int defaultValue) throws XMLConfigException {
		String value = get(node, xpath);
		if (value == null) return defaultValue;
		return parseInt(xpath, value);
	}

	/**
	 * Returns the long selected by the XPath, relative to the given node, or the default value if
	 * nothing is selected.
	 * @param node the context node
	 * @param xpath the xpath
	 * @param defaultValue returned if nothing is selected
	 * @return the selected value or the default value
	 * @throws XMLConfigException if the value is present but is not a valid long, the node is null
	 * or the XPath cannot be evaluated
	 */
	public static long getLong(Node node, String xpath, long defaultValue) throws XMLConfigException {
		String value = get(node, xpath);
		if (value == null) return defaultValue;
		try {
			return Long.parseLong(value.trim());
		} catch (NumberFormatException exc) {
			throw new XMLConfigException("XPath: " + xpath + " - invalid long value: '" + value + "'", exc);
		}
	}

	/**
	 * Returns the decrypted value of the string selected by the XPath, relative to the given node.
	 * The value is decrypted with the Crypter configured in <CODE>Crypter.CONFIGURATION_FILE</CODE>
	 * (see <CODE>CrypterUtils</CODE>).
	 * @param node the context node
	 * @param xpath the xpath
	 * @return the decrypted value, null if nothing is selected
	 * @throws XMLConfigException if the value cannot be read, the Crypter cannot be created or the
	 * value cannot be decrypted
	 */
	public static String getDecrypted(Node node, String xpath) throws XMLConfigException {
		String crypted = get(node, xpath);
		// A missing value is not decrypted, so no Crypter is needed for it.
		if (crypted == null) return null;
		try {
			return CrypterUtils.getCrypter().decrypt(crypted);
		} catch (Exception exc) {
			throw new XMLConfigException("XPath: " + xpath + " - error getting decrypted value: " + exc, exc);
		}
	}

	/**
	 * Returns the decrypted value of the string selected by the XPath, relative to the given node,
	 * or the default value.
	 * This method does not throw exceptions.
	 * @param node the context node
	 * @param xpath the xpath
	 * @param defaultValue returned if nothing is selected, or in case of any error (decryption
	 * included)
	 * @return the decrypted value or the default value
	 */
	public static String getDecrypted(Node node, String xpath, String defaultValue) {
		try {
			String value = getDecrypted(node, xpath);
			return value != null ? value : defaultValue;
		} catch (Exception exc) {
			return defaultValue;
		}
	}

	/**
	 * Returns the first node selected by the XPath in the given configuration file.
	 * The file is loaded into the cache if it is not loaded yet.
	 * @param file the configuration file name (a classpath resource)
	 * @param xpath the xpath, evaluated from the document node
	 * @return the first selected node, null if nothing is selected
	 * @throws XMLConfigException if the file cannot be found or read, the XPath cannot be
	 * evaluated or it selects something that is not a node
	 */
	public static Node getNode(String file, String xpath) throws XMLConfigException {
		Configuration conf = new Configuration(file);
		try {
			return new PrivilegedConfigurationAccess(conf).getNode(xpath);
		} catch (ConfigurationException exc) {
			throw fileError(file, xpath, exc);
		} finally {
			conf.close();
		}
	}

	/**
	 * Returns the first node selected by the XPath, relative to the given node.
	 * @param node the context node
	 * @param xpath the xpath
	 * @return the first selected node, null if nothing is selected
	 * @throws XMLConfigException if the node is null, the XPath cannot be evaluated or it selects
	 * something that is not a node
	 */
	public static Node getNode(Node node, String xpath) throws XMLConfigException {
		Configuration conf = createConfiguration(node);
		try {
			return new PrivilegedConfigurationAccess(conf).getNode(xpath);
		} catch (ConfigurationException exc) {
			throw xpathError(xpath, exc);
		} finally {
			conf.close();
		}
	}

	/**
	 * Returns the nodes selected by the XPath, relative to the given node, in document order.
	 * Selected values that are not nodes are left out.
	 * @param node the context node
	 * @param xpath the xpath
	 * @return the selected nodes, an empty list (never null) if nothing is selected
	 * @throws XMLConfigException if the node is null or the XPath cannot be evaluated
	 */
	public static NodeList getNodeList(Node node, String xpath) throws XMLConfigException {
		Configuration conf = createConfiguration(node);
		try {
			return new ListNodeList(new PrivilegedConfigurationAccess(conf).getNodeList(xpath));
		} catch (ConfigurationException exc) {
			throw xpathError(xpath, exc);
		} finally {
			conf.close();
		}
	}

	/**
	 * Checks if the XPath selects something, relative to the given node.
	 * An empty element or attribute exists.
	 * @param node the context node
	 * @param xpath the xpath
	 * @return true if the XPath selects something
	 * @throws XMLConfigException if the node is null or the XPath cannot be evaluated
	 */
	public static boolean exists(Node node, String xpath) throws XMLConfigException {
		return get(node, xpath) != null;
	}

	/**
	 * Loads the configuration file into the cache if it is not loaded yet.
	 * @param file the configuration file name (a classpath resource)
	 * @throws XMLConfigException if the file cannot be found or read
	 */
	public static void load(String file) throws XMLConfigException {
		try {
			ConfigurationCache.instance().load(file);
		} catch (ConfigurationException exc) {
			throw new XMLConfigException("Error loading configuration file " + file + ": " + exc.getMessage(), exc);
		}
	}

	/**
	 * Discards and loads again the configuration file. A file that is not loaded is left alone.
	 * @param file the configuration file name (a classpath resource)
	 * @throws XMLConfigException if the file cannot be read again
	 */
	public static void reload(String file) throws XMLConfigException {
		try {
			ConfigurationCache.instance().reload(file);
		} catch (ConfigurationException exc) {
			throw new XMLConfigException("Error reloading configuration file " + file + ": " + exc.getMessage(), exc);
		}
	}

	/**
	 * Discards and loads again every loaded configuration file (those loaded through the newer
	 * configuration API too).
	 * @throws XMLConfigException if a file cannot be read again
	 */
	public static void reloadAll() throws XMLConfigException {
		try {
			ConfigurationCache.instance().reloadAll();
		} catch (ConfigurationException exc) {
			throw new XMLConfigException("Error reloading configuration files: " + exc.getMessage(), exc);
		}
	}

	/**
	 * Removes the configuration file from the cache. Nothing happens if it is not loaded.
	 * @param file the configuration file name
	 * @throws ConfigurationException if the configuration cache is not available
	 */
	public static void discard(String file) throws ConfigurationException {
		ConfigurationCache.instance().discard(file);
	}

	/**
	 * Removes every configuration file from the cache (those loaded through the newer
	 * configuration API too).
	 * @throws ConfigurationException if the configuration cache is not available
	 */
	public static void discardAll() throws ConfigurationException {
		ConfigurationCache.instance().discardAll();
	}

	/**
	 * Returns the names of the configuration files currently loaded in the cache.
	 * @return the loaded files, in no particular order
	 * @throws XMLConfigException if the configuration cache is not available
	 */
	public static String[] getLoadedFiles() throws XMLConfigException {
		try {
			return ConfigurationCache.instance().getLoadedFiles();
		} catch (ConfigurationException exc) {
			throw new XMLConfigException("Configuration cache not available: " + exc.getMessage(), exc);
		}
	}

	/**
	 * Adds a listener told, through its <CODE>configurationChanged</CODE> method, each time the
	 * given configuration file is loaded (code 2) or removed (code 1). A reload gives both.
	 * Adding the same listener for the same file again has no effect.
	 * This method does not throw checked exceptions: a failed registration is only reported on
	 * standard output.
	 * @param listener the listener
	 * @param file the configuration file name
	 */
	public static void addConfigurationListener(ConfigurationListener listener, String file) {
		try {
			EventHandler.addEventListener(listener, ConfigurationListener.class, new ConfigurationEventSelector(file));
			// The bridge is added once per file (the cache keeps a set per file), so each change
			// of the file gives one event, whatever the number of listeners.
			ConfigurationCache.instance().addConfigurationListener(CACHE_BRIDGE, file);
		} catch (NoSuchMethodException exc) {
			StdOutLoggerSwitch.error("XMLConfig - Error adding configuration listener " + listener + " for file " + file + ": " + exc);
			exc.printStackTrace();
		} catch (ConfigurationException exc) {
			StdOutLoggerSwitch.error("XMLConfig - Error adding configuration listener " + listener + " for file " + file + ": " + exc);
			exc.printStackTrace();
		}
	}

	/**
	 * Builds a Configuration positioned on the given node.
	 */
	private static Configuration createConfiguration(Node node) throws XMLConfigException {
		if (node == null) {
			throw new XMLConfigException("No context node given");
		}
		try {
			return PrivilegedConfigurationAccess.createConfiguration(node);
		} catch (ConfigurationException exc) {
			throw new XMLConfigException("Invalid context node: " + exc.getMessage(), exc);
		}
	}

	private static int parseInt(String xpath, String value) throws XMLConfigException {
		try {
			// Surrounding blanks, as in "  10 ", are accepted.
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException exc) {
			throw new XMLConfigException("XPath: " + xpath + " - invalid integer value: '" + value + "'", exc);
		}
	}

	private static XMLConfigException xpathError(String xpath, ConfigurationException exc) {
		// For a failed evaluation the ConfigurationException only names the XPath and the dummy
		// file of a node based Configuration, so the reason is taken from its cause.
		Throwable reason = exc.getCause() != null ? exc.getCause() : exc;
		return new XMLConfigException("XPath: " + xpath + " - " + reason.getMessage(), exc);
	}

	private static XMLConfigException fileError(String file, String xpath, ConfigurationException exc) {
		return new XMLConfigException("File: " + file + ", XPath: " + xpath + " - " + exc.getMessage(), exc);
	}

	/**
	 * Read-only NodeList over a list of nodes.
	 */
	private static final class ListNodeList implements NodeList {
		private final List nodes;

		ListNodeList(List nodes) {
			this.nodes = nodes;
		}

		public Node item(int index) {
			// As the DOM NodeList contract says, an index out of range gives null.
			if (index < 0 || index >= nodes.size()) return null;
			return (Node) nodes.get(index);
		}

		public int getLength() {
			return nodes.size();
		}
	}
}
