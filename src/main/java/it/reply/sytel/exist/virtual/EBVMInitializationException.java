/*
 * Exception OperationManager.getOperation throws with EBVM_OPERATION_CREATION_ERROR when the
 * configured class can't be instantiated, or EBVM_OPERATION_TYPE_ERROR when the object doesn't
 * implement the requested type; Operation.init also declares it.
 */
package it.reply.sytel.exist.virtual;

/**
 * Error while initializing an operation from its configuration.
 */
public class EBVMInitializationException extends EBVMException {
  private static final long serialVersionUID = 1L;

  public EBVMInitializationException(String idMessage) {
    super(idMessage);
  }

  public EBVMInitializationException(String idMessage, String[][] params) {
    super(idMessage, params);
  }

  public EBVMInitializationException(String idMessage, Throwable cause) {
    super(idMessage, cause);
  }

  public EBVMInitializationException(String idMessage, String[][] params, Throwable cause) {
    super(idMessage, params, cause);
  }
}
