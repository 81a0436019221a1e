package it.reply.sytel.exist.log;

import it.reply.sytel.exist.data.EBData;
import it.reply.sytel.exist.data.EBPublicException;

/**
 *  <B>EBFormatLog</B> builds report lines for the log. The text is made only when toString is
 *  called, so a line given to a disabled logger level costs nothing.
 */
public class EBFormatLog
{
	protected static final int BEGIN = 0;
	protected static final int END = 1;
	protected static final int OTHER_FIELD = 2;
	protected static final int BEGIN_PLUGIN = 3;
	protected static final int INPUT = 4;
	protected static final int OUTPUT = 5;
	protected static final int END_PLUGIN = 6;
	protected static final int BEGIN_OPERATION = 7;
	protected static final int END_OPERATION = 8;

	/** Which report this is; 4 is INPUT and 5 is OUTPUT. */
	protected int type;
	/** For INPUT and OUTPUT: the full buffer dump is asked for. */
	protected boolean forceDump = false;
	/** For INPUT and OUTPUT: only the data segment is dumped. */
	protected boolean onlyData = false;

	private EBData ebData;
	private String[] texts = new String[0];
	private EBPublicException exception;
	private long totalTime;

	/**
	 * <b>BEGIN Operation - TID : ... - SYSTEM : ... - SERVICE : ...</b>
	 */
	public static EBFormatLog formatBEGINOperation(EBData ebData)
	{
		EBFormatLog log = new EBFormatLog(true, null, ebData);
		log.type = BEGIN_OPERATION;
		return log;
	}

	/**
	 * <b>END Operation - ExecutionTime (ms) - APPRETCODE : ...</b>; a null EBData gives no header.
	 */
	public static EBFormatLog formatENDOperation(EBData ebData, long totalTime)
	{
		EBFormatLog log = new EBFormatLog(false, null, ebData);
		log.type = END_OPERATION;
		log.totalTime = totalTime;
		return log;
	}

	/**
	 * <b>END Operation - ExecutionTime (ms) - Exception : message</b>
	 */
	public static EBFormatLog formatENDOperation(EBPublicException exc, long totalTime)
	{
		EBFormatLog log = formatENDOperation((EBData)null, totalTime);
		log.exception = exc;
		return log;
	}

	/**
	 * @param isBegin true for a BEGIN report, false for END
	 * @param fname   function name
	 * @param d       the message
	 */
	public EBFormatLog(boolean isBegin, String fname, EBData d)
	{
		type = isBegin ? BEGIN : END;
		texts = new String[] {fname};
		ebData = d;
	}

	/**
	 * @param isInput        true for an INPUT report, false for OUTPUT
	 * @param d              the message
	 * @param forceBufferLog the full buffer dump is asked for
	 * @param onlyData       only the data segment is dumped
	 */
	public EBFormatLog(boolean isInput, EBData d, boolean forceBufferLog, boolean onlyData)
	{
		type = isInput ? INPUT : OUTPUT;
		ebData = d;
		forceDump = forceBufferLog;
		this.onlyData = onlyData;
	}

	/**
	 * <b>function-name BEGIN - otherFieldName : otherField - result</b>
	 */
	public EBFormatLog(String otherFieldName, String otherField, String fname, String result)
	{
		type = OTHER_FIELD;
		texts = new String[] {fname, otherFieldName, otherField, result};
	}

	/**
	 * <b>BEGIN Plugin moduleName - additionalInfo</b>
	 */
	public EBFormatLog(String moduleName, String additionalInfo)
	{
		type = BEGIN_PLUGIN;
		texts = new String[] {moduleName, additionalInfo};
	}

	/**
	 * <b>END Plugin moduleName - objState - additionalInfo</b>
	 */
	public EBFormatLog(String moduleName, String objState, String additionalInfo)
	{
		type = END_PLUGIN;
		texts = new String[] {moduleName, objState, additionalInfo};
	}

	protected String formatINPUT()
	{
		return "INPUT - EBData: \n" + new EBDataDump(ebData, -1, forceDump, onlyData);
	}

	protected String formatOUTPUT()
	{
		return "OUTPUT - EBData: \n" + new EBDataDump(ebData, -1, forceDump, onlyData);
	}

	private String header()
	{
		if (ebData == null)
			return "";
		return " - TID : " + ebData.getTID() + " - SYSTEM : " + ebData.getSystem() + " - SERVICE : " + ebData.getService()
			+ " - ROUTING : " + ebData.getRouting() + " - APPRETCODE : " + ebData.getApplicationRetCode();
	}

	public String toString()
	{
		switch (type)
		{
			case BEGIN:
				return texts[0] + " BEGIN" + (ebData == null ? " - null EBData" : " - EBData : [" + new EBDataDump(ebData, false) + "]");
			case END:
				return texts[0] + " END" + (ebData == null ? " - null EBData" : " - EBData : [" + new EBDataDump(ebData, false) + "]");
			case OTHER_FIELD:
				return texts[0] + " BEGIN - " + texts[1] + " : " + texts[2] + (texts[3] == null ? "" : " - " + texts[3]);
			case BEGIN_PLUGIN:
				return "BEGIN Plugin " + texts[0] + " - " + texts[1];
			case END_PLUGIN:
				return "END Plugin " + texts[0] + " - " + texts[1] + " - " + texts[2];
			case INPUT:
				return formatINPUT();
			case OUTPUT:
				return formatOUTPUT();
			case BEGIN_OPERATION:
				return "BEGIN Operation" + header();
			default:
				return "END Operation - ExecutionTime (" + totalTime + ")" + header()
					+ (exception == null ? "" : " - Exception : " + exception.getMessage());
		}
	}
}
