package it.reply.sytel.exist.util.crypto;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.spec.KeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Funzioni di cifratura simmetrica per i tipi di chiave del CryptoHelper:
 * "3DES" (DESede), "PBE" (PBEWithMD5AndDES) e "PBETriple" (PBEWithMD5AndTripleDES, con sale e
 * numero di iterazioni fissi). Il testo cifrato delle funzioni *Base64 e' codificato in Base64.
 * <p>
 * Il flag booleano di ogni funzione indica se il dato puo' restare in chiaro: in decifratura un
 * dato che non e' un testo cifrato con la chiave data viene restituito com'e'; in cifratura, se la
 * cifratura non riesce, viene restituito il dato in chiaro. Con il flag a false ogni errore genera
 * una CryptoUtilsException.
 */
public final class CryptoUtils {

  /** Sale fisso dei tipi PBE */
  private static final byte[] PBE_SALT = {
      (byte) 0x3c, (byte) 0x91, (byte) 0x5e, (byte) 0x07,
      (byte) 0xa4, (byte) 0x28, (byte) 0xd3, (byte) 0x6b};

  /** Numero di iterazioni fisso dei tipi PBE */
  private static final int PBE_ITERATIONS = 20;

  /** Encoding di default delle stringhe */
  private static final String DEFAULT_ENCODING = "UTF-8";

  private CryptoUtils() {
  }

  public static String encryptToBase64(String type, String provider, Key key,
      String data, boolean canBeClear) throws CryptoUtilsException {
    return encryptToBase64(type, provider, key, data, DEFAULT_ENCODING, canBeClear);
  }

  public static String encryptToBase64(String type, String provider, Key key,
      String data, String inputEncoding, boolean canBeClear) throws CryptoUtilsException {
    try {
      return Base64.getEncoder().encodeToString(
          cipher(Cipher.ENCRYPT_MODE, type, provider, key, data.getBytes(inputEncoding)));
    }
    catch (Exception exc) {
      if (canBeClear)
        return data;
      throw wrap("encrypting", type, exc);
    }
  }

  public static String encryptToBase64(String type, String provider, Key key,
      byte[] data, boolean canBeClear) throws CryptoUtilsException {
    try {
      return Base64.getEncoder().encodeToString(
          cipher(Cipher.ENCRYPT_MODE, type, provider, key, data));
    }
    catch (Exception exc) {
      if (canBeClear)
        return new String(data, StandardCharsets.ISO_8859_1);
      throw wrap("encrypting", type, exc);
    }
  }

  public static String decryptFromBase64(String type, String provider, Key key,
      String data, boolean canBeClear) throws CryptoUtilsException {
    return decryptFromBase64(type, provider, key, data, DEFAULT_ENCODING, canBeClear);
  }

  public static String decryptFromBase64(String type, String provider, Key key,
      String data, String charset, boolean canBeClear) throws CryptoUtilsException {
    try {
      return new String(cipher(Cipher.DECRYPT_MODE, type, provider, key,
          Base64.getDecoder().decode(data)), charset);
    }
    catch (Exception exc) {
      if (canBeClear)
        return data;
      throw wrap("decrypting", type, exc);
    }
  }

  public static byte[] decryptFromBase64(String type, String provider, Key key,
      byte[] data, boolean canBeClear) throws CryptoUtilsException {
    try {
      return cipher(Cipher.DECRYPT_MODE, type, provider, key, Base64.getDecoder().decode(data));
    }
    catch (Exception exc) {
      if (canBeClear)
        return data;
      throw wrap("decrypting", type, exc);
    }
  }

  public static byte[] encrypt(String type, String provider, Key key,
      byte[] data, boolean canBeClear) throws CryptoUtilsException {
    try {
      return cipher(Cipher.ENCRYPT_MODE, type, provider, key, data);
    }
    catch (Exception exc) {
      if (canBeClear)
        return data;
      throw wrap("encrypting", type, exc);
    }
  }

  public static byte[] decrypt(String type, String provider, Key key,
      byte[] data, boolean canBeClear) throws CryptoUtilsException {
    try {
      return cipher(Cipher.DECRYPT_MODE, type, provider, key, data);
    }
    catch (Exception exc) {
      if (canBeClear)
        return data;
      throw wrap("decrypting", type, exc);
    }
  }

  /**
   * Genera una chiave segreta dalla password: per i tipi PBE la password e' letta come caratteri
   * ISO-8859-1, per "3DES" i suoi primi 24 byte sono la chiave.
   */
  public static Key generateSecretKey(String type, byte[] password) throws CryptoUtilsException {
    try {
      String alg = algorithm(type);
      KeySpec spec = isPBE(type)
          ? new PBEKeySpec(new String(password, StandardCharsets.ISO_8859_1).toCharArray())
          : new DESedeKeySpec(password);
      return SecretKeyFactory.getInstance(alg).generateSecret(spec);
    }
    catch (CryptoUtilsException exc) {
      throw exc;
    }
    catch (Exception exc) {
      throw wrap("generating a key", type, exc);
    }
  }

  private static byte[] cipher(int mode, String type, String provider, Key key,
      byte[] data) throws Exception {
    String alg = algorithm(type);
    Cipher cipher = provider == null ? Cipher.getInstance(alg)
        : Cipher.getInstance(alg, provider);
    if (isPBE(type))
      cipher.init(mode, key, new PBEParameterSpec(PBE_SALT, PBE_ITERATIONS));
    else
      cipher.init(mode, key);
    return cipher.doFinal(data);
  }

  private static String algorithm(String type) throws CryptoUtilsException {
    if ("3DES".equals(type))
      return "DESede";
    if ("PBE".equals(type))
      return "PBEWithMD5AndDES";
    if ("PBETriple".equals(type))
      return "PBEWithMD5AndTripleDES";
    throw new CryptoUtilsException("Unknown key type: " + type);
  }

  private static boolean isPBE(String type) {
    return "PBE".equals(type) || "PBETriple".equals(type);
  }

  private static CryptoUtilsException wrap(String what, String type, Exception exc) {
    if (exc instanceof CryptoUtilsException)
      return (CryptoUtilsException) exc;
    return new CryptoUtilsException("Error " + what + " with key type " + type + ": " + exc, exc);
  }

} // CryptoUtils
