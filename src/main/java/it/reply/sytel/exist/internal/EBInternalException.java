package it.reply.sytel.exist.internal;

import it.reply.sytel.exist.data.EBException;

/**
 * Internal Exception class: this class is like a EBException but it is used only internally.
 */
public class EBInternalException extends EBException {
  private static final long serialVersionUID = -1421891233151296712L;

  public EBInternalException(String idMessage) {
    super(idMessage);
  }

  public EBInternalException(String idMessage, String[][] params) {
    super(idMessage, params);
  }

  /**
   * The cause is set after construction through initCause, which throws IllegalStateException if a
   * cause was already set on this instance.
   */
  public EBInternalException(String idMessage, Throwable cause) {
    super(idMessage);
    initCause(cause);
  }

  public EBInternalException(String idMessage, String params[][], Throwable cause) {
    super(idMessage, params);
    initCause(cause);
  }
}
