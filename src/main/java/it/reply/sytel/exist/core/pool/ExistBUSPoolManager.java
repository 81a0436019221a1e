package it.reply.sytel.exist.core.pool;

import java.util.HashMap;
import java.util.Map;

/**
 * Singleton holding one ExistBUSPool per sub system (e.g. "AXIS2CONTAINER", "MINACONTAINER").
 */
public final class ExistBUSPoolManager {

	private static ExistBUSPoolManager instance = null;

	private final Map pools = new HashMap();

	private ExistBUSPoolManager() {
	}

	public static synchronized ExistBUSPoolManager instance() {
		if (instance == null)
			instance = new ExistBUSPoolManager();
		return instance;
	}

	/**
	 * @return the pool of the sub system, created on first request
	 */
	public synchronized ExistBUSPool getExistBUSPool(String subSystem) {
		ExistBUSPool pool = (ExistBUSPool) pools.get(subSystem);
		if (pool == null) {
			pool = new ExistBUSPool(subSystem);
			pools.put(subSystem, pool);
		}
		return pool;
	}
}
