package it.reply.sytel.exist.configuration;

/**
 * Exception used to notify an error during the 'Crypter' execution
 */
public class CrypterException extends Exception {
	/**
	 * Fixed serial version keeps serialized instances readable across builds. Change it only to
	 * break that form on purpose.
	 */
	private static final long serialVersionUID = 3761511917947573530L;

	/**
	 * Constructor
	 */
	public CrypterException() {
		super();
	}

	/**
	 * Constructor
	 * @param message message text
	 * @param cause the origin of the exception
	 */
	public CrypterException(String message, Throwable cause) {
		// Keeps the cause so the original stack trace stays attached.
		super(message, cause);
	}

	/**
	 * Constructor
	 * @param message message text
	 */
	public CrypterException(String message) {
		super(message);
	}

	/**
	 * Constructor
	 * @param cause the origin of the exception
	 */
	public CrypterException(Throwable cause) {
		super(cause);
	}
}
