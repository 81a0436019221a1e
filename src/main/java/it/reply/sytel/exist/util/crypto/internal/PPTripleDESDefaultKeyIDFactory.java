package it.reply.sytel.exist.util.crypto.internal;

import it.reply.sytel.exist.log.EAILogger;
import it.reply.sytel.exist.util.crypto.CryptoUtils;
import it.reply.sytel.exist.util.crypto.KeyID;
import it.reply.sytel.exist.util.crypto.PasswordProvider;

import java.security.Key;

import org.apache.log4j.Logger;

/**
 * Description: Fattoria delle chiavi di default
 */
public class PPTripleDESDefaultKeyIDFactory extends PPAbstractDefaultKeyIDFactory {

  private static final Logger logger = EAILogger.getLogger(
      PPTripleDESDefaultKeyIDFactory.class);

  /**
   * Restituisce il nome del file di risorsa.
   *
   * @return nome file
   */
  public String getPasswordResFile() {
    return "keyPasswordTriple.res";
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
      Class ppClass = null;
      try {
        // The context class loader is tried first; a ClassNotFoundException is only logged so that
        // the next step can retry.
        ppClass = Thread.currentThread().getContextClassLoader().loadClass(
            ppClassName);
      }
      catch (ClassNotFoundException exc) {
        logger.warn("ClassNotFoundException");
      }
      // Class.forName uses the loader of this class; if it also fails, the exception reaches the
      // outer catch.
      if (ppClass == null) {
        // Se il context class loader non trova la classe si usa Class.forName
        ppClass = Class.forName(ppClassName);
      }
      PasswordProvider ppImpl = (PasswordProvider)ppClass.newInstance();

      // Genera il segreto con la password fornita dal PasswordProvider
      String ppPassword = ppImpl.getPassword();
      // "PBETriple" is used for both key generation and decryption, so keyPasswordTriple.res must
      // have been written with that same type and password.
      Key key = CryptoUtils.generateSecretKey("PBETriple", ppPassword.getBytes());

      readPasswords(key, "PBETriple", "SunJCE");

      return new KeyID("XMLConfig", "PBETriple", "SunJCE", "ExistBUS.jks",
                       keyStorePwd, keyAlias, keyPwd);
    }
    catch (Exception exc) {
      System.err.println("PPTripleDESDefaultKeyIDFactory error - " + exc);
      exc.printStackTrace();
      // On any failure the error is printed and null is returned instead of an exception.
      return null;
    }
  }

} // PPTripleDESDefaultKeyIDFactory
