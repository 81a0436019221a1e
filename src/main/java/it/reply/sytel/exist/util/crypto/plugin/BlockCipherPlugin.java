/*
 * Encrypts and decrypts byte arrays with a JCE block cipher whose algorithm, mode, padding and IV
 * source are read from configuration. init must run first to read those settings and obtain the
 * Cipher, and setKey must then supply the key. After that, encrypt and decrypt each rebuild the IV
 * and key spec from the stored key and re-initialise the one shared Cipher before calling doFinal.
 * Both derive the IV the same way, so bytes encrypted with a given key and settings decrypt back
 * with the same key and settings. main runs a round trip through hex text as a manual test.
 */
package it.reply.sytel.exist.util.crypto.plugin;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.Factory;
import it.reply.sytel.exist.config.InitializationException;
import it.reply.sytel.exist.configuration.CrypterException;
import it.reply.sytel.exist.log.EAILogger;
import it.reply.sytel.exist.util.crypto.CrypterPlugin;
import it.reply.sytel.exist.util.crypto.KeyManager;
import it.reply.sytel.exist.util.file.FileContentUtils;

import java.security.Key;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

/**
 * Crypter implemented using Cipher algorithm
 */

public class 
BlockCipherPlugin
    implements CrypterPlugin
{

//=================================================================

  /** Default chipher mode - CBC. */
  public static final String DEFAULT_CHIPHER_MODE = "CBC";
  
  /** Default padding */
  public static final String DEFAULT_PADDING = "PKCS5Padding";
  
//=================================================================

  /** Constant specifing to use an MD5 of the key as initialisation 
  	  vector for encoding */
  private final String DEFAULT_IV = "MD5_KEY";

  //=================================================================

  private String algorithm;
  private String chipherMode;
  private String padding;
  private String initialVector;
  /**
   * Stays null until setKey is called, so encrypt or decrypt before then fails inside their try
   * and surfaces as CrypterException.
   */
  private Key    key;
  /**
   * Built once by init and re-initialised on every encrypt or decrypt call, so each call's mode
   * and IV come from that call's init.
   */
  private Cipher cipher;

  //=================================================================

  /** 
   * The Java logger 
   */
  private static Logger logger = EAILogger.getLogger( BlockCipherPlugin.class );

//=================================================================
 
  public void
  init( Configuration config )
    throws InitializationException
  {
    if( logger.isDebugEnabled() )
    logger.debug( "BlockCipherPlugin::init" );

    // Any failure here, including an algorithm, mode or padding the JCE does not know, is logged
    // and rethrown as InitializationException.
    try
    {
      // With every attribute absent, the transformation requested below is "AES/CBC/PKCS5Padding".
      algorithm     = config.get( "@algorithm",        "AES" );
      chipherMode   = config.get( "@chipherMode",      DEFAULT_CHIPHER_MODE );
      padding       = config.get( "@padding",          DEFAULT_PADDING );
      // The default value "MD5_KEY" selects an IV derived from the key; any other value is used as
      // literal IV text.
      initialVector = config.get( "@initial-vector",   DEFAULT_IV );

      // Get the chipher
      cipher = 
        Cipher.getInstance( algorithm + "/"+ chipherMode + "/" + padding );
    }
    catch( Exception exc )
    {
      logger.error( "Can't initialize BlockCipherPlugin", exc );
      throw new InitializationException( 
        "Can't initialize BlockCipherPlugin", exc );
    }
    
    if( logger.isDebugEnabled() )
    logger.debug( 
      "BlockCipherPlugin::init." +
      " algorithm: '"     + algorithm     + "'" +
      ", chipherMode: '"  + chipherMode   + "'" +
      ", " + "padding + '" +  padding     + "'" +
      ", key-path: '" 
    );
  }
  
  public void
  setKey( Key key )
  {
    this.key = key;
  }
  
  /**
   * @see it.reply.sytel.exist.util.crypto.CrypterPlugin#encrypt(byte[])
   */
  public byte[]
  encrypt( byte[] clearBytes )
    throws CrypterException
  {
    try
    {
      // Create an IV spec for the required algorithm
	  	   
	  IvParameterSpec ivSpec = null;
	  	          
	  // The IV is derived in the same way here and in decrypt, which is what lets decrypt reverse
	  // encrypt.
	  if( DEFAULT_IV.equals( this.initialVector ) )
	  {
		MessageDigest     md = MessageDigest.getInstance( "MD5" );
			
		md.update( key.getEncoded(), 
				   0, 
				   key.getEncoded().length );
			
		// An MD5 digest is always 16 bytes, which equals the AES block size that CBC requires for
		// the IV.
		byte[] iv = md.digest();
	    ivSpec = new IvParameterSpec( iv );
	  }
	  else
	  {  	  
        // The configured text becomes the IV as UTF-8 bytes, so with AES it must encode to exactly
        // 16 bytes (for example 16 ASCII characters), or cipher.init throws.
        ivSpec = 
          new IvParameterSpec( initialVector.getBytes("UTF-8") );
	  }

	  // Build the key spec from the key
	  SecretKeySpec skeySpec = 
	    new SecretKeySpec(key.getEncoded(), key.getAlgorithm());
	      
	  // Initialize for encoding
	  cipher.init( Cipher.ENCRYPT_MODE, skeySpec, ivSpec );
	      
	  if( logger.isDebugEnabled() )
	    logger.debug( "BlockCipherPlugin::Encrypting value '" + clearBytes + "'" );
	      
	  // With PKCS5 padding the output is rounded up to whole blocks; for example, the 5-byte
	  // "CLEAR" encrypts to 16 bytes under AES.
	  byte[] encrypted = cipher.doFinal( clearBytes );
	
	  return encrypted;
    }
    catch( Exception e )
    {
      // Every failure, such as a null key or a wrong IV length, is wrapped so that callers only
      // handle CrypterException.
      throw new CrypterException( "Error in encrypting message with cipher : '" + cipher + "'", e );
    }
  }
  
  /**
   * @see it.reply.sytel.exist.util.crypto.CrypterPlugin#decrypt(byte[])
   */
  public byte[]
  decrypt( byte[] encryptedBytes )
    throws CrypterException
  {
    try
    {
      // Create an IV spec for the required algorithm
	  	   
		IvParameterSpec ivSpec = null;
		  	          
		// This must produce the same IV that encrypt used for the data, or the output will not
		// match the original bytes.
		if( DEFAULT_IV.equals( this.initialVector ) )
		{
			MessageDigest     md = MessageDigest.getInstance( "MD5" );
				
			md.update( key.getEncoded(), 
					   0, 
					   key.getEncoded().length );
				
			byte[] iv = md.digest();
		    ivSpec = new IvParameterSpec( iv );
		}
		else
		{  	  
	      ivSpec = 
	        new IvParameterSpec( initialVector.getBytes("UTF-8") );
		}

		// Build the key spec from the key
		SecretKeySpec skeySpec = 
	      new SecretKeySpec( key.getEncoded(), key.getAlgorithm() );
		      
		// Initialize for decoding
		  
		cipher.init( Cipher.DECRYPT_MODE, skeySpec, ivSpec );
		  
		if( logger.isDebugEnabled() )
		logger.debug( "BlockCipherPlugin::Decrypting value '" + encryptedBytes + "'" );
		  
		// Input whose length is not a multiple of the block size fails here and is wrapped in
		// CrypterException below.
		byte[] decrypted = cipher.doFinal( encryptedBytes );
		
	    return decrypted;
    }
    catch( Exception e )
    {
      throw new CrypterException( "Error in decrypting message with cipher : '" + cipher + "'", e );
    }
  }
  
  //=================================================================
  // Test
  //=================================================================

  /**
   * Tests plugin creation, encryption and decryption.
   * args[0]: path of the key file (the key encrypted with the configured crypter, or in clear)
   */
  public static void
  main( String[] args )
    throws Exception
  {
    // The XPath selects the crypterPlugin element, whose settings drive init through the factory.
    Configuration cryptoConf = new Configuration( "Test-CrypterPlugin.xml", "//*[@type='crypterPlugin']");
    
    Key           key        = KeyManager.getDecryptedKey( args[0], 32, "AES" );
    
    Factory factory = new Factory( null );
    
    // The created plugin is expected to be this class or another CrypterPlugin, as configured.
    CrypterPlugin crypterPlugin = (CrypterPlugin) factory.createObject( cryptoConf );
    
    crypterPlugin.setKey( key );
    
    // Round trip: encrypt, turn into hex, parse the hex back, decrypt and print, which should show
    // "CLEAR" again.
    byte[] array           = crypterPlugin.encrypt( "CLEAR".getBytes() );
    
    String hex             = FileContentUtils.toHex( array );
    
    System.out.println( hex );
    
    byte[] arrayDescrypted = crypterPlugin.decrypt( FileContentUtils.fromHex( hex ) );
    
    System.out.println( new String( arrayDescrypted ) );
    
    System.out.println( KeyManager.getEncryptedKey( args[0], 24 ) );
  }
}
