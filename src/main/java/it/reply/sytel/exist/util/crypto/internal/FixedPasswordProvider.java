package it.reply.sytel.exist.util.crypto.internal;

import it.reply.sytel.exist.util.crypto.PasswordProvider;

/**
 * Description: Classe di generazione password fissa
 */
public class FixedPasswordProvider implements PasswordProvider {

  /**
   * Restituisce una password fissa
   * @return Stringa con la password generata
   */
  public String getPassword() {
    // This is the default provider for the PP factories when exist.PasswordProvider is not set,
    // and it always returns the same value.
    return "PASSWORD";
  }

}
