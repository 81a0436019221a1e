/*
 * Declares the transaction operations that VTxM forwards to one configured implementation:
 * demarcation, status queries, XAResource handling, synchronization registration, Xid lookup and
 * timeout. Because it extends Configurable, VTxM can build the implementation with a Factory from
 * its configuration and cast the result to this type.
 */
package it.reply.sytel.exist.vtxm;

import it.reply.sytel.exist.config.Configurable;

import javax.transaction.Synchronization;
import javax.transaction.xa.XAResource;

/**
 * Basic interface for all supported transaction managers.
 *
 */
public interface TransactionManager extends Configurable {
  public void begin() throws TransactionManagerException;

  public void commit() throws TransactionManagerException;

  public void rollback() throws TransactionManagerException;

  public void setRollbackOnly() throws TransactionManagerException;

  /**
   * VTxM uses this to gate enlist, delist, getXid, registerSynchronization and
   * setTransactionTimeout.
   */
  public boolean isTransactionActive() throws TransactionManagerException;

  public boolean isTransactionRolledBack() throws TransactionManagerException;

  public String getTransactionStatus() throws TransactionManagerException;

  /**
   * VTxM calls the four resource methods only for resource classes that match its to-enlist
   * patterns.
   */
  public void enlist(XAResource resource) throws TransactionManagerException;

  public void delist(XAResource resource, boolean success) throws TransactionManagerException;

  public void initializeResource(XAResource resource) throws TransactionManagerException;

  public void finalizeResource(XAResource resource) throws TransactionManagerException;

  public void registerSynchronization(Synchronization synchronization) throws TransactionManagerException;

  public String getXid() throws TransactionManagerException;

  public void setTransactionTimeout(int timeout) throws TransactionManagerException;

}
