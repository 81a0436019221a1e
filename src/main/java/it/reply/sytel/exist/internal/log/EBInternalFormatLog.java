package it.reply.sytel.exist.internal.log;

import it.reply.sytel.exist.data.EBData;
import it.reply.sytel.exist.internal.InternalEBData;
import it.reply.sytel.exist.log.EBFormatLog;

/**
 *  <B>EBInternalFormatLog</B> class can be used to creates optimized report string 
 *  (an object only when it is necessary without an overhead of creating a new one).
 */
public class EBInternalFormatLog extends EBFormatLog
{
	/**
	 * InternalEBData object that must be described
	 */
	protected InternalEBData intEBData = null;
	
	/**
	 *	Builder for BEGIN type report log
	 *
	 * <br>Syntax : <b>function-name BEGIN - Internal EBData : [EBData dump...]</b>
	 *
	 * @param functionName	Function name
	 * @param ebData			InternalEBData reference
	 * @return			EBInternalFormatLog object
	 */
	public static EBFormatLog formatBEGIN(String functionName, InternalEBData ebData)
	{
		// BEGIN and END logs carry only the public EBData, so internal fields never appear in
		// them. A null argument becomes a null EBData for the parent to format.
		if (ebData == null)
			return new EBInternalFormatLog(true, functionName, null);
		else
			return new EBInternalFormatLog(true, functionName, ebData.getPublicEBData());
	}
	
	/**
	 *	Builder for BEGIN type report log
	 *
	 * <br>Syntax : <b>function-name BEGIN - otherFieldName : otherField</b>
	 *
	 * @param otherFieldName	Name of the other field
	 * @param otherField		The field
	 * @param functionName 		Function name
	 * @param result			Function result
	 * @return					EBInternalFormatLog object
	 */
	public static EBFormatLog formatBEGIN(String otherFieldName, String otherField, String functionName, String result)
	{
		return new EBInternalFormatLog(otherFieldName, otherField, functionName, result);
	}
	
	/**
	 *	Builder for END type report log
	 *
	 * <br>Syntax : <b>function-name END - Internal EBData : [EBData dump...]</b>
	 *
	 * @param functionName	Function name
	 * @param ebData		InternalEBData reference
	 * @return				EBInternalFormatLog object
	 */
	public static EBFormatLog formatEND(String functionName, InternalEBData ebData)
	{
		// Same as formatBEGIN: only the public EBData is kept, and null is passed on as null.
		if (ebData == null)
			return new EBInternalFormatLog(false, functionName, null);
		else
			return new EBInternalFormatLog(false, functionName, ebData.getPublicEBData());
	}

	/**
	 *	Builder for INPUT type report log
	 *
	 * <br>Syntax : <b>INPUT - Internal EBData : [ EBData dump ...]</b>
	 *
	 * @param ebData		InternalEBData reference
	 * @return				EBInternalFormatLog object
	 */
	public static EBFormatLog formatINPUT(InternalEBData ebData, boolean forceBufferLog, boolean onlyData)
	{
		// true selects INPUT. The InternalEBData is kept whole so toString can also dump its
		// internal fields.
		return new EBInternalFormatLog(true, ebData, forceBufferLog, onlyData);
	}

	/**
	 *	Builder for OUTPUT type report log
	 *
	 * <br>Syntax : <b>OUTPUT - Internal EBData : [ EBData dump ...]</b>
	 *
	 * @param ebData		InternalEBData reference
	 * @return				EBInternalFormatLog object
	 */
	public static EBFormatLog formatOUTPUT(InternalEBData ebData, boolean forceBufferLog, boolean onlyData)
	{
		return new EBInternalFormatLog(false, ebData, forceBufferLog, onlyData);
	}
	
	/**
	 *	Builder for BEGIN type report log for plugin
	 *
	 * @param moduleName	Module name
	 * @param additionalInfo		Additional information
	 * @return				EBInternalFormatLog object
	 */
	public static EBFormatLog formatBEGINPlugin(String moduleName, String additionalInfo)
	{
		return new EBInternalFormatLog(moduleName, additionalInfo);			
	}
	
