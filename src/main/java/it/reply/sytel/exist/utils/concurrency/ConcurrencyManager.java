package it.reply.sytel.exist.utils.concurrency;

import it.reply.sytel.exist.configuration.XMLConfig;
import it.reply.sytel.exist.configuration.XMLConfigException;
import it.reply.sytel.exist.data.EBData;
import it.reply.sytel.exist.log.EAILogger;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Counts, per subsystem and service, the calls in progress and holds them to the limit configured
 * in ConcurrencyManager.xml:
 *
 * <ConcurrencyManager>
 *   <SubSystem id-subsystem="EBJ" max-concurrent="0">
 *     <Service id-service="SV" max-concurrent="5"/>
 *   </SubSystem>
 * </ConcurrencyManager>
 *
 * The Service limit wins over the SubSystem one; a missing or non positive limit means no limit.
 * A call over the limit waits in add until a call of the same service removes itself.
 */
public class ConcurrencyManager {

	public static final String CONFIG_FILE = "ConcurrencyManager.xml";

	private static Logger logger = EAILogger.getLogger(ConcurrencyManager.class);

	private static ConcurrencyManager instance = null;

	/**
	 * subsystem::service to ServiceConcurrencyInfo.
	 */
	private Map services = new HashMap();

	private ConcurrencyManager() {
	}

	public static synchronized ConcurrencyManager instance() {
		if (instance == null) {
			instance = new ConcurrencyManager();
		}
		return instance;
	}

	/**
	 * Registers a call in progress for the service of data, waiting while the service is at its
	 * limit. The limit is read on every call, so a reloaded configuration applies at once.
	 * @param subsystem the calling subsystem
	 * @param data the data of the call; its service selects the counter
	 * @return the counter of the service, whose remove() must be called when the call ends
	 * @throws XMLConfigException if the configuration can't be read or a limit isn't an integer
	 */
	public ServiceConcurrencyInfo add(String subsystem, EBData data) throws XMLConfigException {
		String service = data.getService();
		int limit = getLimit(subsystem, service);
		ServiceConcurrencyInfo info;
		synchronized (services) {
			String key = subsystem + "::" + service;
			info = (ServiceConcurrencyInfo) services.get(key);
			if (info == null) {
				info = new ServiceConcurrencyInfo(key);
				services.put(key, info);
			}
		}
		info.add(limit);
		return info;
	}

	private int getLimit(String subsystem, String service) throws XMLConfigException {
		String xpath = "/ConcurrencyManager/SubSystem[@id-subsystem='" + subsystem + "']";
		String value = XMLConfig.get(CONFIG_FILE, xpath + "/Service[@id-service='" + service + "']/@max-concurrent");
		if (value == null) {
			value = XMLConfig.get(CONFIG_FILE, xpath + "/@max-concurrent");
		}
		if (value == null || value.trim().equals("")) {
			return 0;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException exc) {
			logger.error("Invalid max-concurrent <" + value + "> for " + subsystem + "::" + service);
			throw new XMLConfigException("Invalid max-concurrent <" + value + "> for "
					+ subsystem + "::" + service + " in " + CONFIG_FILE, exc);
		}
	}

}
