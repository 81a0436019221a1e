/*
 * Exception declared by the perform and internalPerform methods of CallOperation, kept apart from
 * connection and invalid-data failures so a caller can catch a failed call on its own.
 */
package it.reply.sytel.exist.virtual;

/**
 * Error while performing a call operation.
 */
public class EBVMCallException extends EBVMException {
  private static final long serialVersionUID = 1L;

  public EBVMCallException(String idMessage) {
    super(idMessage);
  }

  public EBVMCallException(String idMessage, String[][] params) {
    super(idMessage, params);
  }

  public EBVMCallException(String idMessage, Throwable cause) {
    super(idMessage, cause);
  }

  public EBVMCallException(String idMessage, String[][] params, Throwable cause) {
    super(idMessage, params, cause);
  }
}
