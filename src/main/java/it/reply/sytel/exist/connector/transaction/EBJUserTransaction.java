package it.reply.sytel.exist.connector.transaction;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.configuration.XMLConfigException;
import it.reply.sytel.exist.connector.EBJObjectManager;
import it.reply.sytel.exist.j2ee.JNDIContext;
import it.reply.sytel.exist.log.EAILogger;

import javax.naming.NamingException;
import javax.transaction.Status;
import javax.transaction.UserTransaction;

import org.apache.log4j.Logger;

/**
 * The implementation of the EBJUserTransaction uses the javax.transaction.UserTransaction.
 * <br>
 * <B>This component can be used implementing the interface EBJObject 
 * and invoked through the method init(EBJObjectManager,Configuration)
 * </B> 
 * <br>
 * The component can be loaded running in the configuration the tag:
 * <br>
 * &lt;EBJTransaction ... id-transaction="txMain" ... /&gt;
 * <br>
 * The attribute <b>id-transaction</b> matches with the attribute <b>id-transaction</b> 
 * of the supported components, associating the transaction at the database or extender.
 * <p>
 * Example of configuration:
 * <pre>
 * &lt;Transactions default-transaction-id=&quot;txMain&quot;&gt;
 * 	&lt;EBJTransaction class=&quot;it.reply.sytel.exist.connector.transaction.EBJUserTransaction&quot; id-transaction=&quot;txMain&quot;&gt;
 * 		&lt;JNDIContext context=&quot;java.naming.factory.initial-wls&quot;&gt;
 * 			&lt;JNDIProperty key=&quot;java.naming.factory.initial&quot; value=&quot;weblogic.jndi.WLInitialContextFactory&quot; /&gt;
 * 			&lt;JNDIProperty key=&quot;java.naming.provider.url&quot; value=&quot;t3://192.168.100.100:7001&quot; /&gt;
 * 		&lt;/JNDIContext&gt;
 * 	&lt;/EBJTransaction&gt;
 * &lt;/Transactions&gt;
 * </pre>
 * </p>
 */
public class EBJUserTransaction implements EBJTransaction {
	
	/**
	 * The runtime class name, so subclasses report their own name in error details.
	 */
	private String classname = this.getClass().getName();
	private static Logger logger = EAILogger.getLogger(EBJUserTransaction.class);
	
	/**
	 * After init this context is already closed; it is kept only for toString.
	 */
	private JNDIContext initialContext = null;
	/**
	 * Null until init succeeds and again after destroy. Calls made then fail with a null
	 * dereference, which the general catch in each method wraps as
	 * EBJ_ERROR_TRANSACTION_INVOCATION.
	 */
	private UserTransaction userT = null;

	/**
     * Constructor default.
     * 
     */
    public EBJUserTransaction() {
    	
    }
    
	/**
	 * Initialize the transaction. 
	 * 
	 * @exception It is thrown a EBJTransactionException in case of error
	 */
	public void init(EBJObjectManager ebjOM, Configuration conf) throws EBJTransactionException {
		
		try {
			// Requires a JNDIContext child element and looks up the standard name
			// javax.transaction.UserTransaction.
			this.initialContext = new JNDIContext(conf.getSubConfiguration("JNDIContext"));
			this.userT = (UserTransaction)this.initialContext.lookup("javax.transaction.UserTransaction");
		} catch (XMLConfigException exc) {
			throw new EBJTransactionException(EBJTransaction.EBJ_ERROR_TRANSACTION_CONFIGURATION,
					new String[][]{	{"className", classname },
									{"method", "init(EBJObjectManager ebjOM, Configuration conf)"},
									{"XPath", "JNDIContext"},
									{"cause", exc.getMessage()}},exc);
		} catch (NamingException exc) {
			throw new EBJTransactionException(EBJTransaction.EBJ_ERROR_TRANSACTION_CREATION,
					new String[][]{	{"className", classname },
									{"method", "init(EBJObjectManager ebjOM, Configuration conf)"},
									{"cause", exc.getMessage()}},exc);
		} catch (Exception e) {
			// Any other failure, such as the lookup result not being a UserTransaction, is also
			// reported as a creation error.
			throw new EBJTransactionException(EBJTransaction.EBJ_ERROR_TRANSACTION_CREATION,
					new String[][]{	{"className", classname },
									{"method", "init(EBJObjectManager ebjOM, Configuration conf)"},
									{"cause", e.getMessage()}},e);
		} finally {
			// Closed on every path, including success. If the JNDIContext constructor failed,
			// initialContext is null here and the resulting exception is swallowed.
			try {
				this.initialContext.close();
			} catch (Exception exc) {
			}
		}
	}
	
	/**
	 * Start the transaction. 
	 * 
	 * @exception It is thrown a EBJTransactionException in case of error
	 */
	public void begin() throws EBJTransactionException {
		
		// Any status other than STATUS_NO_TRANSACTION blocks begin, including
		// STATUS_MARKED_ROLLBACK and STATUS_COMMITTED.
		if (this.isTransactionActive())
			throw new EBJTransactionException(EBJTransaction.EBJ_ERROR_TRANSACTION_INVOCATION,
					new String[][]{	{"className", classname },
									{"method", "begin()"},
									{"cause", "This command is incompatible with the state of the transaction. The transaction is already active." }});
			try {
				logger.debug("begin");
				this.userT.begin();
			} catch (Exception exc) {
				throw new EBJTransactionException(EBJTransaction.EBJ_ERROR_TRANSACTION_INVOCATION,
						new String[][]{	{"className", classname },
										{"method", "begin()"},
										{"cause", exc.getMessage() }},exc);
			}
	}
	
