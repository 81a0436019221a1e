/*
 * Checked exception for FTP access failures, whose four constructors hand the message and cause
 * straight to Exception.
 */
package it.reply.sytel.exist.util.file;

public class 
FTPAccessException 
  extends Exception
{
  private static final long serialVersionUID = -5141998482996475070L;

  public 
  FTPAccessException()
  {
    super();
  }
  
  public 
  FTPAccessException( String pMessage )
  {
    super( pMessage );
  }
  
  public 
  FTPAccessException( String pMessage, Throwable throwable )
  {
    super( pMessage, throwable );
  }
  
  public 
  FTPAccessException( Throwable cause )
  {
    super( cause );
  }
}
