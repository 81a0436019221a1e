package it.reply.sytel.exist.connector.channels;

import it.reply.sytel.exist.connector.EBJObjectException;

/**
 * Exception that is thrown by an EBJChannel or the EBJChannelsManager.
 */
public class EBJChannelException extends EBJObjectException {

	/**
	 * serialVersionUID.
	 */
	private static final long serialVersionUID = -4482871940393370161L;

	/**
	 * Constructor.
	 *
	 * @param errorId Specifies a unique identifier for the Error.
	 */
	public EBJChannelException(String errorId){
		super(errorId);
	}

	/**
	 * Constructor.
	 *
	 * @param errorId Specifies a unique identifier for the Error.
	 * @param  params The String array containing: name, value.
	 */
	public EBJChannelException(String errorId, String[][] params){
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
	public EBJChannelException(String errorId, Throwable exc){
		super(errorId, exc);
	}

	/**
	 * Constructor.
	 *
	 * @param errorId Specifies a unique identifier for the Error.
	 * @param  params The String array containing: name, value.
	 * @param  exc The throwable that causes this exception.
	 */
	public EBJChannelException(String errorId, String[][] params, Throwable exc){
		super(errorId, params, exc);
	}

}
