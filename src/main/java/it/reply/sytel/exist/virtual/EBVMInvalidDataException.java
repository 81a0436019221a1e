/*
 * Exception declared by the perform methods of CallOperation and EnqueueOperation when the given
 * data doesn't suit the operation, kept apart from connection and call or enqueue failures.
 */
package it.reply.sytel.exist.virtual;

/**
 * The data given to an operation is not valid for it.
 */
public class EBVMInvalidDataException extends EBVMException {
  private static final long serialVersionUID = 1L;

  public EBVMInvalidDataException(String idMessage) {
    super(idMessage);
  }

  public EBVMInvalidDataException(String idMessage, String[][] params) {
    super(idMessage, params);
  }

  public EBVMInvalidDataException(String idMessage, Throwable cause) {
    super(idMessage, cause);
  }

  public EBVMInvalidDataException(String idMessage, String[][] params, Throwable cause) {
    super(idMessage, params, cause);
  }
}
