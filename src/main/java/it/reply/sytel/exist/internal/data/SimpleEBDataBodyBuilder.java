/*
 * Supplies a fixed byte body configured on a node: either inline text encoded with a charset, or
 * the contents of a file or classpath resource. init chooses the source and fills the cache.
 * getData returns the cached bytes, or reads the file again on each call when read-once is false.
 * The current EBData passed to getData is not consulted.
 */
package it.reply.sytel.exist.internal.data;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.InitializationException;
import it.reply.sytel.exist.data.EBData;
import it.reply.sytel.exist.log.EAILogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.apache.log4j.Logger;

public class SimpleEBDataBodyBuilder  implements EBDataBodyBuilder
{
	private static Logger logger = EAILogger.getLogger( SimpleEBDataBodyBuilder.class );
	
 	/**
 	 * Stays null when there is neither inline text nor a readable resource, so getData can return
 	 * null.
 	 */
 	private byte[] body = null;
	private String fileName = null;
	private boolean readOnce = true;

	public final void init( Configuration nodeConf ) throws InitializationException
	{
		String encoding = "-";
		
		try {
			fileName = nodeConf.get( "@file-name" );
			if( fileName == null )
			{
				String sBody = nodeConf.get( "." );
				// Inline text defaults to ISO-8859-1, so for example 'é' becomes the single byte
				// 0xE9.
				encoding = nodeConf.get( "@encoding", "ISO-8859-1" );
				if( sBody != null )
					body = sBody.getBytes( encoding );
			}
			else
			{
				readOnce = nodeConf.getBoolean( "@read-once", true );
				setBody();
			}
		}
		catch( Exception exc )
		{
			throw new InitializationException( "Inizialization exception for node " + nodeConf.buildXPath() + "Class = SimpleIBDataBodyBuilder", exc );
		}
	}


	public final byte[] getData( EBData currData )
	{
		if( fileName != null && ! readOnce )
			setBody();
		return body;
	}

	public final void cleanUp()
	{}

	private void setBody()
	{
		InputStream is = null;
		try
		{
			if( fileName.startsWith( "CP://" ) || fileName.startsWith( "cp://" ) )
				is = getClass().getClassLoader().getResourceAsStream( fileName.substring( 5 ) );
			else
				is = new FileInputStream( new File( fileName ) );
			byte buffer[] = new byte[1024];
			ByteArrayOutputStream baos = new ByteArrayOutputStream( 1024 );
			int size;
			while( ( size = is.read( buffer ) ) != -1 )
				baos.write( buffer, 0, size );
			body = baos.toByteArray();
		}
		catch( Exception exc )
		{
			// Read errors are only logged. body keeps its previous value, so a failed re-read
			// keeps serving the last contents read successfully.
			logger.error( "SimpleEBDataBodyBuilder - Cannot read the specified resource (" + fileName + ")", exc );
		}
		finally
		{
			if( is != null )
			{
				try { is.close(); } catch( Exception closeExc ) {}
			}
		}
	}
}
