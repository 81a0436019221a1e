package it.reply.sytel.exist.virtual;

import it.reply.sytel.exist.data.EBException;

/**
 * Base exception of the virtual machine operations (call, enqueue, dequeue).
 */
public class EBVMException extends EBException {
  private static final long serialVersionUID = 1L;

  public EBVMException(String idMessage) {
    super(idMessage);
  }

  public EBVMException(String idMessage, String[][] params) {
    super(idMessage, params);
  }

  /**
   * The cause is set after construction through initCause, as EBInternalException does.
   */
  public EBVMException(String idMessage, Throwable cause) {
    super(idMessage);
    initCause(cause);
  }

  public EBVMException(String idMessage, String[][] params, Throwable cause) {
    super(idMessage, params);
    initCause(cause);
  }
}
