package it.reply.sytel.exist.log;

import it.reply.sytel.exist.data.EBData;

/**
 * Puts the header of a message into the logging MDC (keys TID, SYSTEM, SERVICE, APPRETCODE,
 * ROUTING), for the log lines written while it is handled.
 */
public final class EBDataMDC
{
	private EBDataMDC()
	{
	}

	public static void put(EBData data)
	{
		if (data == null)
			return;
		NMDC.put("TID", data.getTID() == null ? null : data.getTID().toString());
		NMDC.put("SYSTEM", data.getSystem());
		NMDC.put("SERVICE", data.getService());
		NMDC.put("APPRETCODE", "" + data.getApplicationRetCode());
		NMDC.put("ROUTING", data.getRouting());
	}
}
