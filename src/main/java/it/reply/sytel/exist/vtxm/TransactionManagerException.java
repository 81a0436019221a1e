/*
 * Checked exception thrown by every TransactionManager and VTxM operation.
 */
package it.reply.sytel.exist.vtxm;

/**
 * Exception used by the transaction manager.
 *
 */
public class TransactionManagerException extends Exception {

  /**
   * Generated serial version UID.
   */
  private static final long serialVersionUID = -3474627820363304091L;

  public TransactionManagerException() {
    super();
  }

  public TransactionManagerException(String message, Throwable cause) {
    super(message, cause);
  }

  public TransactionManagerException(String message) {
    super(message);
  }

  /**
   * VTxM uses this to wrap configuration, creation and regex failures, keeping them as the cause.
   */
  public TransactionManagerException(Throwable cause) {
    super(cause);
  }

}
