package it.reply.sytel.exist.util.file;

/**
 * SFTPAccessException is a general-purpose exception class thrown by class
 * SFTPAccess.
 * 
 * @see SFTPAccess
 */
public class SFTPAccessException extends Exception {

  /**
   * Fixed so serialized instances stay readable across builds; changing it breaks deserialization
   * of ones written earlier.
   */
  private static final long serialVersionUID = -1073619614857214767L;

  // -- Constructors --

  /**
   * Default constructor; builds a SFTPAccessException object with no detail
   * message.
   */
  public SFTPAccessException() {
    super();
  }

  /**
   * Constructs an SFTPAccessException object with the specified detail message.
   * 
   * @param message
   *            the error message.
   */
  public SFTPAccessException(String message) {
    super(message);
  }

  /**
   * Constructs an SFTPAccessException object with the specified detail message
   * and Throwable that caused this error (typically another exception).
   * 
   * @param message
   *            the error message.
   * @param cause
   *            the error that caused this one.
   */
  public SFTPAccessException(String message, Throwable cause) {
    super(message, cause);
  }

  /**
   * Constructs an SFTPAccessException object with the specified Throwable that
   * caused this error.
   * 
   * @param cause
   *            the error that caused this one.
   */
  public SFTPAccessException(Throwable cause) {
    // Throwable(Throwable) takes the cause's toString as the detail message, or null when the
    // cause is null.
    super(cause);
  }
}
