/*
 * Signals failures while processing internal conditions, such as from EBCondition.check; all four
 * constructors pass a message id, optional name/value parameter pairs and an optional cause
 * straight to EBInternalException.
 */
package it.reply.sytel.exist.internal.condition;

import it.reply.sytel.exist.internal.EBInternalException;

/**
 * Indica che si e` verificata un'eccezione nel processare condizioni interne.
 */
public class EBConditionException extends EBInternalException {
  public EBConditionException(String idMessage) {
    super(idMessage);
  }

  public EBConditionException(String idMessage, String[][] params) {
    super(idMessage, params);
  }

  public EBConditionException(String idMessage, Throwable cause) {
    super(idMessage, cause);
  }

  /**
   * The superclass attaches the cause through initCause after construction, so a later initCause
   * call on this exception would throw.
   */
  public EBConditionException(String idMessage, String[][] params, Throwable cause) {
    super(idMessage, params, cause);
  }
}
