/*
 * Transaction synchronization that writes one warning after completion when the status is
 * STATUS_ROLLEDBACK, and does nothing for any other status. The message names the system passed to
 * setSystemWhoRollback, or blames the caller when none was set, and carries the Xid and TID fixed
 * at construction. The NMDC is pushed before the optional filler runs and popped in a finally
 * block, even if filling or logging throws.
 */
package it.reply.sytel.exist.vtxm.log;

import it.reply.sytel.exist.log.NMDC;

import javax.transaction.Status;
import javax.transaction.Synchronization;

import org.apache.log4j.Logger;

/**
 * RollbackLogger logs information about a rolled back transaction.
 * 
 *
 */
public class RollbackLogger implements Synchronization {

  private Logger logger;

  private NMDCFiller nmdcFiller;

  private String xid;

  private String tid;

  private String systemWhoRollback;

  public RollbackLogger(Logger logger, NMDCFiller nmdcFiller, String xid, String tid) {
    this.logger = logger;
    this.xid = xid;
    this.tid = tid;
    this.nmdcFiller = nmdcFiller;
    // Null means no system has been named, so afterCompletion reports a rollback by the caller.
    this.systemWhoRollback = null;
  }

  /**
   * @param systemWhoRollback
   *          the systemWhoRollback to set
   */
  public void setSystemWhoRollback(String systemWhoRollback) {
    this.systemWhoRollback = systemWhoRollback;
  }

  /**
   * @see javax.transaction.Synchronization#afterCompletion(int)
   */
  public void afterCompletion(int status) {
    // A null logger turns this callback into a no-op.
    if (status == Status.STATUS_ROLLEDBACK && logger != null) {
      NMDC.push();
      try {
        if (nmdcFiller != null)
          nmdcFiller.fillNMDC();
        if (systemWhoRollback == null) {
          logger.warn("TX: Transaction rolled back by caller. Xid=" + xid + ", TID=" + tid);
        } else {
          logger.warn("TX: Transaction rolled back because " + systemWhoRollback + " set the RollbackOnly flag. Xid=" + xid
              + ", TID=" + tid);
        }
      } finally {
        NMDC.pop();
      }
    }
  }

  /**
   * @see javax.transaction.Synchronization#beforeCompletion()
   */
  public void beforeCompletion() {
    // do nothing
  }

}
