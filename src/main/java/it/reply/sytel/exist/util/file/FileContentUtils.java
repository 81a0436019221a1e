package it.reply.sytel.exist.util.file;

import java.io.File;
import java.io.IOException;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.FileUtils;

/**
 * Lettura del contenuto dei file e conversione esadecimale dei byte.
 */
public final class FileContentUtils {

  private FileContentUtils() {
  }

  /**
   * Restituisce l'intero contenuto del file.
   * @param path percorso del file
   * @return i byte del file
   * @throws IOException se il file non si legge
   */
  public static byte[] getBytesFromFile(String path) throws IOException {
    return FileUtils.readFileToByteArray(new File(path));
  }

  /**
   * Converte i byte in una stringa esadecimale, due cifre maiuscole per byte senza separatori.
   */
  public static String toHex(byte[] bytes) {
    return Hex.encodeHexString(bytes, false);
  }

  /**
   * Converte una stringa esadecimale (due cifre per byte) nei byte corrispondenti.
   * @throws IllegalArgumentException se la stringa ha lunghezza dispari o caratteri non esadecimali
   */
  public static byte[] fromHex(String hex) {
    try {
      return Hex.decodeHex(hex);
    }
    catch (DecoderException exc) {
      throw new IllegalArgumentException("Not a hex string: " + hex, exc);
    }
  }

} // FileContentUtils
