/*
 * Counting gate that lets at most maxAllowed callers hold a slot at once: timedoutLock or lock
 * takes a slot, waiting on this object's monitor while all slots are held, and release frees one
 * and wakes one waiter. count is the shared state, read and changed only under that monitor.
 */
package it.reply.sytel.exist.util.thread;

import java.util.concurrent.TimeoutException;

import it.reply.sytel.exist.log.EAILogger;

import org.apache.log4j.Logger;

public class TimedoutSynchronization {
	private long defaultTimeout;

	private int maxAllowed;

	private int count;

	private static final Logger logger = EAILogger.getLogger(TimedoutSynchronization.class);

	public TimedoutSynchronization(long timeout, int maxAllowed) {
		this.defaultTimeout = timeout;
		this.maxAllowed = maxAllowed;
		count = 0;
	}

	public void timedoutLock() throws InterruptedException, TimeoutException {
		timedoutLock(defaultTimeout);
	}

	public void lock() {
		while (true) {
			try {
				// A timeout of 0 waits without limit and skips the deadline check below, so no
				// TimeoutException comes from this call.
				timedoutLock(0);
				break;
			} catch (TimeoutException exc) {
				logger.warn("TimeoutException");
			} catch (InterruptedException exc) {
				// *** Rethrow as runtime exception
				throw new RuntimeException(exc);
			}
		}
	}

	public void timedoutLock(long timeout) throws InterruptedException, TimeoutException {
		while (true) {
			long startTime = System.currentTimeMillis();
			synchronized (this) {
				if (count < maxAllowed) {
					count++;
					return;
				} else {
					wait(timeout);
				}
			}
			if (timeout > 0) { // We are timing out
				long currentTime = System.currentTimeMillis();
				// The remaining budget shrinks by each pass's wait, e.g. 1000 ms less 300 ms spent
				// waiting leaves 700 ms for the next wait.
				timeout -= (currentTime - startTime);
				if (timeout <= 0) {
					// A slot freed as the time ran out is still taken, so its notify is not lost.
					synchronized (this) {
						if (count < maxAllowed) {
							count++;
							return;
						}
					}
					throw new TimeoutException();
				}
			}
		}
	}

	public void release() {
		synchronized (this) {
			if (count > 0) {
				count--;
			}
			notify();
		}
	}
}
