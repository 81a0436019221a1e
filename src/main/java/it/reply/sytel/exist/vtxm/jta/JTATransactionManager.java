package it.reply.sytel.exist.vtxm.jta;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.InitializationException;
import it.reply.sytel.exist.j2ee.JNDIContext;
import it.reply.sytel.exist.log.EAILogger;
import it.reply.sytel.exist.vtxm.TransactionManager;
import it.reply.sytel.exist.vtxm.TransactionManagerException;

import javax.naming.NamingException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.UserTransaction;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.apache.log4j.Logger;

/**
 * Wraps a JTA TransactionManager, and optionally a UserTransaction, behind the TransactionManager
 * interface. Begin, commit, rollback, setRollbackOnly and timeout calls go to the UserTransaction
 * when one is configured. Every lookup of the current Transaction goes through the JTA
 * TransactionManager.
 */
public class JTATransactionManager implements TransactionManager
{
	/** Formatting indicator: none */
	public static final int FORMAT_NONE = 0;
	
	/** Formatting indicator: dump */
	public static final int FORMAT_DUMP = 1;
	
	/** Formatting indicator: string */
	public static final int FORMAT_STRING = 2;

	/** 'none' formatting type */
	public static final String FORMAT_NONE_STR = "none";
	
	/** 'dump' formatting type */
	public static final String FORMAT_DUMP_STR = "dump";
	
	/** 'string' formatting type */
	public static final String FORMAT_STRING_STR = "string";
	
	/** Logger */
	private static Logger logger = EAILogger.getLogger(JTATransactionManager.class);
	
	/** Hexadecimal chars */
	private static final char HEX[] = "0123456789ABCDEF".toCharArray();
	
	/** The XAResource implementation used to retrieve the xid */
	private ThreadLocal readXidXAResource = new ThreadLocal()
	{
		// Each thread gets its own ReadXidXAResource. Concurrent getXid calls therefore never
		// overwrite each other's stored xid.
		protected synchronized Object initialValue()
		{
			return new ReadXidXAResource();
		}
	};
	
	/** The JTA TransactionManager that this class wraps */
	private javax.transaction.TransactionManager transactionManager;
	
	/** The JTA UserTransaction that this class wraps */
	private UserTransaction userTransaction;
	
	/** Global transaction id encoding format */ 
	private int gidFormat;
	
	/** Branch qualifier encoding format */ 
	private int bqFormat;
	
	/**
	 * Initialize the component
	 *
	 * @param config component configuration
	 * @exception InitializationException in case of initialization errors
	 */
	public void init(Configuration config)
		throws InitializationException
	{
		// Declared outside the try so the finally block can close the context whatever step fails.
		JNDIContext context = null;
		
		try 
		{
			context = new JNDIContext(config.getSubConfiguration("JNDIContext"));
			context.open();
			
			String tmJndiName = config.get("@transactionManager-jndi-name");
			// The TransactionManager name is mandatory, because getTransaction always looks up the
			// current transaction through it.
			if(tmJndiName == null)
			{
				throw new InitializationException("No @transactionManager-jndi-name attribute defined");
			}
			
			transactionManager = (javax.transaction.TransactionManager)context.lookup(tmJndiName);

			// Optional. When absent, userTransaction stays null and all demarcation calls go to
			// transactionManager.
			String utJndiName = config.get("@userTransaction-jndi-name", null);
			if(utJndiName != null)
			{
				userTransaction = (UserTransaction)context.lookup(utJndiName);
			}
			else
			{
				userTransaction = null;
			}
					
			context.close();
		
			// Defaults: the global id is dumped as hex and the branch qualifier is left out.
			gidFormat = decodeFormat(config.get("@global-id-format", FORMAT_DUMP_STR));
			bqFormat = decodeFormat(config.get("@branch-qualifier-format", FORMAT_NONE_STR));
		} 
		catch (InitializationException exc) 
		{
			// Rethrown unchanged so it is not wrapped inside a second InitializationException.
			throw exc;
		} 
		catch (Exception exc) 
		{
			// Naming failures and failed casts of the looked-up objects end up here.
			throw new InitializationException(exc);
		}
		finally
		{
			if(context != null)
			{
				try
				{
					context.close();
				}
				catch (NamingException exc)
				{
					logger.warn("Exception closing JNDI context", exc);
				}
			}
		}
	}

