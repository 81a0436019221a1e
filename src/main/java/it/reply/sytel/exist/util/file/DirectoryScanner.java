package it.reply.sytel.exist.util.file;

import it.reply.sytel.exist.config.Configuration;

import java.io.File;

/**
 * Scans directories, providing functionalities like:
 * <ul> 
 * <li> Storing and loading the status of last scan in order to be able to differenciate
 * the list of found files.
 * <li> Differenciation between created, deleted and modified files.
 * </ul>
 */
public interface DirectoryScanner
{
  public static final int FILES_ONLY               = 0;
  public static final int DIRECTORIES_ONLY         = 1;
  public static final int FILES_AND_DIRECTORIES    = 2;
  
  public static final int ORDER_BY_FILESIZE_ASCENDING  = 1;
  public static final int ORDER_BY_FILESIZE_DESCENDING = 2;
  public static final int ORDER_BY_FILENAME_ASCENDING  = 3;
  public static final int ORDER_BY_FILENAME_DESCENDING = 4;
  
  /**
   * Marks the initialization of the DirectoryScanner.
   * @param config the object containing the configuratiion for this object.  
   * @throws DirectoryScannerException
   */
  public void init( Configuration config ) 
    throws DirectoryScannerException;
  
  /**
   * Load a status file used for comparing the last files found in a directory 
   * with another ones found when you call the <code>scanDirectory</code> method.
   * This method must be called after <code>init</code> and before 
   * <code>scanDirectory</code>. 
   * @param statusFile where previously saved status can be found. 
   * @throws DirectoryScannerException 
   */
  public void loadStatusFile( File statusFile )
    throws DirectoryScannerException;
  
  /**
   * Performs the scan of given directory, named by parameter <code>dirname</code> and
   * using the filter expression given by <code>filterExpression</code> which to select
   * the relevant files and directories. 
   * The returned object <code>DirectoryScannerReport</code> will contains informations
   * of scan, like the list of obtained files and a logging of their status.
   * @param dirname the directory to scan
   * @param filterExpression the filter selecting the relevant entries
   * @return the report of the scan
   * @throws DirectoryScannerException
   */
  public DirectoryScannerReport scanDirectory( String dirname, String filterExpression )
    throws DirectoryScannerException;
  
  public void dumpStatus( File targetFile )
    throws DirectoryScannerException;
}
