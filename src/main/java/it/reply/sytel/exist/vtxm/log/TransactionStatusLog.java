/*
 * Helper that logs transaction state through VTxM. logInitialStatus must run first: it records the
 * Xid, warns if the transaction is already rolled back, and registers a RollbackLogger while a
 * transaction is active. logRollbackOnlyFlag(invokedSystem) later checks the rolled-back state
 * again and attributes the change to that system. Each VTxM failure is logged as a warning and
 * swallowed, so the caller's work goes on. The loggedRollbackOnly flag keeps the rollback-only
 * warning to at most one per instance.
 */
package it.reply.sytel.exist.vtxm.log;

import it.reply.sytel.exist.vtxm.TransactionManagerException;
import it.reply.sytel.exist.vtxm.VTxM;

import org.apache.log4j.Logger;

/**
 * TransactionStatus class export transaction status log features, to be used as mix-in. It is capable to log initial
 * transaction status and whether the current transaction is ins RollbackOnly state.
 * 
 */

public class TransactionStatusLog {

  /**
   * Once set, later logRollbackOnlyFlag calls return immediately.
   */
  private boolean loggedRollbackOnly = false;

  private String xid = null;

  private String tid;

  private Logger logger;

  private NMDCFiller nmdcFiller;

  private RollbackLogger rollbackLogger = null;

  public TransactionStatusLog(Logger logger, NMDCFiller nmdcFiller, String tid) {
    super();
    this.logger = logger;
    this.nmdcFiller = nmdcFiller;
    this.tid = tid;
  }

  /**
   * Logs initial transaction status.
   * 
   */
  public void logInitialStatus() {

    VTxM vtxm;
    try {
      vtxm = VTxM.instance();
    } catch (TransactionManagerException exc) {
      logger.warn("TX: Cannot determine transaction status due " + exc, exc);
      return;
    }

    // logs initial transaction Xid
    try {
      if (vtxm.isTransactionActive()) {
        xid = vtxm.getXid();
        logger.info("TX: Xid=" + xid);
      } else {
        // Clearing xid here makes logRollbackOnlyFlag skip its check when no transaction was
        // active.
        xid = null;
      }
    } catch (TransactionManagerException exc) {
      xid = null;
      logger.warn("TX: Cannot determine Xid due " + exc, exc);
    }

    // logs initial RollbackOnly status
    try {
      if (vtxm.isTransactionRolledBack()) {
        // Setting the flag here prevents logRollbackOnlyFlag from logging again or naming a system
        // for a state that existed before it was called.
        loggedRollbackOnly = true;
        logger.warn("TX: Transaction is RollbackOnly");
      }
    } catch (TransactionManagerException exc) {
      logger.warn("TX: Cannot determine RollbackObly flag due " + exc, exc);
    }

    // register a rollback logger as transaction synchronization
    try {
      if (vtxm.isTransactionActive()) {
        // The RollbackLogger keeps the Xid captured above; a later setSystemWhoRollback call
        // changes only its message.
        rollbackLogger = new RollbackLogger(logger, nmdcFiller, xid, tid);
        vtxm.registerSynchronization(rollbackLogger);
      }
    } catch (TransactionManagerException exc) {
      logger.warn("TX: Cannot register Syncronization due " + exc, exc);
    }
  }

  public void logRollbackOnlyFlag(String invokedSystem) {
    // xid is non-null only when logInitialStatus has run and found an active transaction.
    if (loggedRollbackOnly || xid == null)
      return;

    VTxM vtxm;
    try {
      vtxm = VTxM.instance();
    } catch (TransactionManagerException exc) {
      logger.warn("TX: Cannot determine transaction status due " + exc, exc);
      return;
    }

    try {
      if (vtxm.isTransactionRolledBack()) {
        loggedRollbackOnly = true;
        logger.warn("TX: " + invokedSystem + " set the RollbackOnly flag. Xid=" + xid);
        // This attribution is what makes the after-completion warning name invokedSystem rather
        // than the caller.
        rollbackLogger.setSystemWhoRollback(invokedSystem);
      }
    } catch (TransactionManagerException exc) {
      logger.warn("TX: Cannot determine RollbackOnly flag due " + exc, exc);
    }
  }
}
