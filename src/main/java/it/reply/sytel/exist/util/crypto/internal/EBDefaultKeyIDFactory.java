package it.reply.sytel.exist.util.crypto.internal;

import it.reply.sytel.exist.util.crypto.DefaultKeyIDFactory;
import it.reply.sytel.exist.util.crypto.KeyID;

/**
 * Description: Classe di gestione chiavi di default
 */
public class EBDefaultKeyIDFactory implements DefaultKeyIDFactory {

  /** Password dello store delle chiavi di default */
  private static final String SECRET_KEY_STORE_PWD = "ExistBUS";

  /** Nome della chiave di default del file XMLConfig */
  private static final String SECRET_KEY_NAME = "XMLConfig_key";

  /** Password della chiave di default del file XMLConfig */
  private static final String SECRET_KEY_PWD = "XMLConfig_key";

  /**
   * Restituisce la chiave di default per l'applicazione
   * @return KeyID contenente la chiave di default
   */
  public KeyID getDefaultKeyID() {
    // Builds a new KeyID on every call with fixed values: key store "ExistBUS.jks" opened with
    // "ExistBUS", and "XMLConfig_key" as both alias and key password.
    return new KeyID("XMLConfig", "3DES", "SunJCE", "ExistBUS.jks", "ExistBUS",
        "XMLConfig_key", "XMLConfig_key");
  }

}
