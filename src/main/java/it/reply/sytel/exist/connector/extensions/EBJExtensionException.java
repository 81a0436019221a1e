package it.reply.sytel.exist.connector.extensions;

import it.reply.sytel.exist.connector.EBJObjectException;

/**
 * Exception that is thrown during the extension define by an EBJExtension.
 */
public class EBJExtensionException extends EBJObjectException {

	/**
	 * serialVersionUID.
	 */
	private static final long serialVersionUID = -1797369817005619144L;

	/**
	 * Constructor.
	 *
	 * @param errorId Specifies a unique identifier for the Error.
	 */
	public EBJExtensionException(String errorId){
		super(errorId);
	}

	/**
	 * Constructor.
	 *
	 * @param errorId Specifies a unique identifier for the Error.
	 * @param  params The String array containing: name, value.
	 */
	public EBJExtensionException(String errorId, String[][] params){
		// params is a list of name/value pairs. Each inner array holds two strings, such as
		// {"cause", message}, as the callers in this package build them.
		super(errorId, params);
	}

	/**
	 * Constructor.
	 *
	 * @param errorId Specifies a unique identifier for the Error.
	 * @param  exc The throwable that causes this exception.
	 */
	public EBJExtensionException(String errorId, Throwable exc){
		super(errorId, exc);
	}

	/**
	 * Constructor.
	 *
	 * @param errorId Specifies a unique identifier for the Error.
	 * @param  params The String array containing: name, value.
	 * @param  exc The throwable that causes this exception.
	 */
	public EBJExtensionException(String errorId, String[][] params, Throwable exc){
		super(errorId, params, exc);
	}

}
