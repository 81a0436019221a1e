/*
 * Checked exception with a message and an optional cause that keeps the lower-level stack trace;
 * callers must catch or declare it.
 */
package it.reply.sytel.exist.util.file;

public class 
DirectoryScannerException 
  extends Exception
{
  private static final long serialVersionUID = 1L;

  public 
  DirectoryScannerException( String pMessage )
  {
    super( pMessage );
  }
  
  public 
  DirectoryScannerException( String pMessage, Throwable throwable )
  {
    super( pMessage, throwable );
  }
}
