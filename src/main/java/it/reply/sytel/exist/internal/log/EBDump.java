package it.reply.sytel.exist.internal.log;

import it.reply.sytel.exist.data.EBData;
import it.reply.sytel.exist.internal.InternalEBData;
import it.reply.sytel.exist.log.EBDataDump;

import java.util.Iterator;

//This is a public class that encapsulates data dumping
//mechanism.
public	class EBDump
{
	//Field containing the EBData object that must be dumped
	private EBData ebData = null;
	//Field containing the InternalEBData object that must be dumped
	private InternalEBData internalEbData = null;
	//Maximum length ofthe displayed byffer 
	private int max_buffer_length = -1;
	//if true displays only data segment
	private boolean onlyData = false;
	
	/**
   * Instantiate the EBDump object, providing <EM>inEbData</EM> as reference
   * to the InternalEBData object that will be dumped.
	 * @param inEbData A reference to the InternalEBData object that must be dumped.
   */
	public EBDump(InternalEBData inEbData)
	{
		// Each constructor sets only one of internalEbData and ebData; when the internal one is
		// set, toString replaces ebData with its public EBData on every call.
		internalEbData = inEbData; 
	}
  
  public EBDump(InternalEBData inEbData, boolean onlyData)
  {
    internalEbData = inEbData;
    this.onlyData = onlyData;
  }
	/**
   * Instantiate the EBDump object, providing <EM>inEbData</EM> as reference
   * to the InternalEBData object that will be dumped, and maxBufferLengh as the 
   * maximum length of the displayed buffers.
	 * @param inEbData A reference to the InternalEBData object that must be dumped.
	 * @param maxBufferLength The maximum length of the displayed buffers.
   */
  public EBDump(InternalEBData inEbData, int maxBufferLength)
  {
    internalEbData= inEbData;
    // max_buffer_length stays -1 unless a length constructor is used, and is passed to EBDataDump
    // unchanged.
    max_buffer_length = maxBufferLength;
  }
  public EBDump(InternalEBData inEbData, int maxBufferLength, boolean onlyData)
  {
    internalEbData= inEbData;
    max_buffer_length = maxBufferLength;
    this.onlyData = onlyData;
  }  

	/**
	 * Built from a plain EBData, the dump never gets an "Internal Fields" section.
	 */
	public EBDump(EBData inEbData)
	{
		ebData = inEbData; 
	}
  
  public EBDump(EBData inEbData, boolean onlyData)
  {
    ebData = inEbData; 
    this.onlyData = onlyData;
  }
	/**
   * Instantiate the EBDump object, providing <EM>inEbData</EM> as reference
   * to the EBData object that will be dumped, and maxBufferLengh as the 
   * maximum length of the displayed buffers.
	 * @param inEbData A reference to the EBData object that must be dumped.
	 * @param maxBufferLength The maximum length of the displayed buffers.
   */
  public EBDump(EBData inEbData, int maxBufferLength)
  {
    ebData = inEbData;
    max_buffer_length = maxBufferLength;
  }
  public EBDump(EBData inEbData, int maxBufferLength, boolean onlyData)
  {
    ebData = inEbData;
    max_buffer_length = maxBufferLength;
    this.onlyData = onlyData;
  }  
  
	/**
	 * Converts the EBData object in a <CODE>String</CODE> containing the dump of the object.
	 * This method overrides the <CODE>toString</CODE> method of class <CODE>Object</CODE>.
	 * @return A <CODE>String</CODE> value containing the dump.
	 */
	@Override
	public String toString()
	{
		//If an InternalEBData is present, dump its public EBData.
		if (internalEbData != null)
			ebData = internalEbData.getPublicEBData();
			
		// After the replacement above, this also catches an InternalEBData whose public EBData is
		// null; its internal fields are then not dumped at all.
		if (ebData == null)
		{
			return "null EBData";
		}			
		
		StringBuffer buf = new StringBuffer();
    EBDataDump ebDataDump = new EBDataDump(ebData,max_buffer_length,onlyData);
    buf.append(ebDataDump.toString());
    
		// No newline is put before the header here, unlike EBInternalDump, so it directly follows
		// the last character of the EBData dump.
		if (internalEbData != null)
		{
			// The raw iterator's names are cast to String below, so a name of any other type
			// throws ClassCastException.
			Iterator iter = internalEbData.getInternalFieldNamesIterator();
			//Check if the internal fields name iterator has next.
			if (iter.hasNext())
			{
				//If a next name field exists, the header contains internal fields.				
				buf.append("Internal Fields:\n");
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
