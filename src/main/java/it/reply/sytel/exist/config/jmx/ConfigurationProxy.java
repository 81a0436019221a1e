/*
 * Delegates each management operation (list, load, reload, discard) to the ConfigurationCache
 * singleton and keeps no state, so every call acts on the same cache that XMLConfig and
 * Configuration read.
 */
package it.reply.sytel.exist.config.jmx;

import it.reply.sytel.exist.config.ConfigurationCache;
import it.reply.sytel.exist.config.ConfigurationException;

/**
 * MBean over the public operations of the ConfigurationCache singleton.
 */
public class ConfigurationProxy {

	public String[] getLoadedFiles() throws ConfigurationException {
		return ConfigurationCache.instance().getLoadedFiles();
	}

	public void load(String file) throws ConfigurationException {
		ConfigurationCache.instance().load(file);
	}

	/**
	 * A reload tells the file's listeners of a removal followed by a load.
	 */
	public void reload(String file) throws ConfigurationException {
		ConfigurationCache.instance().reload(file);
	}

	public void reloadAll() throws ConfigurationException {
		ConfigurationCache.instance().reloadAll();
	}

	public void discard(String file) throws ConfigurationException {
		ConfigurationCache.instance().discard(file);
	}

	public void discardAll() throws ConfigurationException {
		ConfigurationCache.instance().discardAll();
	}
}