	/**
	 * Complete a transaction and make permanent changes that have been requested. 
	 * 
	 * @exception It is thrown a EBJTransactionException in case of error
	 */
	public void commit() throws EBJTransactionException {
		try {
			logger.debug("commit");
			this.userT.commit();
		} catch (Exception exc) {
			// A rollback is attempted on commit failure and its own failure is ignored, so the
			// thrown exception always carries the commit error.
			try {
				this.userT.rollback();
			} catch (Exception e) {
			}
			throw new EBJTransactionException(EBJTransaction.EBJ_ERROR_TRANSACTION_INVOCATION,
					new String[][]{	{"className", classname },
									{"method", "commit()"},
									{"cause", exc.getMessage() }},exc);
		}
	}
	
	/**
	 * Rolls back a transaction and undone the changes that have been requested. 
	 * 
	 * @exception It is thrown a EBJTransactionException in case of error
	 */
	public void rollback() throws EBJTransactionException {
		try {
			logger.debug("rollback");
			this.userT.rollback();
		} catch (Exception exc) {
			throw new EBJTransactionException(EBJTransaction.EBJ_ERROR_TRANSACTION_INVOCATION,
					new String[][]{	{"className", classname },
									{"method", "rollback()"},
									{"cause", exc.getMessage() }},exc);
		}
	}
	
	/**
	 * Modify the timeout value that is associated with transactions started by the current thread with the begin method.
	 * 
	 * @exception It is thrown a EBJTransactionException in case of error
	 */ 
	public void setTransactionTimeout(int seconds) throws EBJTransactionException {
		try {
			// Under JTA a value of 0 restores the transaction manager's default timeout.
			this.userT.setTransactionTimeout(seconds);
		} catch (Exception exc) {
			throw new EBJTransactionException(EBJTransaction.EBJ_ERROR_TRANSACTION_INVOCATION,
					new String[][]{	{"className", classname },
									{"method", "setTransactionTimeout(int second)"},
									{"cause", exc.getMessage() }},exc);
		}
	}
	
	/**
	 * Returns the transaction status of the current transaction.
	 * 
	 * @exception It is thrown a EBJTransactionException in case of error
	 */ 
	public int getStatus() throws EBJTransactionException {
		int status = Status.STATUS_UNKNOWN;
		
		try {
			status = this.userT.getStatus();
		} catch (Exception exc) {
			throw new EBJTransactionException(EBJTransaction.EBJ_ERROR_TRANSACTION_INVOCATION,
					new String[][]{	{"className", classname },
									{"method", "getStatus()"},
									{"cause", exc.getMessage() }},exc);
		}
		
		return status;
	}

	/**
	 * Marks the transaction currently associated with the current thread as rollback-only.
	 * 
	 * @exception It is thrown a EBJTransactionException in case of error
	 */ 
	public void setRollbackOnly () throws EBJTransactionException {
		try {
			this.userT.setRollbackOnly();
		} catch (Exception exc) {
			throw new EBJTransactionException(EBJTransaction.EBJ_ERROR_TRANSACTION_INVOCATION,
					new String[][]{	{"className", classname },
									{"method", "setRollbackOnly()"},
									{"cause", exc.getMessage() }},exc);
		}
	}

	/**
	 * Tells whether the transaction is in an active stage.
	 * 
	 * @exception It is thrown a EBJTransactionException in case of error
	 */
	public boolean isTransactionActive() throws EBJTransactionException {
		
		int statusT = this.getStatus();
		
		logger.debug("The transaction status is <"+statusT+"> - description <"+this.getStatusDescription(statusT)+">");
		
		// Every status except STATUS_NO_TRANSACTION counts as active, e.g. STATUS_MARKED_ROLLBACK
		// or STATUS_ROLLEDBACK returns true.
		if (statusT == Status.STATUS_NO_TRANSACTION)
			return false;
		else 
			return true;
	}

	/**
	 * Destroys the resources locked by the object.
	 */
	public void destroy() {

		// Only drops references; the JNDI context was already closed in init.
		this.initialContext = null;
		this.userT = null;
		
	}
	
	/**
	 * The method toString returns the information about the transaction.
	 */
	public String toString() {
		return "EBJUserTransaction: initialContext <"+this.initialContext+">";
	}
	
	/**
	 * Used only for the debug message in isTransactionActive; codes outside
	 * javax.transaction.Status map to NOT_DEFINED.
	 */
	private String getStatusDescription(int status) {

		switch (status) {
			case Status.STATUS_ACTIVE :
				return "STATUS_ACTIVE";
			case Status.STATUS_MARKED_ROLLBACK :
				return "STATUS_MARKED_ROLLBACK";
			case Status.STATUS_PREPARED :
				return "STATUS_PREPARED";
			case Status.STATUS_COMMITTED :
				return "STATUS_COMMITTED";
			case Status.STATUS_ROLLEDBACK :
				return "STATUS_ROLLEDBACK";
			case Status.STATUS_UNKNOWN :
				return "STATUS_UNKNOWN";
			case Status.STATUS_NO_TRANSACTION :
				return "STATUS_NO_TRANSACTION";
			case Status.STATUS_PREPARING :
				return "STATUS_PREPARING";
			case Status.STATUS_COMMITTING :
				return "STATUS_COMMITTING";
			case Status.STATUS_ROLLING_BACK :
				return "STATUS_ROLLING_BACK";
			default :
				return "NOT_DEFINED";
		}//switch
	}//getStatusDescription
	
}
