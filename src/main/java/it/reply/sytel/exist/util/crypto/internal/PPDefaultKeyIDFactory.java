package it.reply.sytel.exist.util.crypto.internal;

import it.reply.sytel.exist.util.crypto.CryptoUtils;
import it.reply.sytel.exist.util.crypto.KeyID;
import it.reply.sytel.exist.util.crypto.PasswordProvider;

import java.security.Key;

/**
 * Description: Fattoria delle chiavi di default
 */
public class PPDefaultKeyIDFactory extends PPAbstractDefaultKeyIDFactory {

  /**
   * Restituisce il nome del file di risorsa.
   *
   * @return nome file
   */
  public String getPasswordResFile() {
    return "keyPasswords.res";
  }

  /**
   * Restituisce l'identificatore della chiave di default per [XMLConfig]]
   * @return KeyID contenente la chiave di default
   */
  public KeyID getDefaultKeyID() {
    try {
      // Instanzia il PasswordProvider mediante la classe fornita nella variabile,
      // o quella di default se non specificata
      String ppClassName = System.getProperty("exist.PasswordProvider",
          "it.reply.sytel.exist.util.crypto.internal.FixedPasswordProvider");
      // The class is loaded only through the context class loader; any failure here or further on
      // ends in the catch below.
      Class ppClass = Thread.currentThread().getContextClassLoader().loadClass(ppClassName);
      PasswordProvider ppImpl = (PasswordProvider)ppClass.newInstance();

      // Genera il segreto con la password fornita dal PasswordProvider
      String ppPassword = ppImpl.getPassword();
      // The PBE secret comes from the provider's password, so keyPasswords.res must have been
      // written with a key derived from the same password.
      Key key = CryptoUtils.generateSecretKey("PBE", ppPassword.getBytes());

      readPasswords(key, "PBE", "SunJCE");

      return new KeyID("XMLConfig", "PBE", "SunJCE", "ExistBUS.jks",
                       keyStorePwd, keyAlias, keyPwd);
    }
    catch (Exception exc) {
      System.err.println("PPDefaultKeyIDFactory error - " + exc);
      exc.printStackTrace();
      // On any failure callers get null instead of an exception.
      return null;
    }
  }

} // PPDefaultKeyIDFactory
