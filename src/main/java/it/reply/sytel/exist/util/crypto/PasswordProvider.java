package it.reply.sytel.exist.util.crypto;

/**
 * Description: Restituisce la password per il processo
 */
public interface PasswordProvider {

  /**
   * Restituisce la password.
   * @return Stringa con la password generata
   */
  public String getPassword();

}
