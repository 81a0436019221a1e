package it.reply.sytel.exist.internal.log;

import it.reply.sytel.exist.data.EBData;
import it.reply.sytel.exist.internal.InternalEBData;
import it.reply.sytel.exist.log.EBDataDump;

import java.util.Iterator;

//This is a public class that encapsulates data dumping
//mechanism.
public class EBInternalDump
{
	//Field containing the EBData object that must be dumped
	private EBData ebData = null;
	//Field containing the InternalEBData object that must be dumped
	private InternalEBData internalEbData = null;
	//Maximum length ofthe displayed byffer 
	private int max_buffer_length = -1;
	//if true displays only data segment
	private boolean onlyData = false;
  //if true the data dump must be done also if dump properties are set to false
  private boolean forceDump = false;
  
	
	/**
   * Instantiate the EBInternalDump object, providing <EM>inEbData</EM> as reference
   * to the InternalEBData object that will be dumped.
	 * @param inEbData A reference to the InternalEBData object that must be dumped.
   */
	public EBInternalDump(InternalEBData inEbData)
	{
		// Same layout as EBDump, except that forceDump is passed on to EBDataDump and the
		// internal-field header starts on a new line.
		internalEbData = inEbData; 
	}
  
  public EBInternalDump(InternalEBData inEbData, boolean forceDump)
  {
    internalEbData = inEbData;
    this.forceDump = forceDump;
  }

  /**
   * The booleans are ordered forceDump, then onlyData; swapping two boolean arguments still
   * compiles, so check the order at every call.
   */
  public EBInternalDump(InternalEBData inEbData, boolean forceDump, boolean onlyData)
  {
      internalEbData = inEbData;
      this.onlyData = onlyData;
      this.forceDump = forceDump;
  }

	/**
   * Instantiate the EBInternalDump object, providing <EM>inEbData</EM> as reference
   * to the InternalEBData object that will be dumped, and maxBufferLengh as the 
   * maximum length of the displayed buffers.
	 * @param inEbData A reference to the InternalEBData object that must be dumped.
	 * @param maxBufferLength The maximum length of the displayed buffers.
   */
  public EBInternalDump(InternalEBData inEbData, int maxBufferLength, boolean forceDump)
  {
    internalEbData= inEbData;
    max_buffer_length = maxBufferLength;
    this.forceDump = forceDump;
  }
  /**
   * Same boolean order as above: forceDump before onlyData.
   */
  public EBInternalDump(InternalEBData inEbData, int maxBufferLength, boolean forceDump, boolean onlyData)
  {
      internalEbData= inEbData;
      max_buffer_length = maxBufferLength;
      this.onlyData = onlyData;
      this.forceDump = forceDump;
  }


	/**
	 * Built from a plain EBData, the dump never gets an "Internal Fields" section.
	 */
	public EBInternalDump(EBData inEbData)
	{
		ebData = inEbData; 
	}
  
  public EBInternalDump(EBData inEbData, boolean forceDump)
  {
    ebData = inEbData;
    this.forceDump = forceDump;
  }

  /**
   * Same boolean order as the InternalEBData constructors: forceDump before onlyData.
   */
  public EBInternalDump(EBData inEbData, boolean forceDump, boolean onlyData)
  {
      ebData = inEbData;
      this.forceDump = forceDump;
      this.onlyData = onlyData;
  }

	/**
   * Instantiate the EBInternalDump object, providing <EM>inEbData</EM> as reference
   * to the EBData object that will be dumped, and maxBufferLengh as the 
   * maximum length of the displayed buffers.
	 * @param inEbData A reference to the EBData object that must be dumped.
	 * @param maxBufferLength The maximum length of the displayed buffers.
   */
  public EBInternalDump(EBData inEbData, int maxBufferLength, boolean forceDump)
  {
      ebData = inEbData;
      max_buffer_length = maxBufferLength;
      this.forceDump = forceDump;
  }
   
  public EBInternalDump(EBData inEbData, int maxBufferLength, boolean forceDump, boolean onlyData)
  {
      ebData = inEbData;
      max_buffer_length = maxBufferLength;
      this.forceDump = forceDump;
      this.onlyData = onlyData;
  }

	/**
	 * Converts the InternalEBData object in a <CODE>String</CODE> containing the dump of the object's header and 
   * fields.
	 * This method overrides the <CODE>toString</CODE> method of class <CODE>Object</CODE>.
	 * @return A <CODE>String</CODE> value containing the dump.
	 */
	@Override
	public String toString()
	{
		//If an InternalEBData is present, dump its public EBData.      
		if (internalEbData != null)
			ebData = internalEbData.getPublicEBData();
			
		// If an InternalEBData was given, ebData was just replaced by its public EBData, so this
		// also catches a null public EBData; the internal fields are then skipped.
		if (ebData == null)
		{
			return "null EBData";
		}			
		
		StringBuffer buf = new StringBuffer();
    // Unlike EBDump, forceDump is passed here; EBDataDump decides what it changes.
    // max_buffer_length is -1 unless a length constructor was used.
    EBDataDump ebDataDump = new EBDataDump(ebData,max_buffer_length,forceDump,onlyData);
    buf.append(ebDataDump.toString());
    if (internalEbData != null)
    {
      Iterator iter = internalEbData.getInternalFieldNamesIterator();
      //Check if the internal fields name iterator has next.
      if (iter.hasNext())
      {
        //If a next name field exists, the header contains internal fields.				
        buf.append("\nInternal Fields:\n");
        //Extracts all internal fields...
        while (iter.hasNext())
        {
          //Get next name
          String currFieldName = (String)iter.next();
          //And its value.
          String currFieldValue = internalEbData.getInternalField(currFieldName);
          //Append it on StringBuffer 
          buf.append("\t").append(currFieldName).append(" = ").append(currFieldValue);
          //Append a '\n' character to separate from following, if any
          if (iter.hasNext())
            buf.append("\n");
        }
      }
    }
		//Return the String conversion of the StringBuffer buf.
		return buf.toString();
	}
}