	/**
	 * Start a new transaction.
	 * 
	 * @exception TransactionManagerException in case of error
	 */
	public void begin()
		throws TransactionManagerException
	{
		try
		{
			// A configured UserTransaction takes precedence over the TransactionManager for
			// demarcation.
			if(userTransaction != null)
			{
				userTransaction.begin();
			}
			else
			{
				transactionManager.begin();
			}
		}
		catch (Exception exc)
		{
			throw new TransactionManagerException(exc);
		}
	}

	/**
	 * Commit the current transaction, unless the current transaction has
	 * been marked rollback-only.
	 * 
	 * @exception TransactionManagerException to indicate an internal error of the manager 
	 * or an illegal state of the calling thread
	 */
	public void commit()
		throws TransactionManagerException
	{
		try
		{
			if(userTransaction != null)
			{
				userTransaction.commit();
			}
			else
			{
				transactionManager.commit();
			}
		}
		catch (Exception exc)
		{
			throw new TransactionManagerException(exc);
		}
	}

	/** 
	 * Delist an XA resource from the current transaction.
	 * 
	 * @param resource The XA Resource to delist.
	 * @param success Whether the work on the resource completed successfully
	 * @exception TransactionManagerException in case of error
	 */
	public void delist(XAResource resource, boolean success)
	throws TransactionManagerException
	{
		// getTransaction(false) throws when no transaction is active, so transaction is never null
		// below. It is called outside the try so its exception is not wrapped a second time.
		Transaction transaction = getTransaction(false);
		
		try
		{
			// A true success flag delists with TMSUCCESS; false delists with TMFAIL.
			transaction.delistResource(resource, success ? XAResource.TMSUCCESS : XAResource.TMFAIL);
		}
		catch (Exception exc)
		{
			throw new TransactionManagerException(exc);
		}
	}
	
	/**
	 * Enlist an XA resource to the current transaction.
	 * 
	 * @param resource The XA Resource to enlist.
	 * @exception TransactionManagerException in case of error
	 */
	public void enlist(XAResource resource)
	throws TransactionManagerException
	{
		Transaction transaction = getTransaction(false);
		
		try
		{
			transaction.enlistResource(resource);
		}
		catch (Exception exc)
		{
			throw new TransactionManagerException(exc);
		}
	}
	
	/** 
	 * Initialize an XA resource for the current transaction.
	 * <br>
	 * This method should be invoked <b>after</b> enlisting the XA resource
	 * but <b>before</b> performing any transactional operation.
	 * <br>
	 * The precise meaning of <i>"transactional operation"</i> depends
	 * on the XA resource that is used, but if the XA resource is used to access
	 * a <i>database</i> it can be intended as a statement execution. 
	 * 
	 * @param resource The XA Resource to initialize.
	 * @exception TransactionManagerException in case of error
	 */
	public void initializeResource(XAResource resource)
	throws TransactionManagerException
	{
		// nop
	}	

	/** 
	 * Finalize an XA resource for the current transaction.
	 * <br>
	 * This method should be invoked <b>after</b> performing all the 
	 * transactional operations that use a given XA resource.
	 * <br>
	 * The precise meaning of <i>"transactional operation"</i> depends
	 * on the XA resource that is used, but if the XA resource is used to access
	 * a <i>database</i> it can be intended as a statement execution. 
	 * 
	 * @param resource The XA Resource to finalize.
	 * @exception TransactionManagerException in case of error
	 */
	public void finalizeResource(XAResource resource)
	throws TransactionManagerException
	{
		// nop
	}	
	
	/**
	 * Get the current transaction status
	 * @return The current transaction status
	 * @exception TransactionManagerException in case of error
	 */
	public String getTransactionStatus()
	throws TransactionManagerException
	{
		Transaction transaction = getTransaction(true);
		
		int status;
		try
		{
			// Having no transaction is reported as NO_TRANSACTION rather than raised as an error.
			status = transaction!=null ? transaction.getStatus() : Status.STATUS_NO_TRANSACTION;
		}
		catch (SystemException exc)
		{
			throw new TransactionManagerException(exc);
		}
		
		switch(status)
		{
			case Status.STATUS_ACTIVE : 
				return "ACTIVE";
				
			case Status.STATUS_MARKED_ROLLBACK:
				return "MARKED_ROLLBACK";

			case Status.STATUS_PREPARED :
				return "PREPARED";

			case Status.STATUS_COMMITTED :
				return "COMMITTED";

			case Status.STATUS_ROLLEDBACK :
				return "ROLLEDBACK";

			case Status.STATUS_UNKNOWN : 
				return "UNKNOWN";

			case Status.STATUS_NO_TRANSACTION : 
				return "NO_TRANSACTION";
				
			case Status.STATUS_PREPARING :
				return "PREPARING";
				
			case Status.STATUS_COMMITTING :
				return "COMMITTING";
				
			case Status.STATUS_ROLLING_BACK :
				return "ROLLING_BACK";
		
			// Status codes outside this list yield "<unknown>", which differs from "UNKNOWN" for
			// STATUS_UNKNOWN.
			default :
				return "<unknown>";
		}
	}
	
