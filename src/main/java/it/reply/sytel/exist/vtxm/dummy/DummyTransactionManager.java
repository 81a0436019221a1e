/*
 * A transaction manager that supports no transactions: every call that would begin, end, join or
 * alter a transaction fails through one shared helper with a TransactionManagerException, while
 * the status queries answer as if no transaction exists.
 */
package it.reply.sytel.exist.vtxm.dummy;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.InitializationException;
import it.reply.sytel.exist.vtxm.TransactionManager;
import it.reply.sytel.exist.vtxm.TransactionManagerException;

import javax.transaction.Synchronization;
import javax.transaction.xa.XAResource;

public class DummyTransactionManager implements TransactionManager {


	public void init(Configuration config) throws InitializationException {
		// nothing to configure
	}

	public void begin() throws TransactionManagerException {
		throwOperationNotSupported();
	}

	public void commit() throws TransactionManagerException {
		throwOperationNotSupported();
	}

	public void delist(XAResource resource, boolean success)
			throws TransactionManagerException {
		throwOperationNotSupported();
	}

	public void enlist(XAResource resource) throws TransactionManagerException {
		throwOperationNotSupported();
	}

	public void finalizeResource(XAResource resource)
			throws TransactionManagerException {
		throwOperationNotSupported();
	}

	/**
	 * Returns a fixed marker instead of throwing, so status can still be read when no real
	 * transaction manager is configured.
	 */
	public String getTransactionStatus() throws TransactionManagerException {
		return "<no transaction>";
	}

	/**
	 * Null stands for "no transaction id", so callers must check for it before use.
	 */
	public String getXid() throws TransactionManagerException {
		return null;
	}

	public void initializeResource(XAResource resource)
			throws TransactionManagerException {
		throwOperationNotSupported();
	}


	/**
	 * Always false, consistent with begin never succeeding.
	 */
	public boolean isTransactionActive() throws TransactionManagerException {
		return false;
	}

	/**
	 * False because no transaction can exist to be rolled back.
	 */
	public boolean isTransactionRolledBack()
			throws TransactionManagerException {
		return false;
	}

	public void rollback() throws TransactionManagerException {
		throwOperationNotSupported();
	}

	public void registerSynchronization(Synchronization synchronization)
			throws TransactionManagerException {
		throwOperationNotSupported();

	}

	public void setRollbackOnly() throws TransactionManagerException {
		throwOperationNotSupported();		
	}

	public void setTransactionTimeout(int timeout)
			throws TransactionManagerException {
		throwOperationNotSupported();
	}
	
	/**
	 * Never returns normally; every unsupported operation calls it to raise the same checked
	 * exception.
	 */
	private void throwOperationNotSupported() throws TransactionManagerException {
		throw new TransactionManagerException("Operation not supported. If you need transaction, configure a different transaction manager");
	}

}
