package it.reply.sytel.exist.connector.transaction;

import it.reply.sytel.exist.connector.EBJObject;

/**
 * This interface defines the methods for the management of the transactions.
 */
public interface EBJTransaction extends EBJObject {

	/**
	 * Error about transaction invocation.
	 * Used by EBJTransactionException.
	 * @see EBJTransactionException
	 */
	public final static String EBJ_ERROR_TRANSACTION_INVOCATION = "EBJ_ERROR_TRANSACTION_INVOCATION";
	/**
	 * Error about transaction configuration.
	 * Used by EBJTransactionException.
	 * @see EBJTransactionException
	 */
	public final static String EBJ_ERROR_TRANSACTION_CONFIGURATION = "EBJ_ERROR_TRANSACTION_CONFIGURATION";
	/**
	 * Error about transaction creation.
	 * Used by EBJTransactionException.
	 * @see EBJTransactionException
	 */
	public final static String EBJ_ERROR_TRANSACTION_CREATION = "EBJ_ERROR_TRANSACTION_CREATION";
	
	/**
	 * Start the transaction. 
	 * 
	 * @exception It is thrown a EBJTransactionException in case of error
	 */
	public void begin() throws EBJTransactionException;
	
	/**
	 * Complete a transaction and make permanent changes that have been requested. 
	 * 
	 * @exception It is thrown a EBJTransactionException in case of error
	 */
	public void commit() throws EBJTransactionException;
	
	/**
	 * Rolls back a transaction and undone the changes that have been requested.
	 * 
	 * @exception It is thrown a EBJTransactionException in case of error
	 */
	public void rollback() throws EBJTransactionException; 
	
	/**
	 * Modify the timeout value that is associated with transactions started by the current thread with the begin method.
	 * 
	 * @exception It is thrown a EBJTransactionException in case of error
	 */ 
	public void setTransactionTimeout(int seconds) throws EBJTransactionException;
	
	/**
	 * Marks the transaction currently associated with the current thread as rollback-only.
	 * 
	 * @exception It is thrown a EBJTransactionException in case of error
	 */ 
	public void setRollbackOnly () throws EBJTransactionException;
	
	
	/**
	 * Tells whether the transaction is in an active stage.
	 * 
	 * @exception It is thrown a EBJTransactionException in case of error
	 */
	public boolean isTransactionActive() throws EBJTransactionException;
}
