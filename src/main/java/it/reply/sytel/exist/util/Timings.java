package it.reply.sytel.exist.util;

/**
 * <p>
 * This object records the timing samples and maintains statistics about them,
 * such as minimum and maximum values, and computes the average timing.
 *
 */
public class Timings extends Gauge {

  /**
   * The total time sum of elapsed durations.
   */
  private long totalTime;

  /**
   * Construct a Timings.
   * @param historyLength The number of samples to consider in the average.
   */
  public Timings(int historyLength) {
    super(historyLength);
  }
  
  /**
   * Get the last recorded timing.
   */
  public long getLastTiming() { return getLastValue(); }

  /**
   * Set the current elapsed time.
   * @param startMillis The start time of the timing sample, in milliseconds.
   * @param endMillis The end time of the timing sample, in milliseconds.
   */
  public synchronized void setElapsed(long startMillis, long endMillis) {
    // An end before the start gives a negative duration and throws. For start 1000 and end 1250
    // the sample is 250.
    setElapsed(endMillis - startMillis);
  }

  /**
   * Add an elapsed time.
   * @param elapsedMillis The elapsed time sample, in milliseconds.
   */
  public synchronized void setElapsed(long elapsedMillis) {
    // Checked before any field changes, so a rejected sample leaves all totals untouched.
    if (elapsedMillis < 0) {
      throw new IllegalArgumentException("negative elapsed time: " + elapsedMillis);
    }
    // Unlike the history window, this covers every sample; it shares the instance lock with
    // setValue, so both update together.
    totalTime += elapsedMillis;
    setValue(elapsedMillis, true);
  }
  
  /**
   * Get the total sum of elapsed time.
   */
  public synchronized long getTotal() { return totalTime; }
}
