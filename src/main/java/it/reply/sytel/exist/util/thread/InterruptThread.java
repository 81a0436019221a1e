package it.reply.sytel.exist.util.thread;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * The purpose of this class is to provide a scheduler for threads.
 * Whenever a Thread wants to be reminded something, it may add the
 * current Thread to this class setting an Interrupt at the desired date,
 * and when the date is over all of the above requesting Thread's will be
 * interrupted.
 */
public class InterruptThread extends Thread {

	// --------------------------------------------------------- Fields
	// Instance Variables
	private boolean loop; // continue service

	/**
	 * Keys are absolute deadlines in epoch milliseconds. Sorting keeps the earliest deadline at
	 * firstKey(), and each value is the set of threads due at that same instant.
	 */
	private SortedMap timeToThreads; // running threads.

	/**
	 * Each thread maps to at most one deadline. This map must be updated together with
	 * timeToThreads, because removePriv relies on the two matching.
	 */
	private Map threadToTime; // Inverse of above.

	// --------------------------------------------------------- Static

	private static InterruptThread _instance = null;

	/**
	 * The first call creates the single instance, and its constructor also starts the service
	 * thread. Synchronizing prevents two racing callers from each starting one.
	 */
	public synchronized static InterruptThread instance() {
		if (_instance == null) {
			_instance = new InterruptThread();
		}
		return _instance;
	}

	// -------------------------------------------------- Constructors

	/** Creates a new InterruptThread */
	private InterruptThread() {
		super(InterruptThread.class.getName());
		timeToThreads = new TreeMap();
		threadToTime = new HashMap();
		loop = true;
		// Hook shutdown to the Runtime
		Runtime runtime = Runtime.getRuntime();
		// When the VM shuts down, the hook clears loop and wakes the service thread so run() can
		// return.
		runtime.addShutdownHook(new Thread() { // As a convenience this
			// hooks shutdown.
				public void run() {
					// When VM shutdow happens ask for
					// termination
					terminate();
				}
			});
		setDaemon(true); // It does not keep the JVM alive
		start(); // Start the InterruptThread
	}

	// --------------------------------------------------------- Public
	// Methods

	/**
	 * Calls interruptThreads() to interrupt expired threads, and reschedule()
	 * to reschedule any Thread.
	 */
	public void run() {
		while (loop) {
			// The monitor is held while expiring and sleeping. wait() releases it, so add and
			// remove calls can get in and notify the loop to recompute its sleep.
			synchronized (this) {
				interruptThreads();
				try {
					reschedule();
				} catch (InterruptedException exc) {
					// ignore
				}
			}
		}
	}

	/**
	 * Adds a new Interrupt set for <b>delay</b> milliseconds from now, to the
	 * given Thread.
	 */
	public void addDelayedInterrupt(Thread thread, long delay) {
		addInterrupt(thread, System.currentTimeMillis() + delay);
	}

	/**
	 * Adds a new Interrupt set for <b>delay</b> milliseconds from now, to the
	 * current Thread.
	 */
	public void addDelayedInterrupt(long delay) {
		addInterrupt(Thread.currentThread(), System.currentTimeMillis() + delay);
	}

	/**
	 * Adds a new Interrupt set for <b>when</b> milliseconds from the epoch
	 * (1970), to the current Thread.
	 */
	public void addInterrupt(long when) {
		addInterrupt(Thread.currentThread(), when);
	}

	/**
	 * Adds a new Interrupt set for <b>when</b> milliseconds from the epoch
	 * (1970), to the given Thread.
	 */
	synchronized public void addInterrupt(Thread thread, long when) {
		// Each thread has only one pending interrupt, so a new request replaces any earlier one.
		removePriv(thread); // Lose any earlier request by this
		// thread.
		Long time = new Long(when);
		Set threads = (Set) timeToThreads.get(time);
		if (threads == null) {
			// No previous threads at this time ? allocate
			threads = new HashSet();
			timeToThreads.put(time, threads);
		}
		threads.add(thread);
		threadToTime.put(thread, time);
		// Wakes the loop in case the new deadline is earlier than the one it is currently sleeping
		// towards.
		notify();
	}

	/** Removes the current Thread. */
	public void removeInterrupt() {
		removeInterrupt(Thread.currentThread());
	}

	/** Removes the given Thread. */
	synchronized public void removeInterrupt(Thread thread) {
		removePriv(thread);
		notify();
	}

	/** Clears all Interrupts. */
	synchronized public void removeAllInterrupts() {
		timeToThreads.clear();
		threadToTime.clear();
		notify();
	}

	/** Private remove without contention control. */
	private void removePriv(Thread thread) {
		Long time = (Long) threadToTime.remove(thread);
		if (time != null) { // In case current thread had no
			// Interrupt
			Set threads = (Set) timeToThreads.get(time);
			// This set is never null here, because every thread in threadToTime is also in the set
			// for its time.
			threads.remove(thread);
			if (threads.isEmpty()) { // None left at this time ?
				timeToThreads.remove(time); // deallocate time..
			}
		}
	}

	// --------------------------------------------------- Private Methods

	/** Request to terminate and notifies. */
	synchronized private void terminate() {
		loop = false;
		notify();
	}

	/**
	 * Interrupts already expired threads.
	 */
	private void interruptThreads() {
		while (timeToThreads.size() != 0) {
			Long time = (Long) timeToThreads.firstKey(); // First to
			// expire
			if (time.longValue() < System.currentTimeMillis()) { // Expired
				Set threads = (Set) timeToThreads.remove(time);
				Iterator diter = threads.iterator();
				while (diter.hasNext()) {
					Thread thread = (Thread) diter.next();
					thread.interrupt();
					// The whole set for this time was already removed above. Clearing the reverse
					// entry makes a later removeInterrupt for this thread do nothing.
					threadToTime.remove(thread);
				}
			} else {
				break; // Not expired means we have to reschedule.
			}
		}
	}

	/**
	 * Reschedule the thread to be activated.
	 */
	private void reschedule() throws InterruptedException {
		if (timeToThreads.size() == 0) {
			// With nothing scheduled, only a notify from add, remove or terminate ends this wait.
			wait();
		} else {
			long time = ((Long) timeToThreads.firstKey()).longValue();
			long now = System.currentTimeMillis();
			if (now < time) {
				// Sleeps until the earliest deadline. For example, a deadline of 1000 with now at
				// 400 gives wait(600). An earlier notify just runs the loop again.
				wait(time - now);
			}
		}
	}
}
