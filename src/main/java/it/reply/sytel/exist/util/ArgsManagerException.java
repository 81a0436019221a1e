package it.reply.sytel.exist.util;

/**
 * Exception for ArgsManager
 *
 */
public class ArgsManagerException extends Exception {

	/**
	 * Fixed so serialized instances stay readable across recompilation; changing it makes
	 * previously serialized forms fail with InvalidClassException. The constructors only pass
	 * through to Exception.
	 */
	private static final long serialVersionUID = -7869283581936236477L;

    /**
     * Constructs a new <code>ArgsManagerException</code>
     */
    public ArgsManagerException() {
        super();
    }

    /**
     * Constructs a new <code>ArgsManagerException</code>
     *
     * @param message the message
     */
    public ArgsManagerException(String message) {
        super(message);
    }

    /**
     * Constructs a new <code>ArgsManagerException</code>
     *
     * @param message the message
     * @param cause   the originating exception
     */
    public ArgsManagerException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructs a new <code>ArgsManagerException</code>
     *
     * @param cause the originating exception
     */
    public ArgsManagerException(Throwable cause) {
        super(cause);
    }

}
