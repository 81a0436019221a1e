/*
 * Exception declared by both CallOperation and EnqueueOperation for failures in reaching the
 * resource; catching it apart from the call or enqueue error lets a caller handle connection
 * faults alone.
 */
package it.reply.sytel.exist.virtual;

/**
 * Error while connecting to the resource an operation works on.
 */
public class EBVMConnectionException extends EBVMException {
  private static final long serialVersionUID = 1L;

  public EBVMConnectionException(String idMessage) {
    super(idMessage);
  }

  public EBVMConnectionException(String idMessage, String[][] params) {
    super(idMessage, params);
  }

  public EBVMConnectionException(String idMessage, Throwable cause) {
    super(idMessage, cause);
  }

  public EBVMConnectionException(String idMessage, String[][] params, Throwable cause) {
    super(idMessage, params, cause);
  }
}
