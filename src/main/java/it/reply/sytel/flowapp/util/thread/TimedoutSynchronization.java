package it.reply.sytel.flowapp.util.thread;

import java.util.concurrent.TimeoutException;

/**
 *  A synchronization mechanism which supports timing out as well as
 *  supporting limits on the number of users access at any given time.
 *
 */
public class TimedoutSynchronization {
  
  /**
   *  Construct a timed out synchronizer with a default timeout and
   *  a limit on the number of concurrent users allowed.
   */
  public TimedoutSynchronization(long timeout, int maxAllowed) {
    defaultTimeout = timeout;
    this.maxAllowed = maxAllowed;
    this.count = 0;
  }

  /**
   *  Attempt to gain the lock that this object synchronizes on waiting at most
   *  for the timeout specified at construction time.
   *
   *  @throws TimeoutException if the timeout expires
   *  @throws InterruptedException if the wait is interrupted
   */
  public void timedoutLock() throws InterruptedException, TimeoutException {
    timedoutLock(defaultTimeout);
  }

  /**
   *  Attempt to gain the lock for this object waiting as long as is necessary.
   */
  public void lock() {
    for(;;) {
      // timedoutLock(0) waits with no limit and never throws TimeoutException, because time is
      // only deducted for positive timeouts.
      try { timedoutLock(0); break; }

      catch(TimeoutException exc) {
        continue;
      }

      catch(InterruptedException exc) {
        // Interruption is wrapped unchecked because lock() declares no checked exceptions.
        throw(new RuntimeException(exc));
      }
    }
  }

  /**
   *  Attempt to gain the lock for this object waiting at most
   *  for the specified timeout.
   *
   *  @throws TimeoutException if the timeout expires
   *  @throws InterruptedException if the wait is interrupted
   */
  public void timedoutLock(long timeout)
    throws InterruptedException, TimeoutException {
    long startTime = 0, currentTime = 0;

    for(;;) {
      // Only the time spent in the last wait is deducted. For example, a 500 ms timeout woken
      // after 200 ms has 300 ms left for the next try.
      startTime = System.currentTimeMillis();

      synchronized(this) {
        // count is the number of current holders and never exceeds maxAllowed.
        if(count < maxAllowed) {
          ++count;
          break;
        }

        else
          wait(timeout);
      }

      // Just wakeup.  Deduct some time waited from timeout.
      if(timeout > 0) {
        currentTime = System.currentTimeMillis();
        timeout -= (currentTime - startTime);
        
        if(timeout <= 0) {
          synchronized(this) {
            if(count < maxAllowed) {
              ++count;
              break;
            }
          }

          throw(new TimeoutException());
        }
      }
    }
  }

  /**
   *  Release the lock acquired by a previous call to either
   *  <code>lock</code> or <code>timedoutLock</code>.
   */
  public void release() {
    synchronized(this) {
      // Extra releases never push count below zero.
      if(count > 0)
        --count;

      // Wakes one waiter, which rechecks count before taking a slot.
      notify();
    }
  }

  // Instance fields:
  private long defaultTimeout;
  private int maxAllowed;
  private int count;
}
