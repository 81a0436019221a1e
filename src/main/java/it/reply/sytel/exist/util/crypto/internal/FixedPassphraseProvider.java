package it.reply.sytel.exist.util.crypto.internal;

import it.reply.sytel.exist.util.crypto.PasswordProvider;

/**
 * Description: Classe di generazione password statica
 */
public class FixedPassphraseProvider implements PasswordProvider {

  /**
   * Restituisce il nome della classe come password
   * @return Stringa con la password generata
   */
  public String getPassword() {
    // The password is the fully qualified class name, so renaming or moving this class changes it.
    return getClass().getName();
  }

}
