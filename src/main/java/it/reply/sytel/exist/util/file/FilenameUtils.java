package it.reply.sytel.exist.util.file;

public class FilenameUtils
{
  //=================================================================
  
  public static String
  removeFileExtension( String fullFilename )
  {	
	String result = fullFilename;  
	
	int idx = fullFilename.lastIndexOf( '.' );
	
  	if( idx != -1 )
	{
	  result = fullFilename.substring( 0, idx );
	}
  	
	return result;
  }

  
  //=================================================================

  public static String
  getFileExtension( String fullFilename )
  {
	String result = "";  
		
	int idx = fullFilename.lastIndexOf( '.' );
	
  	if( idx != -1 && ( idx != (fullFilename.length() - 1) ))
	{
	  result = fullFilename.substring( idx + 1 );
	}
  	
	return result;
  }	
  
  /**
   * Normalize the extension of a file formatting it in lower case.
   * If the extension is missing the filename is returned without any change.
   * @param name the filename 
   * @return a new name modified if needed in the extension.
   */
  public static String
  normalizeFileExtension( String name )
  {
    String result = name;
    
    int idx = name.lastIndexOf( '.' );
    
    if( idx != -1 )
    {
      String fileext = name.substring( idx );
      
      if( fileext.length() > 1 )
      {
        fileext = fileext.substring( 1 );        
        result  = name.substring( 0, idx ) + '.' + fileext.toLowerCase();
      }
    }
    
    return result;
  }
  
  //=================================================================
}
