package it.reply.sytel.exist.utils.concurrency;

import it.reply.sytel.exist.log.EAILogger;

import org.apache.log4j.Logger;

/**
 * The calls in progress of one service, created by the ConcurrencyManager.
 */
public class ServiceConcurrencyInfo {

	private static Logger logger = EAILogger.getLogger(ServiceConcurrencyInfo.class);

	private final String key;

	private int count = 0;

	ServiceConcurrencyInfo(String key) {
		this.key = key;
	}

	/**
	 * Waits while limit calls are in progress (limit <= 0: no limit), then counts one more.
	 * An interrupted wait keeps the interrupt flag and counts the call anyway, so the caller's
	 * remove() stays balanced.
	 */
	synchronized void add(int limit) {
		boolean interrupted = false;
		while (limit > 0 && count >= limit && !interrupted) {
			logger.debug("Service <" + key + "> at its limit " + limit + ": waiting.");
			try {
				wait();
			} catch (InterruptedException exc) {
				interrupted = true;
			}
		}
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
		count++;
	}

	/**
	 * Ends one call in progress of the service and wakes a waiting one.
	 */
	public synchronized void remove() {
		if (count > 0) {
			count--;
		}
		notifyAll();
	}

}
