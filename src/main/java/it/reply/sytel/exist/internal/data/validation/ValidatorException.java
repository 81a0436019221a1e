package it.reply.sytel.exist.internal.data.validation;

import it.reply.sytel.exist.internal.EBInternalException;

/**
 * Eccezione specializzata per la validazione.
 */
public class ValidatorException extends EBInternalException {
  /**
   * This must stay fixed for serialized instances to stay readable.
   */
  private static final long serialVersionUID = -1121053116537320433L;

  /**
   * Holds the cause handed to the constructors. It stays null when none is given.
   */
  protected Throwable cause = null;

  /**
   * Costruisce un oggetto.
   * @param errorId Identificativo dell'errore
   */
  public ValidatorException(String errorId) {
      super(errorId);
  }

  /**
   * Costruisce un oggetto.
   * @param errorId Identificativo dell'errore
   * @param params Parametri dell'errore
   */
  public ValidatorException(String errorId, String[][] params) {
      super(errorId, params);
  }

  /**
   * Costruisce un oggetto.
   * @param idMessage  Identificativo dell'errore
   * @param cause      Causa dell'errore
   */
  public ValidatorException(String idMessage, Throwable cause) {
    super(idMessage);
    this.cause = cause;
  }

  /**
   * Costruisce un oggetto.
   * @param idMessage  Identificativo dell'errore
   * @param params     Parametri dell'errore
   * @param cause      Causa dell'errore
   */
  public ValidatorException(String idMessage, String[][] params, Throwable cause) {
    super(idMessage, params);
    this.cause = cause;
  }

  @Override
  public Throwable getCause() {
    // Returns only the cause stored here.
    return this.cause;
  }
}
