package it.reply.sytel.exist.util.crypto;

/**
 * Checked exception for key store utilities; each constructor only passes its message and cause on
 * to Exception.
 */
public class KeyStoreUtilsException extends Exception {

  /**
   * serialVersionUID
   */
  private static final long serialVersionUID = -6850068831069370545L;

  /**
   * Costruttore della classe.
   */
  public KeyStoreUtilsException() {
    super();
  }

  /**
   * Costruttore dell'eccezione.
   * @param msg Stringa messaggio
   */
  public KeyStoreUtilsException(String msg) {
    super(msg);
  }

  /**
   * Costruttore dell'eccezione.
   * @param msg Stringa messaggio
   * @param exc Eccezione che ha generato questa.
   */
  public KeyStoreUtilsException(String msg, Throwable exc) {
    super(msg, exc);
  }

  /**
   * Costruttore dell'eccezione.
   * @param exc Eccezione che ha generato questa.
   */
  public KeyStoreUtilsException(Throwable exc) {
    super(exc);
  }

} // KeyStoreUtilsException
