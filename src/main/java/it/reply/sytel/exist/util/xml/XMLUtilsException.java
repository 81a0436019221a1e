package it.reply.sytel.exist.util.xml;

/**
 * Checked exception for parse, serialization and XPath failures of XMLUtils.
 */
public class XMLUtilsException extends Exception {
	private static final long serialVersionUID = -3198452367021186549L;

	public XMLUtilsException(String message) {
		super(message);
	}

	public XMLUtilsException(String message, Throwable cause) {
		super(message, cause);
	}
}