	/**
	 * Get the current transaction ID
	 * @return The current transaction ID, or <code>null</code> if no 
	 * transaction is active.
	 * @exception TransactionManagerException in case of error
	 */
	public String getXid()
	throws TransactionManagerException
	{
		Transaction transaction = getTransaction(true);
		if(transaction == null)
		{
			return null;
		}

		ReadXidXAResource resource = (ReadXidXAResource)this.readXidXAResource.get();
		
		// invoke Transaction.enlistResource() with a dummy XAResource implementation, 
		// which returns the xid of the transaction just enlisted.
		try
		{
			// Enlisting makes the transaction manager call start() on the resource with the branch
			// xid, which the resource stores. Delisting with TMSUCCESS ends that association. The
			// stored xid is read afterwards.
			transaction.enlistResource(resource);	
			transaction.delistResource(resource, XAResource.TMSUCCESS);
		}
		catch (Exception exc)
		{
			throw new TransactionManagerException(exc);
		}

		// If start() was never called on this thread's resource, getXid() returns null and the
		// result is the string "null".
		return formatXid(resource.getXid());
	}
	
	/** 
	 * Return the status of the transaction
	 * @return whether the transaction is active
	 * @exception TransactionManagerException in case of error
	 */
	public boolean isTransactionActive() 
	throws TransactionManagerException
	{
		Transaction transaction = getTransaction(true);
		if(transaction == null)
		{
			return false;
		}
		
		try
		{
			// Only STATUS_ACTIVE counts, so a transaction marked rollback-only is reported as not
			// active.
			return transaction.getStatus() == Status.STATUS_ACTIVE;
		}
		catch (SystemException exc)
		{
			throw new TransactionManagerException(exc);
		}
	}

	/** 
	 * Return the status of the transaction
	 * @return whether the transaction is rolled back
	 * @exception TransactionManagerException in case of error
	 */
	public boolean isTransactionRolledBack() 
	throws TransactionManagerException
	{
		Transaction transaction = getTransaction(true);
		if(transaction == null)
		{
			return false;
		}
		
		int status;
		
		try
		{
			status = transaction.getStatus();
		}
		catch (SystemException exc)
		{
			throw new TransactionManagerException(exc);
		}
		
		switch(status)
		{
			// These cases fall through. A transaction merely marked rollback-only already counts
			// as rolled back.
			case Status.STATUS_MARKED_ROLLBACK:
			 
			case Status.STATUS_ROLLEDBACK :
			
			case Status.STATUS_ROLLING_BACK :
				
				return true;
				
			default:
				
				return false;
		}
	}
		
	/** 
	 * Roll back the current transaction.
	 * 
	 * @exception TransactionManagerException to indicate an internal error of the manager 
	 * or an illegal state of the calling thread
	 */
	public void rollback() 
	throws TransactionManagerException
	{
		try
		{
			if(userTransaction != null)
			{
				userTransaction.rollback();
			}
			else
			{
				transactionManager.rollback();
			}
		}
		catch (Exception exc)
		{
			throw new TransactionManagerException(exc);
		}
	}

	/** 
	 * Modify the current transaction so that the only possible 
	 * outcome of the transaction is to be rolled back
	 *  
	 * @exception TransactionManagerException in case of error.
	 */
	public void setRollbackOnly()
	throws TransactionManagerException
	{
		try
		{
			if(userTransaction != null)
			{
				userTransaction.setRollbackOnly();
			}
			else
			{
				transactionManager.setRollbackOnly();
			}
		}
		catch (Exception exc)
		{
			throw new TransactionManagerException(exc);
		}
	}

	/** 
	 * Register a synchronization object for the current transaction
	 * 
	 * @param synchronization The synchronization object to register
	 * @exception TransactionManagerException in case of error
	 */
	public void registerSynchronization(Synchronization synchronization) 
	throws TransactionManagerException
	{
		Transaction transaction = getTransaction(false);
		
		try
		{
			transaction.registerSynchronization(synchronization);
		}
		catch (Exception exc)
		{
			throw new TransactionManagerException(exc);
		}
	}

