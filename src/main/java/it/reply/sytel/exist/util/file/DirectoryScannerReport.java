/*
 * Read-only result of one directory scan: whether results exist, an XML rendering, and counts of
 * existing, created, modified and deleted files.
 */
package it.reply.sytel.exist.util.file;

public interface DirectoryScannerReport
{
  public boolean      resultsAvailable();
  
  public byte[]       getXMLReport() throws DirectoryScannerException;
  public int          getExistingFilesNumber();
  public int          getCreatedFilesNumber();
  public int          getModifiedFilesNumber();
  public int          getDeletedFilesNumber();
}
