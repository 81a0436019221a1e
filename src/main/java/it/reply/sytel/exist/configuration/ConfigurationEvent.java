package it.reply.sytel.exist.configuration;

import it.reply.sytel.flowapp.evt.interfaces.Event;

/**
 * <p>Title: Exist</p>
 * <p>Description: event sent to the ConfigurationListeners when a configuration file is loaded
 * into or removed from the configuration cache.</p>
 * The code has the same values as <CODE>it.reply.sytel.exist.config.ConfigurationEvent</CODE>:
 * 1 when the file has been removed (discarded), 2 when the file has been loaded. A reload gives a
 * 1 followed by a 2.
 */
public class ConfigurationEvent implements Event {

	/** Type of every configuration event */
	static final String TYPE = "it.reply.sytel.exist.configuration.Configuration";

	/** the event code */
	private final long code;

	/** the configuration file name */
	private final String file;

	/**
	 * Constructor
	 * @param code event code (1 = file removed, 2 = file loaded)
	 * @param file configuration file name, as given to the configuration cache
	 */
	ConfigurationEvent(long code, String file) {
		this.code = code;
		this.file = file;
	}

	/**
	 * Returns the name of the configuration file the event is about
	 * @return configuration file name
	 */
	public final String getFile() {
		return file;
	}

	/*
	 *  (non-Javadoc)
	 * @see it.reply.sytel.flowapp.evt.interfaces.Event#getCode()
	 */
	public final long getCode() {
		return code;
	}

	/*
	 *  (non-Javadoc)
	 * @see it.reply.sytel.flowapp.evt.interfaces.Event#getName()
	 */
	public final String getName() {
		return "Configuration";
	}

	/*
	 *  (non-Javadoc)
	 * @see it.reply.sytel.flowapp.evt.interfaces.Event#getType()
	 */
	public final String getType() {
		return TYPE;
	}

	/*
	 *  (non-Javadoc)
	 * @see it.reply.sytel.flowapp.evt.interfaces.Event#getSource()
	 */
	public final Object getSource() {
		// The configuration file is the source of the event.
		return file;
	}

	/*
	 *  (non-Javadoc)
	 * @see it.reply.sytel.flowapp.evt.interfaces.Event#getDescription()
	 */
	public final String getDescription() {
		// An unknown code is shown as its number.
		String what = code == 2 ? "loaded" : code == 1 ? "removed" : "changed (code " + code + ")";
		return "Configuration file " + what + ": " + file;
	}

	public final String toString() {
		return TYPE + " - " + getDescription();
	}
}
