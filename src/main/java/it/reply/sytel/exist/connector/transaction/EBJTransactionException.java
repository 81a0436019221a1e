package it.reply.sytel.exist.connector.transaction;

import it.reply.sytel.exist.connector.EBJObjectException;

/**
 * It is a particularization of the EBJObjectException implemented for the purpose.<br>
 * 
 * Object that are thrown:<br>
 * 
 * In interface EBJTransaction
 * <ul>
 * 	<li>EBJ_ERROR_TRANSACTION_INVOCATION</li>
 * 	<li>EBJ_ERROR_TRANSACTION_CONFIGURATION</li>
 * 	<li>EBJ_ERROR_TRANSACTION_CREATION</li>
 * </ul>
 * 
 * In class EBJTransactionsHandler
 * <ul>
 * 	<li>EBJTransactionException</li>
 * </ul>
 */
public class EBJTransactionException extends EBJObjectException {
	
	/**
	 * Fixed serialization id; keep it unchanged while the serialized form stays compatible.
	 */
	private static final long serialVersionUID = 1322497839586271023L;

	/**
	 * anErrorConstant is one of the EBJ_ERROR_* keys of EBJTransaction. Where given, args holds
	 * {name, value} pairs describing the failure.
	 */
	public EBJTransactionException(String anErrorConstant) {
		super(anErrorConstant);
	}

	public EBJTransactionException(String anErrorConstant, String[][] args) {
		super(anErrorConstant, args);
	}

	public EBJTransactionException(String anErrorConstant, Throwable cause) {
		super(anErrorConstant, cause);
	}

	public EBJTransactionException(String anErrorConstant, String[][] args,
			Throwable cause) {
		super(anErrorConstant, args, cause);
	}
}
