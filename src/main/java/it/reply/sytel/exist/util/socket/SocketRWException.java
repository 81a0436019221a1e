package it.reply.sytel.exist.util.socket;

/** 
 * Generic exception to be raised when creating SocketRW Class Wrapper
 *
 */
public class SocketRWException extends Exception
{

	/**
	 * Fixed so serialized instances stay compatible across builds of this class.
	 */
	private static final long serialVersionUID = 9175744393667382793L;

/**
 * Constructor that contains no specialized logic.
 */
 
 public SocketRWException()
 {
 }



/**
 * Constructor that re-throws a cause exception and has been passed a 
 * message to describe the constraint that has been exceeded.
 * @param message The message associated with this Exception.
 * @param cause The cause for throwing an application exception.
 */
 
 public SocketRWException(String message, Throwable cause)
 {
	// The cause is chained, so its stack trace appears with this exception.
	super(message, cause);
 } 


/**
 * Constructor that has been passed a message to describe the constraint 
 * that has been exceeded.
 * @param message The message associated with this Exception.
 */
 
 public SocketRWException(String message)
 {
	super(message);
 }


/**
 * Constructor that re-throws a cause exception and to build an application
 * exception class.
 * @param cause The cause for throwing an application exception.
 */

 public SocketRWException(Throwable cause)
 {
	super(cause);
 } 


} // end of SocketRWException class