	/**
	 *	Builder for END type report log for plugin
	 *
	 * @param moduleName	Module name
	 * @param objState		Object state
	 * @param additionalInfo	Additional information
	 * @return				EBInternalFormatLog object
	 */
	public static EBFormatLog formatENDPlugin(String moduleName, String objState, String additionalInfo)
	{
		return new EBInternalFormatLog(moduleName, objState, additionalInfo);	
	}
	
	/**
	 * Constructor
	 * @param	isBegin	true if log is for a method BEGIN, false otherwise
	 * @param	fname	Function name
	 * @param	d		EBData reference
	 */
	public EBInternalFormatLog(boolean isBegin, String fname, EBData d)
	{
		super(isBegin, fname, d);
	}
	
	/**
	 * Constructor
	 * @param	isInput true if log is for a method INPUT, false otherwise
	 * @param	d		InternalEBData reference
	 * @param	forceBufferLog  if true the FULL dump of buffers must be done
	 * @param	onlyData if true displays only data segment
	 */
	public EBInternalFormatLog(boolean isInput, InternalEBData d, boolean forceBufferLog, boolean onlyData)
	{
		// The parent gets a null EBData; the data lives only in intEBData, and toString routes on
		// that field.
		super(isInput, null, forceBufferLog, onlyData);
		intEBData = d;
	}
	
	/**
	 * Constructor
	 * @param	otherFieldName	Name of the other field
	 * @param	s				The field
	 * @param	fname			Function name
	 * @param	result			Function result
	 */
	protected EBInternalFormatLog(String otherFieldName, String s, String fname, String result)
	{
		super(otherFieldName, s, fname, result);
	}
	
	/**
	 * Constructor
	 * @param	moduleName	Module name
	 * @param additionalInfo Aditional information
	 */
	protected EBInternalFormatLog(String moduleName, String additionalInfo)
	{
		super(moduleName, additionalInfo);
	}
	
	/**
	 * Constructor
	 * @param	moduleName	Module name
	 * @param objState Object state
	 * @param phase Phase
	 */
	protected EBInternalFormatLog(String moduleName, String objState, String phase)
	{
		super(moduleName, objState, phase);
	}
	
	/**
	 *	Returns an optimized <CODE>String</CODE> containing the description of the report.
	 *	This method overrides the <CODE>toString</CODE> method of class <CODE>Object</CODE>.
	 *	Note that the format of the <CODE>String</CODE> depends on how this object was created.
	 *	@return A <CODE>String</CODE> value containing description
	 */
	@Override
	public String toString()
	{
		// Only types 4 and 5 are rerouted; every other type keeps the parent's formatting.
		switch(type)
		{
			// INPUT report type
			case 4 :
				// When intEBData is null, the parent's formatINPUT is used, which covers objects
				// built through the parent-style constructors.
				if (intEBData != null)
					return formatINPUT();
				else
					return super.formatINPUT();
			// OUTPUT report type
			case 5:
				// Same fallback as INPUT when intEBData is null.
				if (intEBData != null)
					return formatOUTPUT();
				else
					return super.formatOUTPUT();
			default : return super.toString();
		}	
	}   
  
	@Override
	protected String formatINPUT()
	{
		StringBuffer message = new StringBuffer("INPUT");
		// From toString this is never reached with null, because that case is routed to the
		// parent; the check covers other callers.
		if(intEBData == null)
		{
			return message.toString() + " null InternalEBData";
		}		
		message.append(" - Internal EBData: \n");
		// forceDump and onlyData are inherited. StringBuffer.append calls toString right away, so
		// the dump is built only when this log object is turned into a string.
		message.append(new EBInternalDump(intEBData,forceDump,onlyData));
		return message.toString();
	}
   
	@Override
	protected String formatOUTPUT()
	{
		StringBuffer message = new StringBuffer("OUTPUT");
		if(intEBData == null)
		{
			return message.toString() + " null InternalEBData";
		}			
		message.append(" - Internal EBData: \n");
		// As in formatINPUT, the dump is built only at this point.
		message.append(new EBInternalDump(intEBData,forceDump,onlyData));
		return message.toString();
	}
}
