package it.reply.sytel.exist.util.crypto;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.ConfigurationException;

import java.security.Key;

/**
 * Identificatore di una chiave: tipo, provider di cifratura, key store (JCEKS) con la sua password,
 * alias e password della chiave. Nel file CryptoHelper.xml corrisponde a un elemento
 * <pre>
 *  &lt;KeyID keyID="..." keyType="3DES" cipherProvider="SunJCE" keyStoreName="ExistBUS.jks"
 *         keyStorePwd="..." keyAlias="..." keyPwd="..."/&gt;
 * </pre>
 * Le due password possono essere cifrate con la chiave di default (vedi Configuration.getDecrypted).
 * La chiave stessa viene impostata con setKey dopo la lettura dal key store (KeyStoreUtils.readKey).
 */
public class KeyID {

  private final String keyID, keyType, cipherProvider, keyStoreName, keyStorePwd, keyAlias, keyPwd;

  private Key key = null;

  /**
   * Costruisce il KeyID da un elemento KeyID della configurazione.
   * @param conf configurazione dell'elemento
   * @throws ConfigurationException se un attributo non puo' essere letto o decifrato
   */
  public KeyID(Configuration conf) throws ConfigurationException {
    this(conf.get("@keyID"), conf.get("@keyType"), conf.get("@cipherProvider"),
        conf.get("@keyStoreName"), conf.getDecrypted("@keyStorePwd"),
        conf.get("@keyAlias"), conf.getDecrypted("@keyPwd"));
  }

  public KeyID(String keyID, String keyType, String cipherProvider,
      String keyStoreName, String keyStorePwd, String keyAlias, String keyPwd) {
    this.keyID = keyID;
    this.keyType = keyType;
    this.cipherProvider = cipherProvider;
    this.keyStoreName = keyStoreName;
    this.keyStorePwd = keyStorePwd;
    this.keyAlias = keyAlias;
    this.keyPwd = keyPwd;
  }

  public String getKeyID() {
    return keyID;
  }

  public String getKeyType() {
    return keyType;
  }

  public String getKeyCipherProvider() {
    return cipherProvider;
  }

  public Key getKey() {
    return key;
  }

  public void setKey(Key key) {
    this.key = key;
  }

  // Dati del key store, letti solo da KeyStoreUtils
  String getKeyStoreName() {
    return keyStoreName;
  }

  String getKeyStorePwd() {
    return keyStorePwd;
  }

  String getKeyAlias() {
    return keyAlias;
  }

  String getKeyPwd() {
    return keyPwd;
  }

} // KeyID
