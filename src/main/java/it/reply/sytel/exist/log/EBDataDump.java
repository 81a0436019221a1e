package it.reply.sytel.exist.log;

import it.reply.sytel.exist.data.EBData;
import it.reply.sytel.exist.util.bin.Dump;

import java.util.Iterator;

/**
 * The printable dump of a message: its header, extended fields and a hex dump of its data (the
 * first maxBufferLength bytes; -1 = all). With onlyData only the data segment is shown. The text
 * is built only when toString is called.
 * There are no dump settings in this program that turn the buffer dump off, so forceDump, which
 * asks for the dump whatever such settings say, changes nothing here.
 */
public class EBDataDump
{
	private EBData ebData;
	private int maxBufferLength = -1;
	private boolean onlyData = false;

	public EBDataDump(EBData ebData, boolean forceDump)
	{
		this(ebData, -1, forceDump, false);
	}

	public EBDataDump(EBData ebData, int maxBufferLength, boolean onlyData)
	{
		this(ebData, maxBufferLength, false, onlyData);
	}

	public EBDataDump(EBData ebData, int maxBufferLength, boolean forceDump, boolean onlyData)
	{
		this.ebData = ebData;
		this.maxBufferLength = maxBufferLength;
		this.onlyData = onlyData;
	}

	/**
	 * @return true when the dump has something to show: a message, and data when only the data
	 * is dumped
	 */
	public boolean isValidSize()
	{
		return ebData != null && !(onlyData && ebData.getLength() == 0);
	}

	public String toString()
	{
		if (ebData == null)
			return "null EBData";
		StringBuffer buf = new StringBuffer();
		if (!onlyData)
		{
			buf.append("Header:\n");
			buf.append("\tSYSTEM = ").append(ebData.getSystem()).append("\n");
			buf.append("\tSERVICE = ").append(ebData.getService()).append("\n");
			buf.append("\tTID = ").append(ebData.getTID()).append("\n");
			buf.append("\tAPPRETCODE = ").append(ebData.getApplicationRetCode()).append("\n");
			buf.append("\tROUTING = ").append(ebData.getRouting()).append("\n");
			buf.append("\tLENGTH = ").append(ebData.getLength()).append("\n");
			Iterator names = ebData.getFieldNamesIterator();
			if (names.hasNext())
				buf.append("Extended Fields:\n");
			while (names.hasNext())
			{
				String name = (String)names.next();
				if (!name.startsWith("$$SECURITY$$"))
					buf.append("\t").append(name).append(" = ").append(ebData.getField(name)).append("\n");
			}
		}
		buf.append("Data:\n").append(new Dump(ebData.getData(), maxBufferLength));
		return buf.toString();
	}
}
