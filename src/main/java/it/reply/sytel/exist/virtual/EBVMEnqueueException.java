/*
 * Exception JMSEnqueue.perform throws with id EBVM_JMS_ENQUEUE_ERROR and params queue and cause
 * when sending fails, with the original exception as its cause.
 */
package it.reply.sytel.exist.virtual;

/**
 * Error while performing an enqueue operation.
 */
public class EBVMEnqueueException extends EBVMException {
  private static final long serialVersionUID = 1L;

  public EBVMEnqueueException(String idMessage) {
    super(idMessage);
  }

  public EBVMEnqueueException(String idMessage, String[][] params) {
    super(idMessage, params);
  }

  public EBVMEnqueueException(String idMessage, Throwable cause) {
    super(idMessage, cause);
  }

  /**
   * JMSEnqueue uses this four-argument form.
   */
  public EBVMEnqueueException(String idMessage, String[][] params, Throwable cause) {
    super(idMessage, params, cause);
  }
}
