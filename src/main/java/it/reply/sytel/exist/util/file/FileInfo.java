/*
 * Holds one directory entry's name, last-modified time, size and whether it is a file or a
 * directory. serialize and parse convert an entry to and from a "name:timestamp:size:flag" line.
 * Equality and hashing use only the name and kind, so an entry whose size or time changed still
 * matches its earlier record. getComparator supplies the orderings named by DirectoryScanner's
 * ORDER_BY constants for sorting lists of entries.
 */
package it.reply.sytel.exist.util.file;

import java.util.Comparator;

public class 
FileInfo
{

//=================================================================

  private String		fileName;
  private long			fileTStamp;
  private long			fileSize;

  //This boolean discriminates between files and directories; it 
  //is true in case of file.

  private boolean		isFile;



  //=================================================================

  public   				FileInfo( String theName,
                            long theTStamp,
                            long theSize,
                            boolean fileFlag )
  //=================================================================
  {
    fileName = theName;
    fileTStamp = theTStamp;
    fileSize = theSize;
    isFile = fileFlag;
  }



  //=================================================================
  public static FileInfo
  //=================================================================
  parse( String serialization )
  {
    FileInfo result = null;

    // only the last three ':' separate fields, the name may contain ':'
    String[] st = serialization.split( ":(?=[^:]*(:[^:]*){0,2}$)" );

    // Anything other than exactly four fields, or an empty name, yields null. For example,
    // "a:b:10:20:1" splits into "a:b", "10", "20" and "1" and is accepted, while "x:5:1" gives
    // three fields and returns null.
    if( st.length == 4 && st[0].length() > 0 )
    {
      result = new FileInfo();
      result.fileName = st[0];
      // A non-numeric timestamp or size makes Long.parseLong throw NumberFormatException, which
      // reaches the caller.
      result.fileTStamp = Long.parseLong( st[1] );
      result.fileSize = Long.parseLong( st[2] );

      // Only "1" marks a file; any other flag text, including "0", yields a directory.
      result.isFile = st[3].equals("1");
    }

    return result;

  }
  
  //=================================================================
  public String
  //=================================================================
  getFilename()
  {
    return fileName;
  }

  //=================================================================
  public long
  //=================================================================
  getLastModified()
  {
    return fileTStamp;
  }

  //=================================================================
  public long
  //=================================================================
  getFileSize()
  {
    return fileSize;
  }

  //=================================================================
  public boolean
  //=================================================================
  isDirectory()
  {
    return !isFile;
  }

  //=================================================================
  public String
  //=================================================================
  serialize()
  //=================================================================
  {
    // Inverse of parse; for example, a directory named "logs" with timestamp 100 and size 0
    // serializes as "logs:100:0:0".
    return fileName + ":" + fileTStamp + ":" + fileSize + ":" +
           ( isFile ? "1" : "0" );
  }
  
  //=================================================================
  // Basic methods
  //=================================================================
  
  public String
  toString()
  {
    return serialize();
  }
  
  /**
   * Mixes only the name and kind, matching equals, so hash-based lookups ignore timestamp and
   * size.
   */
  public int
  hashCode()
  {
	final int PRIME = 31;
    int result = 1;
    
    result = PRIME * result + ((fileName == null) ? 0 : fileName.hashCode());
    result = PRIME * result + (isFile ? 1231 : 1237);
    
    return result;
  }
  
  public boolean
  equals(final Object obj)
  {
    if (this == obj)
      return true;
    
    if (obj == null)
      return false;
    
    if (getClass() != obj.getClass())
      return false;
    
    final FileInfo other = (FileInfo) obj;
    
    if (fileName == null)
    {
      if (other.fileName != null)
        return false;
    }
    
    else if (!fileName.equals(other.fileName))
      return false;
    
    if (isFile != other.isFile)
      return false;
    
    return true;
  }
  
  //=================================================================
  // Static methods
  //=================================================================
  
  public static Comparator
  getComparator( int entriesOrdering )
  {
    // Codes other than 1 to 4, such as 0, reach the default branch and return null.
    Comparator result = null;
    
    switch( entriesOrdering )
    {
      case DirectoryScanner.ORDER_BY_FILESIZE_ASCENDING:
      {
        result = new Comparator()
        {
		public int
		compare(Object o1, Object o2)
		{
		  	long size1 = ((FileInfo)o1).getFileSize();
		  	long size2 = ((FileInfo)o2).getFileSize();
		
    		// Equal sizes fall back to name order, so entries of the same size still sort
    		// deterministically.
    		if( size1 > size2 )
    		  return 1;
    		else if( size1 < size2 )
    		  return -1;
    		else
    		  return ((FileInfo)o1).getFilename().compareTo( ((FileInfo)o2).getFilename() );
    	}
        };
      }
      
      break;
      
      case DirectoryScanner.ORDER_BY_FILESIZE_DESCENDING:
      {
        result = new Comparator()
        {
		public int
		compare(Object o1, Object o2)
		{
			long size1 = ((FileInfo)o1).getFileSize();
			long size2 = ((FileInfo)o2).getFileSize();
		
		    // Sizes are reversed here, but ties still sort by name ascending rather than
		    // descending.
		    if( size1 > size2 )
		      return -1;
		    else if( size1 < size2 )
		      return 1;
		    else
		      return ((FileInfo)o1).getFilename().compareTo( ((FileInfo)o2).getFilename() );
		}
        };
      }
      
      break;
      
      case DirectoryScanner.ORDER_BY_FILENAME_ASCENDING:
      {
        result = new Comparator()
        {
		public int
		compare(Object o1, Object o2)
		{
			String name1 = ((FileInfo)o1).getFilename();
			String name2 = ((FileInfo)o2).getFilename();
			
			return name1.compareTo( name2 );
		}
        };
      }
      
      break;
      
      case DirectoryScanner.ORDER_BY_FILENAME_DESCENDING:
      {
        result = new Comparator()
        {
		public int
		compare(Object o1, Object o2)
		{
			String name1 = ((FileInfo)o1).getFilename();
			String name2 = ((FileInfo)o2).getFilename();
			
			// Negating compareTo flips the ascending name order.
			return -name1.compareTo( name2 );
		}
        };
      }
      
      break;
      
      default:
      {
        break;
      }
      
    }
    
    return result;
  }
  
  //=================================================================
  
  private
  FileInfo()
  {
	// fake filename
	this.fileName   = "";
	// -1 marks timestamp and size as unset; parse overwrites all four fields before returning the
	// instance.
	this.fileTStamp = -1;
	this.fileSize   = -1;
	this.isFile     = true;
  }

}
