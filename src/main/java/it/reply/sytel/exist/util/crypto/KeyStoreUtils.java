package it.reply.sytel.exist.util.crypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;

/**
 * Description: Lettura delle chiavi segrete dai key store JCEKS
 */
public final class KeyStoreUtils {

  /** Tipo dei key store: JCEKS, che contiene chiavi segrete */
  private static final String KEY_STORE_TYPE = "JCEKS";

  private KeyStoreUtils() {
  }

  /**
   * Legge dal key store indicato nel KeyID la chiave con l'alias e la password del KeyID.
   * Il key store e' cercato prima come file (relativo alla directory corrente), poi come risorsa
   * del classpath.
   *
   * @param keyid identificatore della chiave
   * @return la chiave letta
   * @throws KeyStoreUtilsException se il key store non si trova o non si apre, o se la chiave
   *         manca o non si legge con la password data
   */
  public static Key readKey(KeyID keyid) throws KeyStoreUtilsException {
    String name = keyid.getKeyStoreName();
    if (name == null)
      throw new KeyStoreUtilsException("No key store named for keyID '" + keyid.getKeyID() + "'");
    InputStream is = null;
    try {
      File file = new File(name);
      if (file.exists()) // Se esiste nella dir corrente viene utilizzato questo
        is = new FileInputStream(file);
      else
        is = KeyStoreUtils.class.getClassLoader().getResourceAsStream(name);
      if (is == null)
        throw new KeyStoreUtilsException("Key store not found: " + name);

      KeyStore ks = KeyStore.getInstance(KEY_STORE_TYPE);
      ks.load(is, toChars(keyid.getKeyStorePwd()));
      Key key = ks.getKey(keyid.getKeyAlias(), toChars(keyid.getKeyPwd()));
      if (key == null)
        throw new KeyStoreUtilsException("No key '" + keyid.getKeyAlias() + "' in key store " + name);
      return key;
    }
    catch (KeyStoreUtilsException exc) {
      throw exc;
    }
    catch (Exception exc) {
      throw new KeyStoreUtilsException("Error reading key '" + keyid.getKeyAlias()
          + "' from key store " + name + ": " + exc, exc);
    }
    finally {
      if (is != null) try {
        is.close();
      }
      catch (Exception exc) {}
    }
  }

  private static char[] toChars(String pwd) {
    return pwd == null ? null : pwd.toCharArray();
  }

} // KeyStoreUtils
