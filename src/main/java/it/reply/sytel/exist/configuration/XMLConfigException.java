package it.reply.sytel.exist.configuration;

/**
 * Exception used to notify an error while reading a configuration through <CODE>XMLConfig</CODE>:
 * a file that cannot be found or parsed, an XPath that cannot be evaluated, a missing or invalid
 * value.
 */
public class XMLConfigException extends Exception {
	/**
	 * Fixed serial version keeps serialized instances readable across builds.
	 */
	private static final long serialVersionUID = 2684513375480232471L;

	/**
	 * Constructor
	 * @param message message text
	 */
	public XMLConfigException(String message) {
		super(message);
	}

	/**
	 * Constructor
	 * @param message message text
	 * @param cause the origin of the exception
	 */
	public XMLConfigException(String message, Throwable cause) {
		// Keeps the cause so the original stack trace stays attached.
		super(message, cause);
	}
}
