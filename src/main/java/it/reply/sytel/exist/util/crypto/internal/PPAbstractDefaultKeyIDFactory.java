package it.reply.sytel.exist.util.crypto.internal;

import it.reply.sytel.exist.util.crypto.CryptoUtils;
import it.reply.sytel.exist.util.crypto.DefaultKeyIDFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.Key;

/**
 * Description: Fattoria delle chiavi di default
 */
public abstract class PPAbstractDefaultKeyIDFactory
    implements DefaultKeyIDFactory {

  /**
   * Set by readPasswords from the lines of the resource file in this order: key store password,
   * key alias, key password.
   */
  protected String keyStorePwd, keyAlias, keyPwd;

  /**
   * Restituisce il nome del file di risorsa.
   *
   * @return nome file
   */
  protected abstract String getPasswordResFile();

  /**
   * Cripta i parametri di tipo String e li scrive nel file di risorsa.
   */
  public void storePasswords(String algType, String provider, Key key,
      String keyStorePwd, String prAlias, String prPwd, String outDir)
      throws Exception {
    Key k = key;
    byte[] cKeyStorePwd = CryptoUtils.encryptToBase64(algType, provider, k,
        keyStorePwd.getBytes(), false).getBytes();
    byte[] cKeyAlias = CryptoUtils.encryptToBase64(algType, provider, k,
        prAlias.getBytes(), false).getBytes();
    byte[] cKeyPwd = CryptoUtils.encryptToBase64(algType, provider, k,
        prPwd.getBytes(), false).getBytes();

    // Scrive i byte array cifrati in un file
    FileOutputStream fos = new FileOutputStream(outDir + '/' +
        getPasswordResFile());
    // The file layout is three lines separated by '\n', with no newline after the last one;
    // readPasswords expects this same order.
    try {
      fos.write(cKeyStorePwd);
      fos.write('\n');
      fos.write(cKeyAlias);
      fos.write('\n');
      fos.write(cKeyPwd);
    }
    finally {
      fos.close();
    }
  }

  /**
   * Legge e decripta le password.
   *
   * @param key Il segreto con cui sono state criptate
   * @param pbeType
   * @param provider
   * @throws java.lang.Exception
   */
  protected void readPasswords(Key key, String pbeType, String provider) throws
      Exception {
    byte[] cKeyStorePwd = null, cKeyAlias = null, cKeyPwd = null;

    // Apre lo stream sul file di risorsa delle password
    InputStream is = null;
    // A relative name resolves against the working directory, and a file found there takes
    // precedence over the classpath resource with the same name.
    File file = new File(getPasswordResFile());
    if (file.exists()) // Se esiste nella dir corrente viene utilizzato questo
      is = new FileInputStream(file);
    else
      is = getClass().getClassLoader().getResourceAsStream(
          getPasswordResFile());
    if (is == null)
      throw new FileNotFoundException(file.getName());

    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try {
      int ch = -1;
      while ( (ch = is.read()) != -1) {
        // Each '\n' closes a line; any fourth or later line overwrites cKeyPwd, so the last one
        // wins.
        if (ch == '\n') {
          // Riga letta
          if (cKeyStorePwd == null)
            cKeyStorePwd = baos.toByteArray();
          else if (cKeyAlias == null)
            cKeyAlias = baos.toByteArray();
          else
            cKeyPwd = baos.toByteArray();
          baos.close();
          baos = new ByteArrayOutputStream();
        }
        else
          baos.write(ch);
      }
      // The last line needs no trailing newline; if one is present, cKeyPwd is already set and the
      // empty remainder is ignored.
      if (cKeyPwd == null)
        cKeyPwd = baos.toByteArray();
    }
    finally {
      // Close failures are swallowed so that they cannot replace an exception thrown while
      // reading.
      if (baos != null) try {
        baos.close();
      }
      catch (Exception exc) {}
      if (is != null) try {
        is.close();
      }
      catch (Exception exc) {}
    }

    // Decripta le password
    keyStorePwd = new String(CryptoUtils.decryptFromBase64(pbeType, provider,
                                                           key,
                                                           cKeyStorePwd, false));
    keyAlias = new String(CryptoUtils.decryptFromBase64(pbeType, provider, key,
        cKeyAlias, false));
    keyPwd = new String(CryptoUtils.decryptFromBase64(pbeType, provider, key,
        cKeyPwd, false));
  }

} // PPAbstractDefaultKeyIDFactory
