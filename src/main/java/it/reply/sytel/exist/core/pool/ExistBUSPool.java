package it.reply.sytel.exist.core.pool;

import it.reply.sytel.exist.core.ExistBUS;
import it.reply.sytel.exist.data.EBData;
import it.reply.sytel.exist.data.EBPublicException;
import it.reply.sytel.exist.log.EAILogger;

import java.util.LinkedList;

import org.apache.log4j.Logger;

/**
 * Initialised ExistBUS instances of one sub system. getExistBUS hands out a free instance, or a
 * new one when none is free; releaseExistBUS gives it back.
 */
public class ExistBUSPool {

	private static Logger logger = EAILogger.getLogger(ExistBUSPool.class);

	private final String subSystem;
	private final LinkedList free = new LinkedList();

	ExistBUSPool(String subSystem) {
		this.subSystem = subSystem;
	}

	/**
	 * @param ebData the message the instance is wanted for (logged only)
	 */
	public ExistBUS getExistBUS(EBData ebData) throws EBPublicException {
		synchronized (free) {
			if (!free.isEmpty())
				return (ExistBUS) free.removeFirst();
		}
		if (logger.isDebugEnabled())
			logger.debug("New ExistBUS for '" + subSystem + "'"
					+ (ebData == null ? "" : ", service '" + ebData.getService() + "'"));
		ExistBUS existBUS = new ExistBUS(subSystem);
		existBUS.init();
		return existBUS;
	}

	/**
	 * Gives an instance back; null is ignored.
	 */
	public void releaseExistBUS(ExistBUS existBUS) {
		if (existBUS == null)
			return;
		synchronized (free) {
			free.addFirst(existBUS);
		}
	}
}
