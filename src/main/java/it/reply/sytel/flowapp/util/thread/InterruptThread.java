package it.reply.sytel.flowapp.util.thread;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 *  A singleton thread which provides for the mechanism needed to
 *  interrupt other threads at particular times.
 *
 */
public class InterruptThread extends Thread {
  /** Returns the single instance of this class */
  public synchronized static InterruptThread instance() {
    if(_instance == null)
      _instance = new InterruptThread();
    return(_instance);
  }

  /** Interrupts a particular thread a particular interval from now.*/
  public void addDelayedInterrupt(Thread thread, long time) {
    addInterrupt(thread, System.currentTimeMillis() + time);
  }

  /** Interrupts the thread invoking the method a particular interval from now.*/
  public void addDelayedInterrupt(long time) {
    addInterrupt(Thread.currentThread(),
                 System.currentTimeMillis() + time);
  }

  /** Interrupts the thread at a particular time.*/
  public void addInterrupt(long time) {
    addInterrupt(Thread.currentThread(), time);
  }

  /** Interrupts a particular thread at a particular time.*/
  public synchronized void addInterrupt(Thread thread, long time) {
    // Any earlier interrupt for this thread is dropped first, so each thread has at most one
    // pending time and a new call replaces the old one.
    removePriv(thread);
    Long t = new Long(time);
    Set<Thread> threads = timeToThreads.get(t);
    
    if(threads == null) {
      threads = new HashSet<Thread>();
      timeToThreads.put(t, threads);
    }

    threads.add(thread);
    threadToTime.put(thread, t);
    // Wakes run() so the wait is recomputed; the new time may be earlier than the one it is
    // sleeping towards.
    notify();
  }

  /** Removes any interrupts on the current thread.*/
  public void removeInterrupt() {
    removeInterrupt(Thread.currentThread());
  }

  /** Removes any interrupts on a particular thread.*/
  public synchronized void removeInterrupt(Thread thread) {
    removePriv(thread);
    notify();
  }

  /** Removes all current interrupts.*/
  public synchronized void removeAllInterrupts() {
    timeToThreads.clear();
    threadToTime.clear();
    notify();
  }

  /**
   *  Method that does all the work.
   *  <p>Interrupts the threads whose time has come, then waits until the
   *  next scheduled interrupt or until the schedule changes.</p>
   */
  public void run() {
    while(loop) {
      synchronized(this) {
        interruptThreads();
        try { reschedule(); }
        catch(InterruptedException exc) {}
      }
    }
  }
  
  // Keep track of which threads want to be interrupted at what time
  // in one direction and in the opposite direction to help keep the logic
  // easier.
  private SortedMap<Long, Set<Thread>> timeToThreads =
    new TreeMap<Long, Set<Thread>>();
  private Map<Thread, Long> threadToTime =
    new HashMap<Thread, Long>();

  // Singleton logic
  private static InterruptThread _instance = null;
  private InterruptThread() {
    super(InterruptThread.class.getName());
    loop = true;

    // Add shutdown hook to shutdown thread.
    Runtime runtime = Runtime.getRuntime();
    runtime.addShutdownHook(new Thread() {
      public void run() { terminate(); }
    });

    // The thread starts from the constructor; because instance() is synchronized, only one is ever
    // created and started. As a daemon it does not keep the JVM alive.
    setDaemon(true);
    start();
  }

  private void removePriv(Thread thread) {
    // The reverse map finds the thread's time directly. Sets left empty are removed, so firstKey()
    // is always a pending time.
    Long t = threadToTime.remove(thread);
    
    if(t != null) {
      Set<Thread> threads = timeToThreads.get(t);
      threads.remove(thread);

      if(threads.isEmpty())
        timeToThreads.remove(t);
    }
  }

  private boolean loop;
  private synchronized void terminate() { loop = false; notify(); }

  private void interruptThreads() {
    // Only times strictly in the past fire. A key equal to now is left for a later pass.
    while(timeToThreads.size() != 0) {
      Long key = timeToThreads.firstKey();

      // All are in the future
      if(key >= System.currentTimeMillis())
        break;
      
      // Process all threads with this key
      Set<Thread> threads = timeToThreads.remove(key);

      for(Thread thread : threads) {
        thread.interrupt();
        // The entry is cleared so a later removeInterrupt on an interrupted thread does nothing.
        threadToTime.remove(thread);
      }
    }
  }
  
  private void reschedule() throws InterruptedException {
    // With nothing scheduled it waits with no limit, until an add, a remove or terminate() calls
    // notify().
    if(timeToThreads.size() == 0)
      wait();
    else {
      long dly = timeToThreads.firstKey(), now = System.currentTimeMillis();

      if(now < dly)
        wait(dly - now);
    }
  }
}
