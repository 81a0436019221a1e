package it.reply.sytel.exist.util.crypto;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.ConfigurationException;
import it.reply.sytel.exist.config.CreationException;
import it.reply.sytel.exist.config.Factory;
import it.reply.sytel.exist.configuration.Crypter;
import it.reply.sytel.exist.util.file.FileContentUtils;

import java.security.Key;

import javax.crypto.spec.SecretKeySpec;

/**
 * <p>Description: Salvataggio password cifrata in file</p>
 */
public class KeyManager {

  /** Estensione file contenente la chiave cifrata.*/
  final static String ENCRYPTED_FILE_EXTENSION = "_encrypted";

  /** Encoding utilizzato per la conversione tra stringa a byte array.*/
  final static String KEY_STRING_ENCODING = "UTF-8";

  /** Dichiarazione istanza di crypter per la configurazione corrente.*/
  static Crypter crypter = null;


  /**
   * <p>getDecryptedKey: questo metodo restituisce la chiave certificata
   *    decifrata.
   *
   * @param String keyPath : percorso del file contenente la chiave cifrata.
   * @param int keyLength: lunghezza della chiave.
   *
   *
   * @return Key : restituisce la chiave decifrata sotto forma di oggetto Key.
   * @throws Exception se avviene un errore.
   */
  public static Key getDecryptedKey(String keyPath,
                                    int keyLength,
                                    String algorithm) throws Exception {
    Key key = null;
    /* Recupero della chiave cifrata dal file corrispondente.*/
    byte[] encryptedKeyArray = FileContentUtils.getBytesFromFile(keyPath);
    /* Inizializzo la modalità di cifratura e decifratura.*/
    if (crypter == null) {
      // The crypter is created on first use from the "crypter" entry of Exist-Security.xml and
      // then shared by both methods of this class.
      initCrypter();
    }
    /* Decifro la chiave.*/
    String decryptedKeyString = crypter.decrypt(
        new String(encryptedKeyArray, KEY_STRING_ENCODING));
    /* Converto la stringa in oggetto Key.*/
    key = new SecretKeySpec(decryptedKeyString.getBytes(KEY_STRING_ENCODING),
                            algorithm);
    return key;
  }



  /**
   * <p>getEncryptedKey: questo metodo restituisce la chiave certificata
   *    cifrata.
   *
   * @param String keyPath : percorso del file contenente la chiave non cifrata.
   * @param int keyLength: lunghezza della chiave.
   *
   * @return String : restituisce la chiave cifrata sotto forma di stringa.
   * @throws Exception se avviene un errore.
   */
  public static String getEncryptedKey(String keyPath,
                                       int keyLength) throws Exception {
    /* Recupero la chiave non cifrata dal file corrispondente.*/
    byte[] decryptedKeyArray = FileContentUtils.getBytesFromFile(keyPath);
    /* Inizializzo il modulo di cifratura e decifratura.*/
    if (crypter == null) {
      initCrypter();
    }
    /* Cifro la chiave decifrata.*/
    String encryptedKeyString = crypter.encrypt(
        new String(decryptedKeyArray, KEY_STRING_ENCODING));

    // The result is the crypter output for the file content read as UTF-8 text.
    return encryptedKeyString;
  }



  /**
   * <p>initCrypter: metodo di inizializzazione del crypter.
   * @throws ConfigurationException se avviene un errore inerente i parametri di
   *      configurazione
   * @throws CreationException se avviene un errore durante la creazione del
   *     crypter.
   */
  private static void initCrypter() throws ConfigurationException,
      CreationException {
     Configuration cryptoConf = null;
     try {
       cryptoConf = new Configuration("Exist-Security.xml",
                                        "//*[@type='crypter']");
       /* Inizializzo oggetto Factory.*/
       Factory factory = new Factory(null);

       // The field is set only if createObject returns normally; if creation throws, crypter stays
       // null and the next call tries again.
       crypter = (Crypter) factory.createObject(cryptoConf);
     } finally {
       // The configuration is closed whether creation succeeds or fails; the null check covers the
       // case where the Configuration constructor itself throws.
       if (cryptoConf != null){
        cryptoConf.close();
       }
     }
  }


}