	/**
	 * Set the transaction timeout for the current transaction
	 * 
	 * @param timeoutSeconds Timeout in seconds
	 * @exception TransactionManagerException in case of error
	 */
	public void setTransactionTimeout(int timeoutSeconds) 
	throws TransactionManagerException
	{
		try
		{
			if(userTransaction != null)
			{
				userTransaction.setTransactionTimeout(timeoutSeconds);
			}
			else
			{
				transactionManager.setTransactionTimeout(timeoutSeconds);
			}
		}
		catch (Exception exc)
		{
			throw new TransactionManagerException(exc);
		}
	}
	
	/**
	 * Get the current transaction
	 * @param allowNull whether <code>null</code> may be returned when no transaction is active
	 * @return A reference to the current transaction
	 * @exception TransactionManagerException if no transaction is active and
	 * <code>allowNull</code> is false, or in case of error.
	 */
	private Transaction getTransaction(boolean allowNull)
		throws TransactionManagerException
	{
		try
		{
			// UserTransaction offers no access to the Transaction object, so this always uses
			// transactionManager.
			Transaction transaction = this.transactionManager.getTransaction();
			if(transaction != null)
			{
				return transaction;
			}
			
			if(!allowNull)
			{
				throw new TransactionManagerException("No transaction available");
			}
			
			return null; // no transaction
		}
		catch (TransactionManagerException exc)
		{
			// Rethrown unchanged to keep the "No transaction available" message instead of
			// wrapping it.
			throw exc;
		}
		catch (Exception exc)
		{
			throw new TransactionManagerException(exc);
		}
	}
	
	/**
	 * Format a Xid to a string according with the configured format(s).
	 * 
	 * @param xid The xid
	 * @return the xid in string form
	 */
	private String formatXid(Xid xid)
	{
		// A null xid yields the string "null" rather than throwing.
		if(xid == null)
		{
			return "null";
		}
		
		StringBuffer buff = new StringBuffer();
		
		// The format id goes out as upper-case hex with no padding. For example, 4660 gives
		// "1234", and a negative id gives eight digits such as "FFFFFFFF" for -1. A dumped gid
		// {0x0A, 0xFF} with no branch qualifier gives "1234-0AFF".
		buff.append(Integer.toHexString(xid.getFormatId()).toUpperCase());
		
		format(buff, xid.getGlobalTransactionId(), this.gidFormat);
		format(buff, xid.getBranchQualifier(), this.bqFormat);
		
		return buff.toString();
	}
	
	/**
	 * Format a byte array according with a number of formatting option.
	 * 
	 * @param buff The buffer where the formatted bytes will be appended
	 * @param bytes The bytes to format
	 * @param format The formatting options
	 */
	private void format(StringBuffer buff, byte bytes[], int format)
	{
		// FORMAT_NONE or any other value appends nothing, not even the dash separator.
		switch(format)
		{
			case FORMAT_DUMP:
				buff.append("-");
				dumpBytes(buff, bytes);
				break;
				
			case FORMAT_STRING:
				buff.append("-");
				// The bytes are decoded with the platform default charset.
				buff.append(new String(bytes));
				break;
		}
	}
	
	
	/**
	 * Dump bytes in hexadecimal format
	 * 
	 * @param buff The buffer where the bytes will be appended
	 * @param bytes The bytes to dump
	 */
	private void dumpBytes(StringBuffer buff, byte bytes[])
	{
		for(int i=0; i<bytes.length; i++)
		{
			byte b = bytes[i];
			// The mask after the shift removes sign extension. For example, (byte)0xAB is -85, and
			// -85 >> 4 is -6, which & 0xf gives 0xA. The low nibble is 0xB, so the output is "AB".
			// Each byte always gives two characters, and an empty array appends nothing.
			int l = b & 0xf;
			int h = (b >> 4) & 0xf;
			
			buff.append(HEX[h]).append(HEX[l]);
		}
	}
	
	/**
	 * Decodes an formatting option
	 * 
	 * @param formatStr The formatting option description (@see #FORMAT_NONE_STR) 
	 * @return The decoded formatting option. (@see #FORMAT_NONE)
	 */
	private int decodeFormat(String formatStr)
	{
		// Matching is case-sensitive. "DUMP", null or any unrecognized string decodes to
		// FORMAT_NONE.
		if(FORMAT_DUMP_STR.equals(formatStr))
		{
			return FORMAT_DUMP;
		}
		
		if(FORMAT_STRING_STR.equals(formatStr))
		{
			return FORMAT_STRING;
		}
		
		return FORMAT_NONE;
	}
}
